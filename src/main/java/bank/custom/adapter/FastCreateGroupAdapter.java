/*
 * Lists departments and members for building a group, with a checkbox per member. Check state
 * lives in checkedMap, keyed by user id, not in the row views. initChecked marks the preselected
 * ids true and other contacts false, and it runs again when setContacts swaps the list. getView
 * reads the map for each member. The map is public, and each row also carries its position under
 * the choose_item tag.
 */
package bank.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.SessionInfo;
import bank.data.model.Department2;
import bank.data.model.GroupMember;

import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 快速创建群组选择联系人列表适配器 */
public final class FastCreateGroupAdapter extends BaseAdapter {

	private Context context;								// 上下文
	private ArrayList<SessionInfo> contacts;	// 联系人列表
	public HashMap<String, Boolean> checkedMap;				// 用于存储Item是否被选中
	private ArrayList<String> selectedIds;					// 已选的用户Id

	public FastCreateGroupAdapter(final Context context, final ArrayList<SessionInfo> contacts,final ArrayList<String> exUserIds) {
		this.context = context;
		this.contacts = contacts;
		this.selectedIds = exUserIds;
		checkedMap = new HashMap<String, Boolean>();
		initChecked();
	}

	/** 初始化用户选中状态 */
	private void initChecked() {
		// Preselected ids are set true first. A contact whose id is already a key, whether from
		// those ids or from an earlier list, keeps its value, and the rest get false. For example,
		// ids ["u1"] with contacts u1 and u2 give {u1=true, u2=false}.
		for (final String UserId : this.selectedIds) {
			checkedMap.put(UserId, true);
		}

		final ArrayList<SessionInfo> copyContacts = new ArrayList<SessionInfo>();
		final ArrayList<SessionInfo> tempContacts = new ArrayList<SessionInfo>();
		copyContacts.addAll(this.contacts);

		for (int i = 0; i < copyContacts.size(); i++) {
			 final String userId = ((SessionInfo)copyContacts.get(i)).getUserId();
             for (final Map.Entry<String, Boolean> entry : this.checkedMap.entrySet()) {
            	 if (entry.getKey().equals(userId)) {
                     tempContacts.add(copyContacts.get(i));
            	 }
             }
		}

		// removeAll works by equals, so every copy entry equal to a matched contact leaves the
		// list.
		copyContacts.removeAll(tempContacts);

		for(int i = 0; i < copyContacts.size(); i ++) {
			checkedMap.put(((SessionInfo)copyContacts.get(i)).getUserId(), false);
		}
	}

	/**
	 * 获取项数据
	 * @param position 列表的位置索引
	 * @return 返回联系人实体
	 */
	public SessionInfo getContact(final int position) {
		return (SessionInfo) this.contacts.get(position);
	}

	/**
	 * @param contactList 联系人列表
	 */
	public void setContacts(final ArrayList<SessionInfo> contactList) {
		this.contacts = contactList;
		// The new list is checked against the existing map, so choices made on an earlier list
		// survive the swap.
		initChecked();
	}

	@Override
	public int getCount() {
		return this.contacts.size();
	}

	@Override
	public Object getItem(final int position) {
		return getContact(position);
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	@Override
	public View getView(final int position, final View v, final ViewGroup parent) {
		ContactHolder holder;
		View view = v;

		// 初始化 Holder视图
		if (view == null) {
			holder = new ContactHolder();
			view = LayoutInflater.from(this.context).inflate(R.layout.gp_fast_create_group_item, null);
			holder.checkBox = (CheckBox) view.findViewById(R.id.choose);
			holder.head = (ImageView) view.findViewById(R.id.head);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			view.setTag(holder);
		} else {
			holder = (ContactHolder) view.getTag();
		}

		// 记录当前Item的位置被设置了Tag
		view.setTag(R.id.choose_item, Integer.valueOf(position));

		// 设置各视图组件的值
		final SessionInfo contact = getContact(position);
		if (contact instanceof Department2) {			// 部门
			final Department2 department = (Department2) contact;
			holder.name.setText(department.getName());
			holder.head.setImageResource(R.drawable.gp_zhuzhi);
			holder.arrow.setImageResource(R.drawable.gp_open_arrow);
			// Departments hide the checkbox, so only members can be chosen.
			holder.checkBox.setVisibility(View.GONE);
		} else if (contact instanceof GroupMember) {		// 人员
			final GroupMember member = (GroupMember) contact;
			holder.name.setText(member.getName());

			// 对头像的处理
			Bitmap bitmap = ImageOptions.getHeadBitmap(this.context.getResources(), member.getHeadId(), member.getUserId());

			holder.head.setImageBitmap(ImageOptions.toRoundBitmap(bitmap));

			holder.arrow.setImageResource(android.R.color.transparent);

			// 添加CheckBox
			holder.checkBox.setVisibility(View.VISIBLE);
			// setChecked takes a primitive boolean, so the stored Boolean is unboxed. This relies
			// on initChecked having put every contact's id into the map.
			holder.checkBox.setChecked(this.checkedMap.get(member.getUserId()));
		}
		return view;
	}

	/** Holder视图组件 */
	public final class ContactHolder {
		public CheckBox checkBox;		// 选择框
		ImageView head;
		TextView name;
		ImageView arrow;
	}
}
