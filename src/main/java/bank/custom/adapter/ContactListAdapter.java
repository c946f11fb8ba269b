/*
 * Backs an alphabetical contact list with section headers by implementing SectionIndexer on a
 * pinyin first letter. getSectionLetter turns the first character of a name into an uppercase A–Z
 * letter or "#". getSectionForPosition maps a row to that letter as a char code, and
 * getPositionForSection finds the first row with that code. getView uses this round trip to show
 * the catalog header only on the first row of each letter group, then fills in the avatar, the
 * name and a role label.
 */
package bank.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ContactListAdapter extends BaseAdapter implements
        SectionIndexer {

    private Activity activity;
    private List<bank.data.model.GroupMember> contacts;
    private boolean showHead = false;
    private String label;
    private LayoutInflater inflater;

    public ContactListAdapter(Activity activity2,
                              List<bank.data.model.GroupMember> list, String keyWord) {

        this.activity = activity2;
        this.contacts = list;
        label = keyWord;
    }

    public final bank.data.model.GroupMember getItemAt(int position) {

        return contacts.get(position);
    }

    /**
     * Replaces the list and notifies observers, so the attached list rebinds its rows.
     */
    public final void setContacts(List<bank.data.model.GroupMember> data) {

        contacts = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return contacts.size();
    }

    @Override
    public Object getItem(int position) {

        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getPositionForSection(int section) {

        // A linear scan from the top, so the first row with a matching letter wins. Headers group
        // correctly only when rows with the same letter are adjacent.
        for (int i = 0; i < getCount(); i++) {

            try {
                String name = contacts.get(i).getName();
                // A name whose letter cannot be derived makes getSectionLetter return null, and
                // the call throws here. The catch logs it and the scan moves on to the next row.
                String sortStr = getSectionLetter(name).toUpperCase();
                char firstChar = sortStr.charAt(0);
                // The char is widened to int for the comparison, so 'Z' matches section 90.
                if (firstChar == section)
                    return i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * 获取首字母作为快速索引
     */
    private static String getSectionLetter(String name) {

        cn.changxin.app.widget.PinyinHelper ob = new cn.changxin.app.widget.PinyinHelper();
        // Only the first character is converted, so a longer name is indexed by its first
        // character alone. An empty name throws here, and both callers shown wrap the call in
        // try/catch.
        String pinyinName = ob.getPinyin(name.substring(0, 1));

        String letter = null;
        if (pinyinName != null && !"".equals(pinyinName)) {

            letter = pinyinName.substring(0, 1).toUpperCase();
            // Digits, punctuation and any other result outside A–Z fall into "#".
            if (letter.matches("[A-Z]")) {
                letter = letter.toUpperCase();
            } else {
                // 以外字符，一律归于 #
                letter = "#";
            }
        }
        return letter;
    }

    @Override
    public int getSectionForPosition(int position) {

        String letter = null;
        try {
            String name = contacts.get(position).getName();
            letter = getSectionLetter(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to '#' (char code 35) when the letter is null or the lookup threw, so every
        // row reports some section.
        return letter == null ? '#' : letter.charAt(0);

    }

    @Override
    public Object[] getSections() {

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gp_items_person_list, null);
            holder = new ViewHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.head);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.catalogText = (TextView) convertView
                    .findViewById(R.id.catalog);
            holder.lineView = (TextView) convertView.findViewById(R.id.line);
            holder.roleText = (TextView) convertView
                    .findViewById(R.id.titlerole);
            holder.contentLayout = (LinearLayout) convertView
                    .findViewById(R.id.content);

            if (showHead)
                holder.badge.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bank.data.model.GroupMember contact = contacts.get(position);
        if (contact != null) {
            // True only for the first row of its letter group. For example, rows A, B, B get
            // headers at positions 0 and 1; position 2 maps to 66, whose first match is 1. A row
            // whose letter is null throws in the scan, so it never matches itself and shows no
            // header.
            if (position == getPositionForSection(getSectionForPosition(position))) {

                holder.catalogText.setVisibility(View.VISIBLE);
                try {
                    String name = getSectionLetter(contact.getName());
                    if ("☆".equals(name)) {
                        name = name + "(管理员)";
                    }
                    holder.catalogText.setText(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The divider is shown and hidden together with the catalog header.
                holder.lineView.setVisibility(View.VISIBLE);
            } else {
                holder.catalogText.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(contact.getAvatar(), holder.avatar,
                    bank.tools.ImageOptions.avatarOptions);
            holder.titleText.setText(contact.getName());
            // Checked in order: role "2" is owner, role "1" is admin, then status "2" is
            // unactivated, else member. An owner or admin is never shown as unactivated.
            if ("2".equals(contact.role)) {
                holder.roleText.setText("群主");
            } else if ("1".equals(contact.role)) {
                holder.roleText.setText("管理员");
            } else if ("2".equals(contact.status)) {
                holder.roleText.setText("未激活");
            } else {
                holder.roleText.setText("成员");
            }
        }
        return convertView;
    }

    final class ViewHolder {

        ImageView avatar;
        TextView titleText;
        TextView catalogText;
        TextView lineView;
        TextView roleText;
        ImageView badge;
        LinearLayout contentLayout;

    }
}
