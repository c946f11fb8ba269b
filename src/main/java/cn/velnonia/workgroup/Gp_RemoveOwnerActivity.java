/*
 * Lets the current user hand group ownership to another member. It lists the group's members from
 * the local store, filters them by typed text and jumps to a letter chosen on the side bar.
 * Tapping a member sends a role change through NetService on a background task. onCreate must run
 * initView before process, because initData reads groupManager, selfMember and memberList, which
 * initView sets. The result is handled in two places: RemoveOwnerTask handles a request that could
 * not be sent, and handleMessage2 handles codes 406 and 407, closing the screen with result 1 on
 * success.
 */
package cn.velnonia.workgroup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.userdb.ChatManager;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.app.AppContext;
import bank.custom.adapter.ContactListAdapter;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;
import cn.changxin.app.widget.SideBar.OnLetterChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 转让群主
 */
public class Gp_RemoveOwnerActivity extends BaseActivity implements TextWatcher,
		OnClickListener, OnItemClickListener, OnLetterChangedListener {

	/** 顶部标题栏 **/
	private TextView titleText;
	/** 返回**/
	private ImageView backIcon;
	/** 拼音排序比较器 **/
	private PinyinComparator pinyinComparator;
	/** 汉字转拼音工具 **/
	private PinyinHelper pinyinConverter;
	/** 通信录视图 **/
	private ListView memberList;
	/** 成员列表 **/
	private List<GroupMember> members = new ArrayList<GroupMember>();
	/** 适配对象 **/
	private ContactListAdapter memberAdapter;
	/**  导航条视图 **/
	private SideBar sideBar;
	/**  对话框显示字母 **/
	private TextView dialogText;
	/**  搜索框 **/
	private EditText searchInput;
	/**  群信息对象 **/
	private GroupInfo groupInfo;
	/**  当前用户信息对象 **/
	private GroupMember selfMember;
	/**  数据库操作对象 **/
	private ChatManager groupManager;
	/**  选中的群成员对象 **/
	private GroupMember selectedMember;
	/**  进度条 **/
	private TimeoutProgressDialog progressDialog;
	/**  选中成员原来的角色 **/
	private String previousRole;

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		// Code 406 means the transfer succeeded. The chosen member's role becomes "2" and the
		// current user's becomes "0" in the local store, then result 1 is returned to the caller.
		// Code 407 closes the progress dialog and shows a toast.
		case 406:
			// progressDialog and selectedMember are set only in onItemClick, so both cases rely on
			// a member having been tapped first.
			progressDialog.dismiss();
			groupManager.updateMemberRole(groupInfo.getGroupId(), selectedMember.getUserId(), '2'+"");
			groupManager.updateMemberRole(groupInfo.getGroupId(), selfMember.getUserId(),
					"0");
			showShortToast("移交成功");
			this.setResult(1);
			finish();
			break;
		case 407:
			progressDialog.dismiss();
			showShortToast("移交失败");
			break;

		}
	}

	/** 从intent中获取数据，并初始化变量 **/
	private void initData() {
		// The "GroupInfo" extra must be present, because groupInfo.getGroupId() is called on it at
		// once.
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");
		List<GroupMember> data = groupManager.getGroupMembers(groupInfo.getGroupId(),
				selfMember.getUserId());
		members = new ArrayList<GroupMember>();
		// Keeps only members who are not the owner (role "2") and whose status is "1". Example:
		// entries with role/status (2,1), (1,1), (0,0) and (0,1) keep only the second and fourth.
		for (int i = 0; i < data.size(); i++) {
			if (!("2".equals(data.get(i).role))
					&& "1".equals(data.get(i).status)) {
				members.add(data.get(i));
			}
		}
		// If sorting throws, the error is printed and members stays in the order the store
		// returned.
		try {
			Collections.sort(members, pinyinComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}

		memberAdapter = new ContactListAdapter(this, members,
				groupInfo.getGroupId());
		memberList.setAdapter(memberAdapter);
	}

	/** 处理事件 **/
	private void process() {
		// initData runs before the text watcher is attached, so filtering always works on the
		// loaded members list.
		initData();
		//监听搜索框内容变化
		searchInput.addTextChangedListener(this);
	}

	/** 初始化视图 **/
	private void initView() {
		pinyinConverter = PinyinHelper.getInstance();
		pinyinComparator = new PinyinComparator();

		memberList = (ListView) findViewById(R.id.school_friend_member);
		sideBar = (SideBar) findViewById(R.id.school_friend_sidrbar);
		dialogText = (TextView) findViewById(R.id.school_friend_dialog);
		searchInput = (EditText) findViewById(R.id.school_friend_member_search_input);
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("转让群主");
		//返回按钮
		backIcon = (ImageView) findViewById(R.id.backIcon);
		
		// 设置导航条显示
		sideBar.setTextView(dialogText);
		// 设置选择的字母变化监听
		sideBar.setOnTouchingLetterChangedListener(this);
		// 监听返回事件
		backIcon.setOnClickListener(this);
		// 监听点击事件
		memberList.setOnItemClickListener(this);
		
		//获取数据库操作对象
		groupManager = ChatManager.getInstance();
		//获取本人对象
		selfMember = AppContext.CurrentUser;
	}

	/**
	 * 当ListView数据发生改变时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	private void updateListView(List<GroupMember> list) {
		// Sorts the given list in place. When the search box is empty that list is members itself.
		try {
			Collections.sort(list, pinyinComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		memberAdapter.setContacts(list);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:// 返回
			this.finish();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_remove_owner);
		
		initView();
		process();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedMember = memberAdapter.getItemAt(position);
		previousRole = selectedMember.role;
		// The role is changed on the list's own object before the request, so the task sends "2".
		// RemoveOwnerTask puts previousRole back if the request cannot be sent.
		selectedMember.role = "2";
		// A new dialog is made for each tap. It is dismissed by onPostExecute on failure, or by
		// handleMessage2 on code 406 or 407.
		progressDialog = new TimeoutProgressDialog(Gp_RemoveOwnerActivity.this);
		progressDialog.setMessage("正在移交群主");
		progressDialog.show();
		new RemoveOwnerTask(selectedMember).execute();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 获取编辑框内容
		String contactName = s.toString();
		List<GroupMember> filterList = new ArrayList<GroupMember>();
		if (TextUtils.isEmpty(contactName)) {// 如果为空，显示所有内容
			// An empty box reuses the members list itself rather than a copy, so the full sorted
			// list is shown again.
			filterList = members;
		} else {// 否则比较
			filterList.clear();
			for (GroupMember memeber : members) {
				String name = memeber.getName();
				// A member matches if its name contains the typed text anywhere, or if the pinyin
				// of its name starts with it. Both checks are case-sensitive. Example: typing "三"
				// matches "张三" by substring.
				if (name.indexOf(contactName.toString()) != -1
						|| pinyinConverter.toPinyin(name).startsWith(
								contactName.toString())) {
					filterList.add(memeber);
				}
			}
		}
		updateListView(filterList);
	}

	/**
	 * 根据字母滚动至指定选项
	 * 
	 */
	@Override
	public void onLetterChanged(String s) {
		// position starts at 0, so with no adapter the list jumps to the top. A result of -1 from
		// getPositionForSection leaves the scroll unchanged. s must hold at least one character,
		// because charAt(0) is read.
		int position = 0;

		if (memberAdapter != null) {
			position = memberAdapter.getPositionForSection(s.charAt(0));
		}
		if (position != -1) {
			memberList.setSelection(position);
		}
	}

	final class RemoveOwnerTask extends AsyncTask<Void, Void, Boolean> {

		private GroupMember member;

		RemoveOwnerTask(GroupMember member) {
			this.member = member;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// With no connection manager the task reports false at once, and onPostExecute treats
			// that as failure.
			if (NetService.connectionManager == null) {
				return false;
			} else{
				return NetService.connectionManager.sendRoleMember(groupInfo.getGroupId(),
						member, "ROLE");
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Boolean.TRUE.equals treats a null result as failure. On true nothing is done here,
			// and the dialog stays open until handleMessage2 receives 406 or 407.
			if (!Boolean.TRUE.equals(result)) {
				member.role = previousRole;
				progressDialog.dismiss();
				showShortToast("移交失败");
			}
		}
	}
	
}
