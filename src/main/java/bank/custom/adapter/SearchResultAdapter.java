/*
 * Shows search hits as one text line each: a red bracketed category label chosen from the notice
 * type, followed by the notice content in grey. addItems appends further pages to the shared
 * results list and drops entries whose contentId is already present.
 */
package bank.custom.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bank.data.model.Notice;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;

/**
 * 搜索结果Adapter
 */

public final class SearchResultAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<Notice> results;

    public SearchResultAdapter(Context context, ArrayList<Notice> searchResuList) {
        this.context = context;
        this.results = searchResuList;
    }

    public final Notice getEntry(int position) {
        return this.results.get(position);
    }

    /**
     * Compares every existing entry with every new one by contentId and removes matches from
     * addList itself, so the caller's list changes too. Example: results ids {a, b} and addList
     * {b, c} give tempList {b}; addList becomes {c} and results ends as {a, b, c}. Duplicates
     * inside addList are not checked against each other.
     */
    public final void addItems(ArrayList<Notice> addList) {
        // 去掉与已有条目id重复的新条目
        ArrayList<Notice> tempList = new ArrayList<Notice>();
        // With no existing results nothing is filtered and the whole addList is appended.
        if (results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                for (int j = 0; j < addList.size(); j++) {
                    // contentId of existing entries is dereferenced, so it must be non-null.
                    if (results.get(i).contentId.equals(addList.get(j).contentId)) {
                        tempList.add(addList.get(j));
                    }
                }
            }
            addList.removeAll(tempList);
        }
        results.addAll(addList);
    }

    @Override
    public final int getCount() {
        return this.results.size();
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(
                R.layout.gp_search_item, null);
        TextView tv_summary = (TextView) itemView.findViewById(R.id.summary);
        // 清空
        tv_summary.setText("");
        Notice info = getEntry(position);
        // A type matching none of the five names leaves the prefix empty, so its span covers zero
        // characters and only the content shows.
        String head_txt = "";
        //INFORM通告、NEWS动态、PERFORMANCE绩效、KNOWLEDGE知会、EXAM考试
        if (info.type.equals("INFORM")) {
            head_txt = "[" + context.getResources().getString(R.string.gp_my_notice) + "]";
        } else if (info.type.equals("NEWS")) {
            head_txt = "[" + context.getResources().getString(R.string.gp_news) + "]";
        } else if (info.type.equals("PERFORMANCE")) {
            head_txt = "[" + context.getResources().getString(R.string.gp_perf) + "]";
        } else if (info.type.equals("KNOWLEDGE")) {
            head_txt = "[" + context.getResources().getString(R.string.gp_should_be_aware_of) + "]";
        } else if (info.type.equals("EXAM")) {
            head_txt = "[" + context.getResources().getString(R.string.gp_my_examination) + "]";
        }

        SpannableString head_txt_spa = new SpannableString(head_txt);
        // 设置字体前景色
        head_txt_spa.setSpan(new ForegroundColorSpan(
                        context.getResources().getColor(R.color.gp_txt_red)), 0, head_txt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append keeps each span, so the label and the content keep separate colours within the
        // single TextView.
        tv_summary.append(head_txt_spa);
        String content = info.content;

        SpannableString content_spa = new SpannableString(content);
        // 设置字体前景色
        content_spa.setSpan(new ForegroundColorSpan(
                        context.getResources().getColor(R.color.gp_txt_gray)), 0, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_summary.append(content_spa);

        return itemView;
    }


}
