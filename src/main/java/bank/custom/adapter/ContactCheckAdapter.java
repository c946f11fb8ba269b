/*
 * Lists group members with avatar, name and a role label. The row's checkbox is disabled and drawn
 * as an arrow, so it only marks the row and never toggles.
 */
package bank.custom.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.GroupMember;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ContactCheckAdapter extends BaseAdapter {

	protected LayoutInflater inflater;
	protected List<GroupMember> contacts;
	private Resources resources;

	/**
	 * The list is kept by reference and must not be null, since getCount reads its size directly.
	 */
	public ContactCheckAdapter(LayoutInflater inflater, List<GroupMember> list, Resources resources) {
		this.inflater = inflater;
		this.contacts = list;
		this.resources = resources;
	}

	public int getCount() {

		return this.contacts.size();
	}

	public Object getItem(int position) {

		return this.contacts.get(position);
	}

	public long getItemId(int position) {

		// Ids follow GroupMember.hashCode rather than the row position.
		return this.contacts.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = inflater.inflate(R.layout.gp_item_contactlist_listview_checkbox, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.roleText = (TextView) convertView.findViewById(R.id.tv_come);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// Disabled and unclickable so it never changes state; its button image is replaced
			// with an arrow drawable.
			holder.checkBox.setEnabled(false);
			holder.checkBox.setClickable(false);
			holder.checkBox.setButtonDrawable(R.drawable.gp_ic_common_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();

		}
		final GroupMember contact = (GroupMember) this.getItem(position);

		// The avatar is loaded asynchronously by Universal Image Loader with the shared
		// ImageOptions display options and no listener.
		ImageLoader.getInstance().displayImage(contact.getAvatarUrl(), holder.avatar,
				ImageOptions.displayOptions, null);

		holder.nameText.setText(contact.getName());

		// Role "2" shows 群主 (owner), "1" shows 管理员 (admin), anything else a blank label, which
		// also clears text left by a recycled row; role must not be null, since equals is called
		// on it.
		if (contact.role.equals("2")) {
			holder.roleText.setText("群主");
		} else if (contact.role.equals("1")) {
			holder.roleText.setText("管理员");
		} else {
			holder.roleText.setText("");
		}

		return convertView;
	}

	private static final class ContactViewHolder {
		ImageView avatar;
		TextView nameText;
		TextView roleText;
		CheckBox checkBox;
	}

}
