/*
 * Manages a group's administrators. It lists members whose role is "1" and shows their count
 * against the number of active admin and ordinary members. In edit mode the user can demote an
 * admin to role "0" through NetService. Admins are added in Gp_AddMenagerActivity, started with
 * request code 7. refreshManagers rebuilds the list from ChatManager on return from that screen,
 * on each resume, and after a failed or confirmed demotion. The adapter and refreshManagers share
 * the managers list object, so it is cleared and refilled in place.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.app.AppContext;
import bank.custom.ui.ListRefresher;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置管理员
 */
public class Gp_SetMenagerActivity extends  BaseActivity implements OnClickListener {

	/** 顶部标题栏 **/	
	private TextView titleText;
	/** 编辑按钮 **/
	private TextView editButton;
	/** 管理员数量 **/
	private TextView managerCountText;
	/** 返回 **/
	private ImageView backIcon;
	/** 添加管理员 */
	private RelativeLayout addManagerLayout;
	/** 群成员列表 **/
	private ListView memberList;
	/** 群成员适配对象 **/
	private ManagerAdapter managerAdapter;
	/** 联系人数据库操作对象 **/
	private SqliteUserStore contactStore;
	/** 群信息对象 **/
	private GroupInfo groupInfo;
	/** 数据库操作对象 **/
	private ChatManager groupManager;
	/** 管理员列表 **/
	private List<GroupMember> managers = new ArrayList<GroupMember>();
	/** 当前用户信息 **/
	private GroupMember selfMember;
	/** 进度条 **/
	private TimeoutProgressDialog progressDialog;
	/** 选中的成员对象 **/
	private GroupMember selectedMember;

	/**
	 * 初始化视图
	 */
	private void initView() {
		// groupManager must be set before onResume, because refreshManagers queries it.
		groupManager = ChatManager.getInstance();
		 //联系人数据库操作对象
		 contactStore = SqliteUserStore
					.getInstance(Gp_SetMenagerActivity.this);
		 
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("设置管理员");
		
		editButton = (TextView) findViewById(R.id.rightTv);
		editButton.setText("编辑");
		
		backIcon = (ImageView) findViewById(R.id.backIcon);
		
		addManagerLayout = (RelativeLayout) findViewById(R.id.gp_addmenager);
		
		memberList = (ListView) findViewById(R.id.school_friend_member);

		managerCountText = (TextView) findViewById(R.id.gp_menagercounts);
		
		//返回
		backIcon.setOnClickListener(this);
		//编辑
		editButton.setOnClickListener(this);
		//添加管理员
		addManagerLayout.setOnClickListener(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		//获取群信息对象
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");
		//获取本人信息
		selfMember = AppContext.CurrentUser;
		// One dialog is created here and reused for every demotion; each click sets a new message
		// on it.
		progressDialog = new TimeoutProgressDialog(this);
		//适配器
		managerAdapter = new ManagerAdapter(managers, groupInfo.getGroupId());
		memberList.setAdapter(managerAdapter);
	}

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 406:
			// Code 406 confirms the demotion: the role is stored as "0" and the list is rebuilt,
			// which drops the member because only role "1" rows are kept. selectedMember is set
			// only by a delete-icon click.
			progressDialog.dismiss();
			//更改数据库对象
			groupManager.updateMemberRole(groupInfo.getGroupId(), selectedMember.getUserId(),
					'0'+"");
			refreshManagers();
			managerAdapter.notifyDataSetChanged();
			break;
		case 407:
			progressDialog.dismiss();
			showShortToast("修改失败");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from request 7 reloads the list whatever the resultCode, so admins added on
		// that screen appear.
		case 7:
			refreshManagers();
			managerAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:// 返回
			this.finish();
			break;
			
		case R.id.rightTv: //编辑
			PrintStream out = System.out;
			// The button flips editMode and redraws the list, which shows or hides each row's
			// delete icon in getView.
			if (!managerAdapter.editMode) {
				managerAdapter.editMode = true;
				managerAdapter.notifyDataSetChanged();
				break;
			} else if (managerAdapter.editMode) {
				managerAdapter.editMode = false;
				managerAdapter.notifyDataSetChanged();
				break;
			}
			break;
		case R.id.gp_addmenager: 
			//添加群管理员
			Intent intent = new Intent(this, Gp_AddMenagerActivity.class);
			//传递群信息对象
			intent.putExtra("GroupInfo", groupInfo);
			startActivityForResult(intent, 7);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_set_menager);
		
		initView();
		initData();
	}

	final class ManagerAdapter extends BaseAdapter {

		/** 编辑状态 **/
		boolean editMode = false;

		/** 群成员列表 **/
		private List<GroupMember> members;
		/** 群标识 **/
		private String groupId;

		public ManagerAdapter(List<GroupMember> members, String groupId) {
			this.members = members;
			this.groupId = groupId;
		}

		@Override
		public final int getCount() {
			// getCount and getItem read the outer managers list, while getView reads members. Both
			// are the same list object, passed in initData.
			return managers.size();
		}

		@Override
		public final Object getItem(int i) {
			return managers.get(i);
		}

		@Override
		public final long getItemId(int i) {
			return i;
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {

			View view;
			ViewHolder holder;
			// The ViewHolder constructor stores itself as the view's tag. getTag below therefore
			// returns a holder for new and recycled rows alike.
			if (convertView == null) {
				view = View.inflate(Gp_SetMenagerActivity.this.getApplicationContext(),
						R.layout.gp_item_setmenager_list, null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
			}
			holder = (ViewHolder) view.getTag();
			if (editMode) {
				holder.deleteIcon.setVisibility(View.VISIBLE);
			} else if (!editMode) {
				holder.deleteIcon.setVisibility(View.GONE);
			}
			//显示头像
			ImageLoader.getInstance().displayImage(
					this.members.get(position).getAvatarUrl(), holder.avatar,
					ImageOptions.defaultOptions);
			//显示群昵称
			holder.nameText.setText(this.members.get(position).getName());

			holder.deleteIcon.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The role is set to "0" on the listed object before the task runs, so the
					// request carries the new role. The member stays in the list until a refresh.
					selectedMember = members.get(position);
					progressDialog.setMessage("正在将" + selectedMember.getName() + "降为普通成员");
					progressDialog.show();
					selectedMember.role = "0";
					//降为普通成员
					new SetRoleTask(selectedMember).execute();
					PrintStream out = System.out;
				}
			});

			return view;
		}

		final class ViewHolder {

			/** 群成员头像 **/
			ImageView avatar;
			/** 删除群成员 **/
			ImageView deleteIcon;
			/** 群成员 **/
			TextView nameText;

			public ViewHolder(View view) {
				avatar = (ImageView) view.findViewById(R.id.gp_iv_icon);
				deleteIcon = (ImageView) view.findViewById(R.id.gp_iv_del);
				nameText = (TextView) view.findViewById(R.id.gp_tv_name);
				view.setTag(this);
			}
		}
	}

	/**
	 * 从数据库加载管理员
	 */
	private void refreshManagers() {
		// managers is refilled in place rather than replaced, because the adapter keeps a
		// reference to this same list.
		managers.clear();
		List<GroupMember> members = new ArrayList<GroupMember>();
		int totalCheckInNum = 0;
		//从数据库中查询群成员
		members = groupManager.getGroupMembers(groupInfo.getGroupId(),
				selfMember.getUserId());
		// Admins are counted whatever their status. The total counts only roles "0" or "1" with
		// status "1". Example: an owner (2,1), two admins (1,1) and members (0,1), (0,1), (0,0)
		// show "管理员：2/4".
		for (GroupMember member : members) {
			//角色(2 群主 1 管理员 0 普通成员)
			if ("1".equals(member.role)) {
				managers.add(member);
			}
			if (("0".equals(member.role)
					|| "1".equals(member.role))
					&& "1".equals(member.status)) {
				//可用群成员人数
				totalCheckInNum++;
			}
		}
		//显示管理员数量
		managerCountText.setText("管理员：" + managers.size() + "/"
				+ totalCheckInNum);
		ListRefresher.refresh(memberList);

		PrintStream out = System.out;
		new StringBuilder("测试管理员是否有增加").append(managers.size());
		//判断管理员
		if (managers.size() == 0) {
			editButton.setVisibility(View.GONE);
		} else {
			editButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		// Runs each time the screen comes to the front, including right after onCreate, which sets
		// the groupInfo and selfMember used here.
		refreshManagers();
		super.onResume();
	}

	/**
	 * 修改群成员角色
	 */
	final class SetRoleTask extends AsyncTask<Void, Void, Boolean> {
		private GroupMember member;

		SetRoleTask(GroupMember member) {
			this.member = member;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// With no connection manager the task reports false, which onPostExecute treats as
			// failure.
			if (NetService.connectionManager == null) {
				return false;
			} else{
				return NetService.connectionManager.sendRoleMember(groupInfo.getGroupId(), member,
						"ROLE");
			}
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A null or false result dismisses the dialog, shows a toast and reloads the stored
			// roles. On true nothing happens here, and the dialog stays open until handleMessage2
			// receives 406 or 407.
			if (result == null || !result) {
				progressDialog.dismiss();
				showShortToast("修改失败");
				refreshManagers();
				managerAdapter.notifyDataSetChanged();
			}
		}
	}

}
