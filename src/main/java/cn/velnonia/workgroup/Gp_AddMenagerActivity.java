/*
 * Lets the user promote an ordinary group member to admin. onCreate loads the group's members from
 * ChatManager, keeps those with role "0" and status "1", sorts them by pinyin and builds and sizes
 * the letter sidebar. Text in the search box filters the shown list, and a sidebar letter scrolls
 * to its section. A tap sets the member's role to "1", shows a progress dialog and sends the
 * change in AddMemberTask. A false result reverts the role, while messages 406 and 407 in
 * handleMessage2 finish the success or failure path; selectedMember links the tap to the 406
 * handler.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.adapter.ContactListAdapter;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置管理员
 */
public class Gp_AddMenagerActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener{
	private ImageView backButton;
	private SqliteUserStore userManager;
	private TextView titleView;//标题
	private ChatManager dataManager;
	private EditText searchInput;
	
	private PinyinHelper pinyinConverter;
	
	private PinyinComparator pinyinComparator;
	
	private GroupMember currentUser;//当前用户
	
	private ContactListAdapter memberAdapter;//联系人列表
	private ListView listView;
	private SideBar sideBar;
	private TextView dialogText;
	private GroupInfo groupInfo;
	
	/**
	 * Replaced in onCreate by the filtered, sorted member list, which search then filters from.
	 */
	private List<GroupMember> members = new ArrayList<GroupMember>();
	
	/**
	 * Written on each tap and read when message 406 arrives, so the most recent tap is the one
	 * recorded.
	 */
	private GroupMember selectedMember;//选中的指定人员
	
	private TimeoutProgressDialog progressDialog;
	
	private TextView emptyView;// 搜索为空是显示
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_add_menager);
		dataManager = ChatManager.getInstance();
		userManager = SqliteUserStore.getInstance(this);
		currentUser = AppContext.CurrentUser;
		
		pinyinConverter = PinyinHelper.getInstance();
		pinyinComparator = new PinyinComparator();
		listView = (ListView) findViewById(R.id.school_friend_member);
		sideBar = (SideBar) findViewById(R.id.school_friend_sidrbar);
		dialogText = (TextView) findViewById(R.id.school_friend_dialog);
		searchInput = (EditText) findViewById(R.id.school_friend_member_search_input);
		titleView = (TextView)findViewById(R.id.titleName);
		titleView.setText("添加管理员");
		emptyView = (TextView)findViewById(R.id.tv_noresult);
		backButton = (ImageView)findViewById(R.id.backIcon);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(this);
		
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
		// The "GroupInfo" extra is required, since its group id is read right after.
		groupInfo = (GroupInfo)getIntent().getSerializableExtra("GroupInfo");
		
		List<GroupMember> grm=dataManager.getGroupMembers(groupInfo.getGroupId(), currentUser.getUserId());
		
		members = new ArrayList<GroupMember>();
		//筛选状态为1的普通成员
		for (int i = 0; i < grm.size(); i++) {
			// Only role "0" with status "1" is offered; members already holding another role are
			// left out.
			if ("0".equals(grm.get(i).role) && "1".equals(grm.get(i).status)) {
				members.add(grm.get(i));
			}
		}
		
		// A failing comparator is only logged, and the list keeps its unsorted order.
		try {

			Collections.sort(members, pinyinComparator);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// One letter per distinct first letter, in sorted order; a first letter outside A-Z
		// becomes '#'.
		ArrayList<Character> firstPinyins = new ArrayList<Character>();
		for (int i = 0; i < members.size(); i++) {
			try {
				String username = members.get(i).getName(); // 当前成员的名字
				String firstPinyin = "#";
				// Only the first character of the name is converted; an empty name throws in
				// substring and is caught, so that member adds no letter.
				String pinyin = new PinyinHelper().toPinyin(username.substring(0, 1)); // get the pinyin of first character
				if (pinyin != null && !"".equals(pinyin)) {
					String firstLetter = pinyin.substring(0, 1).toUpperCase();
					// For example, a pinyin of "zhang" gives "Z", while a first letter outside A-Z
					// gives "#".
					firstPinyin = firstLetter.matches("[A-Z]") ? firstLetter.toUpperCase() : "#";
				}
				//获取拼音的首字母
				Character letter = firstPinyin.toUpperCase().charAt(0);
				if (!firstPinyins.contains(letter)) {
					firstPinyins.add(letter);
				}
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
		sideBar.setLetters(firstPinyins);
		sideBar.invalidate();
		
		DisplayMetrics dm = new DisplayMetrics();
		Gp_AddMenagerActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenHeight = dm.heightPixels;
		ViewGroup.LayoutParams lp = sideBar.getLayoutParams();
		// The height is the letter count's share of 24 times 80% of the screen height: 6 letters
		// on a 2000 px screen give 6/24*1600 = 400 px.
		lp.height = (int) ((firstPinyins.size()/(double)24*1.0)*(screenHeight*0.8));
		
		sideBar.setLayoutParams(lp);
		
		
		memberAdapter = new ContactListAdapter(Gp_AddMenagerActivity.this, members, groupInfo.getGroupId());//联系人列表
		listView.setAdapter(memberAdapter);
		
		searchInput.addTextChangedListener(this);//添加搜索监听
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Read from the adapter, so the position refers to the currently filtered list rather than
		// members.
		selectedMember = memberAdapter.getItemAt(position);
		// Set before sending so the outgoing member carries the new role; onPostExecute sets it
		// back to "0" if sending fails.
		selectedMember.role = "1";
		
		progressDialog = new TimeoutProgressDialog(Gp_AddMenagerActivity.this);
		progressDialog.setMessage("正在添加" + selectedMember.getName() + "为管理员");
		progressDialog.show();
		
		new AddMemberTask(selectedMember).execute();
	
	}
	
	@Override
	public void handleMessage2(Message message) {
		switch (message.what) {
			// On success the role is stored locally through ChatManager, result code 7 is set and
			// the screen closes.
			case 406://添加管理员成功
				progressDialog.dismiss();
				dataManager.setMemberRole(groupInfo.getGroupId(), selectedMember.getUserId(), "1");
				
				Intent mIntent = new Intent();
				setResult(7, mIntent);
				
				finish();
			
				break;
				
			case 407:
				progressDialog.dismiss();
				Gp_AddMenagerActivity.this.showShortToast("添加失败");
			
				break;
	
			default:
				break;
		}
	}
	
	final class AddMemberTask extends AsyncTask {
		private GroupMember member;
		AddMemberTask(GroupMember member) {
			this.member = member;
		}
		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams) {
			// Without a connection manager the task reports false, which takes the failure path in
			// onPostExecute.
			if (NetService.connectionManager == null) {
				return Boolean.valueOf(false);
			}
			return Boolean.valueOf(NetService.connectionManager.sendRoleMember(groupInfo.getGroupId(), member, "ROLE"));

		}

		@Override
		protected final void onPostExecute(Object result) {
			// Only a non-true result is handled here; on true the progress dialog stays open.
			if (!Boolean.TRUE.equals(result)) {
				member.role = "0";
				progressDialog.dismiss();
				showShortToast("添加失败");
			}
		}
	}
	
	@Override
	public void onClick(View paramView) {
		int id = paramView.getId();
		switch (id) {
		case R.id.backIcon:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		String filter = s.toString();
		List<GroupMember> members = this.members;
		List<GroupMember> filteredMembers = new ArrayList<GroupMember>();
		//如果搜索框内容为空，初始化显示联系人列表
		if (TextUtils.isEmpty(filter)) {
			
			// This aliases members, so the sort below reorders members itself.
			filteredMembers = members;
			emptyView.setVisibility(View.GONE);
			
		} 
		else {
			
			filteredMembers.clear();
			
			//将联系人的姓名和拼音与输入框内容比对
			for (GroupMember grm : members) {
				String names = grm.getName();
				// A member matches when the filter appears anywhere in the name or starts the
				// name's pinyin, so "zh" matches a name whose pinyin begins "zh"; matching is
				// case-sensitive.
				if (names.indexOf(filter.toString())!= -1 || pinyinConverter.toPinyin(names).startsWith(filter.toString())) {
					filteredMembers.add(grm);
				}
			}
		}
		
		try {

			Collections.sort(filteredMembers, pinyinComparator);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (filteredMembers.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			emptyView.setVisibility(View.GONE);
		}
		memberAdapter.setContacts(filteredMembers);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		
		int position = 0;
		
		if (memberAdapter != null) {
			// Finds the first position of the letter's section in the adapter; -1 leaves the list
			// where it is.
			position = memberAdapter.getPositionForSection(s.charAt(0));
		}

		if (position != -1) {
			listView.setSelection(position);
		}

	}

}
