/*
 * Adapts a list of SessionInfo items for picking contacts: department rows show a drill-in arrow,
 * and member rows show a checkbox. Checked state is kept in the public checkedStates map, keyed by
 * item id, rather than in the views, so it survives row recycling and list replacement. The
 * constructor and setItems both run initCheckStates. It adds a false entry for each id not yet in
 * the map and leaves existing entries as they are. getView reads that map to set each member's
 * checkbox.
 */
package bank.custom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * FileName: CheckableContactAdapter
 * Function: 可选联系人适配器
 */
public final class CheckableContactAdapter extends BaseAdapter {

    /**
     * Keyed by SessionInfo id. Entries for ids that later leave the list are not removed, so the
     * map can hold more keys than there are items.
     */
    public HashMap<String, Boolean> checkedStates;

    private Context context;
    private ArrayList<bank.data.model.SessionInfo> items; // 联系人或组织架构列表

    // ---------------- 构造器 ----------------------

    @SuppressLint("UseSparseArrays")
    public CheckableContactAdapter(Context context,
                                   ArrayList<bank.data.model.SessionInfo> items) {

        this.context = context;
        this.items = items;
        checkedStates = new HashMap<String, Boolean>();

        initCheckStates();
    }

    // ---------------- 私有方法 ----------------------

    /**
     * 初始化选中状态
     */
    private void initCheckStates() {

        // Works on a copy, so the removeAll below never alters the adapter's own list.
        ArrayList<bank.data.model.SessionInfo> tempItems = new ArrayList<bank.data.model.SessionInfo>();
        ArrayList<bank.data.model.SessionInfo> oldItems = new ArrayList<bank.data.model.SessionInfo>();

        tempItems.addAll(items);

        for (int i = 0; i < tempItems.size(); i++) {

            String id = tempItems.get(i).getId();

            // Collects the items whose id already has an entry. For example, with the map {a=true}
            // and ids a and b, item a is collected and keeps its true value.
            for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {

                if (entry.getKey().equals(id)) {

                    oldItems.add(tempItems.get(i));
                }
            }
        }

        // After removal, only items with unseen ids remain.
        tempItems.removeAll(oldItems);

        for (int i = 0; i < tempItems.size(); i++) {

            // Continuing the example, b is added as false, giving {a=true, b=false}.
            checkedStates.put(tempItems.get(i).getId(), false);

        }
    }

    // ---------------- 重写父类方法 -------------------

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.gp_fast_create_group_item, null);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.choose);
            holder.avatar = (ImageView) convertView.findViewById(R.id.head);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Stores the row's position under a separate key, so it does not replace the holder stored
        // by setTag(holder).
        convertView.setTag(R.id.choose_item, position);

        bank.data.model.SessionInfo item = getItemAt(position);

        // 组织或部门
        if (item instanceof bank.data.model.Department2) {

            bank.data.model.Department2 dept = (bank.data.model.Department2) item;

            holder.nameText.setText(dept.getName());
            holder.avatar.setImageResource(R.drawable.gp_zhuzhi);
            holder.arrow.setImageResource(R.drawable.gp_open_arrow);
            // Department rows cannot be checked. The checkbox is hidden rather than removed, so a
            // recycled view can show it again for a member row.
            holder.checkBox.setVisibility(View.GONE);

        } else if (item instanceof bank.data.model.GroupMember) {

            bank.data.model.GroupMember contact = (bank.data.model.GroupMember) item;

            // 头像
            holder.nameText.setText(contact.getName());
            holder.avatar.setImageBitmap(bank.tools.ImageOptions.toBitmap(
                    bank.tools.ImageOptions.getAvatar(context.getResources(),
                            contact.getAvatar(), contact.getId())));
            // Clears any arrow left over from a recycled department row.
            holder.arrow.setImageResource(android.R.color.transparent);
            holder.checkBox.setVisibility(View.VISIBLE);

            // 设置选择状态
            holder.checkBox.setChecked(checkedStates.get(contact.getId()));
        }

        return convertView;
    }

    public final bank.data.model.SessionInfo getItemAt(int position) {

        return items.get(position);
    }

    // ---------------- 公共方法 ----------------

    public final void setItems(ArrayList<bank.data.model.SessionInfo> data) {

        // Checked states carry over for ids that appear in both the old and new lists, because
        // initCheckStates only adds the missing ids.
        items = data;
        initCheckStates();
    }

    // ---------------- 内部类 ----------------

    public final class ViewHolder {

        public CheckBox checkBox;
        ImageView avatar;
        TextView nameText;
        ImageView arrow;

    }
}
