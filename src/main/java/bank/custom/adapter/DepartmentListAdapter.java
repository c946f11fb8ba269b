/*
 * Lists the children of one directory level, where each SessionInfo is either a Department2 or a
 * GroupMember. A department shows a fixed icon and an arrow, and tapping its head opens
 * DepartmentCardActivity. A member shows a round head picture, and tapping it opens
 * RtxPersonCardsActivity. Rows are reused, but their child views are looked up again on every
 * call, and only the head image responds to taps.
 */
package bank.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.SessionInfo;
import bank.data.model.Department2;
import bank.data.model.GroupMember;

import bank.tools.ImageOptions;

import cn.velnonia.workgroup.DepartmentCardActivity;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxPersonCardsActivity;

import java.util.ArrayList;

/** 通讯录浏览模式列表数据适配器 */
public final class DepartmentListAdapter extends BaseAdapter {

	public ArrayList<SessionInfo> items;	// 子类列表信息

	private Context context;		// 上下文

	/**
	 * @param context 上下文
	 * @param list 子类信息列表
	 */
	public DepartmentListAdapter(final Context context, final ArrayList<SessionInfo> list) {
		this.context = context;
		this.items = list;
	}

	/** 获取某一子类的信息
	 * @param position 子类的索引
	 * @return 联系人信息
	 */
	public SessionInfo getContact(final int position) {
		return (SessionInfo) this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(final int position) {
		return getContact(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View getView(final int position, final View v, final ViewGroup parent) {
		View view = v;
		if (view == null) {
			view = LayoutInflater.from(this.context).inflate(R.layout.gp_department_item, null);
		}

		final ImageView head = (ImageView) view.findViewById(R.id.head);
		final TextView name = (TextView) view.findViewById(R.id.name);
		final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

		// 给视图组件设值
		final SessionInfo contact = getContact(position);
		if (contact instanceof Department2) {			// 部门
			final Department2 department = (Department2) contact;
			name.setText(department.getName());
			head.setImageResource(R.drawable.gp_zhuzhi);
			arrow.setImageResource(R.drawable.gp_open_arrow);

			// 设置监听事件
			head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(DepartmentListAdapter.this.context, DepartmentCardActivity.class);
					// Departments pass the whole object under the "Depart" key. Members, further
					// down, pass only their user id under "userId".
					intent.putExtra("Depart", department);
					DepartmentListAdapter.this.context.startActivity(intent);
				}
			});

		} else if (contact instanceof GroupMember) {		// 人员
			final GroupMember member = (GroupMember) contact;
			name.setText(member.getName());

			// 对头像的处理
			Bitmap bitmap;
			// The head picture is looked up from the member's head id and user id, then cropped
			// round before it is shown.
			bitmap = ImageOptions.getHeadBitmap(this.context.getResources(), member.getHeadId(), member.getUserId());
			head.setImageBitmap(ImageOptions.toRoundBitmap(bitmap));

			// A transparent colour is set as the arrow image, which clears any arrow left by a
			// department that used this recycled row.
			arrow.setImageResource(android.R.color.transparent);

			head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(DepartmentListAdapter.this.context, RtxPersonCardsActivity.class);
					intent.putExtra("userId",member.getUserId());
					DepartmentListAdapter.this.context.startActivity(intent);
				}
			});

		}
		return view;
	}
}
