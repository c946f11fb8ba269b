/*
 * Shows contact search results as rows with an avatar and a name, using the search-session layout.
 * Rows are bound without a holder. Each getView looks up its three views again, hides the second
 * text line, and passes the avatar URL to the shared ImageLoader with the avatar display options.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * FileName: ContactSearchAdapter
 * Function: 联系人搜索适配器
 */
public final class ContactSearchAdapter extends BaseAdapter {

    private Context context;
    private List<bank.data.model.GroupMember> contacts;

    // ---------------- 构造器 ----------------------

    public ContactSearchAdapter(Context context,
                                List<bank.data.model.GroupMember> contacts) {

        this.context = context;
        this.contacts = contacts;
    }

    public final bank.data.model.GroupMember getItemAt(int position) {

        return contacts.get(position);
    }

    // ---------------- 重写父类方法 -------------------

    @Override
    public int getCount() {

        // A null list counts as empty, so the adapter can be built before results arrive.
        // getItemAt itself does no such check.
        return contacts == null ? 0 : contacts.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.gp_searchsession, null);
        }

        ImageView contactAvatar = (ImageView) convertView.findViewById(R.id.icon);
        TextView contactNameText = (TextView) convertView.findViewById(R.id.text1);
        TextView contactMemberText = (TextView) convertView
                .findViewById(R.id.text2);

        // INVISIBLE rather than GONE keeps the line's space in the layout, so the row height does
        // not depend on whether text2 is used.
        contactMemberText.setVisibility(View.INVISIBLE);

        bank.data.model.GroupMember contact = getItemAt(position);
        contactNameText.setText(contact.getName());

        ImageLoader.getInstance().displayImage(contact.getAvatar(), contactAvatar,
                bank.tools.ImageOptions.avatarOptions);

        return convertView;
    }
}
