/*
 * Lets the user pick contacts to start a group chat. onCreate loads friends and strangers from the
 * local stores, drops duplicates and the current user, sorts them by pinyin and shows them below
 * four fixed rows. Selection lives in each GroupMember's checked flag. ContactListAdapter.getCount
 * recounts those flags on every refresh, mirrors them into the avatar strip and enables the done
 * button. Pressing done sends the ticked members in a background task, and handleMessage2 finishes
 * the flow: 2002 saves the members and opens the group chat, and 326 reports failure.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.adapter.MemberListAdapter;
import bank.custom.ui.HorizontalListView;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.InputMethodUtils;
import bank.tools.ImageOptions;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.SideBar;

import cn.changxin.app.widget.PinyinHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// 进入群聊，选择群成员
public class Gp_JoinChatRoomActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	ListView groupListView;// 联系人列表
	List<GroupMember> contacts;// 所有联系人（排序好的）
	private GroupMember currentUser;

	private TextView cancelText;// 取消
	private TextView rightText;// 完成
	/**
	 * Reset and recounted from the checked flags each time ContactListAdapter.getCount runs;
	 * onClick refuses to create a group while it is 0.
	 */
	private int selectedCount = 0;// 已选择的人数
	/**
	 * Rebuilt from checked contacts just before the create request and read again in
	 * handleMessage2 on success, so the members saved locally are the ones that were sent.
	 */
	private List<GroupMember> selectedUsers = new ArrayList<GroupMember>();

	private ImageView backIcon;// 返回按钮
	private TextView titleText;// 标题

	RelativeLayout addLayout;// 搜索页面的外ViewGroup
	Button addButton;// 搜索页面的按钮

	EditText searchEdit;// 搜索
	/**
	 * Shows search results over the contact list; searchContacts fills it with GroupMember objects
	 * taken from contacts.
	 */
	MemberListAdapter searchAdapter;
	ListView searchListView;
	LinearLayout strangerLayout;// 添加陌生人

	/**
	 * Filled in onResume and handed to the side bar; it lists only letters that some non-stranger
	 * contact starts with.
	 */
	private ArrayList<Character> letters = new ArrayList<Character>();// 所有联系人的首字符
	private SideBar sideBar;// 侧向导航
	private TextView dialogText;// 导航dialog的文本框

	private HorizontalListView headList;
	SelectedHeadAdapter headAdapter;
	ContactListAdapter contactAdapter;
	private SqliteUserStore contactDao;
	private ChatManager chatDao;
	private TimeoutProgressDialog progressDialog;
	PinyinHelper pinyinHelper;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rightTv) {
			if (selectedCount == 0) {
				Toast.makeText(Gp_JoinChatRoomActivity.this, "请选择用户",
						Toast.LENGTH_LONG).show();
			} else {

				// 创建群组
				progressDialog.setMessage("正在创建群聊...");
				// The dialog is dismissed in handleMessage2, on message 2002 or 326, or when the send
				// fails.
				progressDialog.show();
				// Rebuilt from the checked flags rather than kept up step by step, so the list
				// sent always matches the ticks at this moment.
				selectedUsers.clear();// 清空
				// 用户选择
				for (int i = 0; i < contacts.size(); i++) {

					if (contacts.get(i).checked) {
						selectedUsers.add(contacts.get(i));
						contacts.get(i);
					}
				}
				// The task reports only a failed send; success arrives separately as message 2002
				// in handleMessage2.
				CreateGroupTask task = new CreateGroupTask("NEW",
						selectedUsers);
				task.execute();
			}
		} else if (id == R.id.bt_add) {
			InputMethodUtils.hideSoftInput(searchEdit, this);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.tv_cancel) {// 取消
			// Clearing the text fires the TextWatcher, so searchContacts("") resets the results
			// and stranger entry before the overlay is hidden.
			searchEdit.setText("");
			strangerLayout.setVisibility(View.GONE);
			InputMethodUtils.hideSoftInput(searchEdit, this);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.backIcon) {
			InputMethodUtils.hideSoftInput(searchEdit, this);
			finish();
		}
	}

	// 后台请求服务器创建群组
	public final class CreateGroupTask extends
			AsyncTask<String, String, Boolean> {

		private List<GroupMember> members;
		private String groupType;

		public CreateGroupTask(String groupType, List<GroupMember> members) {
			this.members = members;
			this.groupType = groupType;
		}

		@Override
		protected Boolean doInBackground(String... param) {

			if (NetService.connectionManager != null) {
				// Runs off the main thread; a missing connection manager counts as a failed send
				// instead of throwing.
				return NetService.connectionManager.sendMemberList(groupType, members);
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only failure is handled here; on true the dialog stays up until handleMessage2 gets
			// 2002 or 326.
			if (result == null || !result) {
				progressDialog.dismiss();
				Toast.makeText(Gp_JoinChatRoomActivity.this, "创建群组失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the upper-case pinyin initial of the first character of str, or "#" when that
	 * initial is not A–Z. It returns null when the pinyin is null or empty. An empty str makes
	 * substring throw, and every caller wraps the call in try/catch.
	 */
	public static String getIndexLetter(String str) {// 得到这个字符串的首字母

		String pyString = new PinyinHelper().toPinyin(str.substring(0, 1));

		String returnStr = null;
		if (pyString != null && !"".equals(pyString)) {
			returnStr = (String) pyString.subSequence(0, 1);
			returnStr = returnStr.toUpperCase();
			if (returnStr.matches("[A-Z]"))
				returnStr = returnStr.toUpperCase();
			else
				returnStr = "#";
		}

		return returnStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);

		contactDao = SqliteUserStore.getInstance(Gp_JoinChatRoomActivity.this);
		chatDao = ChatManager.getInstance();

		currentUser = AppContext.CurrentUser;
		progressDialog = new TimeoutProgressDialog(
				Gp_JoinChatRoomActivity.this);
		pinyinHelper = PinyinHelper.getInstance();

		findViewById(R.id.line).setVisibility(View.VISIBLE);
		headList = (HorizontalListView) findViewById(R.id.hs_head);
		headList.setVisibility(View.VISIBLE);
		headList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Tapping an avatar unticks the matching contact. setItems then refreshes the
				// list, whose getCount recounts selectedCount and re-syncs the strip from the
				// checked flags.
				GroupMember temp = (GroupMember) headAdapter.getItem(arg2);
				if (temp.checked) {
					// 去掉contacts的checkbox选择
					for (int i = 0; i < contacts.size(); i++) {

						if (contacts.get(i).getUserId()
								.equals(temp.getUserId())) {
							contacts.get(i).checked = false;
							break;
						}
					}
					selectedUsers.remove(temp);
					// 去掉checkbox的选择
					contactAdapter.setItems(contacts);
					selectedCount--;
				}
				headAdapter.toggleSelection(temp);
			}
		});
		// Must exist before the contact adapter is attached, because ContactListAdapter.getCount
		// calls headAdapter.toggleSelection on every refresh.
		headAdapter = new SelectedHeadAdapter();
		headList.setAdapter(headAdapter);

		rightText = (TextView) findViewById(R.id.rightTv);
		rightText.setOnClickListener(Gp_JoinChatRoomActivity.this);
		rightText.setTextColor(getResources().getColor(R.color.gp_gray));
		rightText.setText("完成");
		// Starts disabled; getCount enables it and shows the count once something is ticked.
		rightText.setClickable(false);

		addLayout = (RelativeLayout) findViewById(R.id.ll_Add);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(Gp_JoinChatRoomActivity.this);

		cancelText = (TextView) findViewById(R.id.tv_cancel);
		cancelText.setOnClickListener(Gp_JoinChatRoomActivity.this);

		searchListView = (ListView) findViewById(R.id.lv_searched);
		// 搜索好友的点击事件
		searchListView.setOnItemClickListener(new Gp_JoinChatRoomActivity$3(this));
		searchAdapter = new MemberListAdapter(Gp_JoinChatRoomActivity.this);
		searchListView.setAdapter(searchAdapter);

		backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(Gp_JoinChatRoomActivity.this);
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("发起群聊");

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		// 点击
		sideBar.setOnTouchingLetterChangedListener(new Gp_JoinChatRoomActivity$4(this));

		// 有所有的联系人
		groupListView = (ListView) findViewById(R.id.lv_group);
		searchEdit = (EditText) findViewById(R.id.gp_group_name_search);

		// Every text change reruns searchContacts over the whole contact list.
		searchEdit.addTextChangedListener(new TextWatcher() {
			// 搜索过程

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchContacts(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int sw = dm.widthPixels;
		ViewGroup.LayoutParams etLp = searchEdit.getLayoutParams();
		// The search box takes 13/16 of the screen width and the cancel label 3/16. On a
		// 1080-px-wide screen that is 877 and 202 px after truncation.
		etLp.width = (int) ((sw * 13) / 16.0);
		searchEdit.setLayoutParams(etLp);
		ViewGroup.LayoutParams tvLp = cancelText.getLayoutParams();
		tvLp.width = (int) (sw * 3 / 16.0);
		cancelText.setLayoutParams(tvLp);
		strangerLayout = (LinearLayout) findViewById(R.id.ll_addstranger);
		strangerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到陌生人搜索页面
				Intent intent = new Intent(Gp_JoinChatRoomActivity.this,
						SearchFriendByPhoneActivity.class);
				intent.putExtra("isFromAddStranger", true);
				// The chosen stranger comes back through onActivityResult with result code 1.
				startActivityForResult(intent, 0);
			}
		});

		// 从数据库里面加载联系人列表
		List<GroupMember> tempContacts = contactDao
				.getContacts(currentUser.getUserId());
		// 增加陌生人
		List<GroupMember> strangerGroups = chatDao
				.getStrangers(currentUser.getUserId());

		// 和群成员加到一块
		tempContacts.addAll(strangerGroups);

		contacts = new ArrayList<GroupMember>();
		// Friends and strangers may overlap. removeDuplicates keeps one entry per user id and
		// drops the current user.
		contacts = removeDuplicates(tempContacts);
		for (int i = 0; i < contacts.size(); i++) {

			// Ticks always start cleared, since these flags are what the whole screen reads as the
			// selection.
			contacts.get(i).checked = false;
		}

		try {
			// Sorting is needed because removeDuplicates returns entries in HashMap order; a
			// comparator exception is only logged.
			if (contacts.size() > 1) {
				// 排序

				Collections.sort(contacts, new PinyinComparator());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		contactAdapter = new ContactListAdapter(contacts);
		// Attaching the adapter makes the list call getCount, which syncs the avatar strip and the
		// done button from the start.
		groupListView.setAdapter(contactAdapter);
		groupListView.setOnItemClickListener(Gp_JoinChatRoomActivity.this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with a strangerInfo extra is handled; any other return is ignored.
		if (resultCode == 1 && data != null
				&& data.getSerializableExtra("strangerInfo") != null) {// 添加陌生人页面返回

			// Closes the search overlay the same way the cancel button does.
			if (addLayout.getVisibility() == View.VISIBLE) {

				searchEdit.setText("");
				strangerLayout.setVisibility(View.GONE);
				InputMethodUtils.hideSoftInput(searchEdit, this);
				addLayout.setVisibility(View.GONE);
			}

			GroupMember temp = (GroupMember) data
					.getSerializableExtra("strangerInfo");

			// A returned user already in contacts is ticked if needed and scrolled to, not added a
			// second time.
			for (int i = 0; i < contacts.size(); i++) {

				if (contacts.get(i).getUserId().equals(temp.getUserId())) {

					new StringBuilder().append(i).append(" ")
							.append(temp.getName()).append(" ")
							.append(temp.getUserId());

					if (!contacts.get(i).checked) {
						contacts.get(i).checked = true;
						contactAdapter.setItems(contacts);
					}
					groupListView.setSelection(i + 2);
					return;
				}
			}

			temp.checked = true;

			// Inserted at index 0, ticked, rather than sorted in, so strangers form a prefix of
			// contacts.
			contacts.add(0, temp);
			// strangerCount is the length of that prefix. getPositionForSection and onResume start
			// after it, and getView labels entries below it as strangers.
			strangerCount++;
			// The refresh runs getCount, which counts the new tick and adds the avatar to the
			// strip.
			contactAdapter.setItems(contacts);
			groupListView.setSelection(2);
		}
	}

	/**
	 * Backs the main list. Positions 0–3 are fixed rows: a search trigger and three rows that
	 * launch Gp_FaceToFace_CreGro, CreateGroupActivity and SearchFriendByPhoneActivity. Position p
	 * ≥ 4 shows items[p − 4].
	 */
	public final class ContactListAdapter extends BaseAdapter {

		LayoutInflater inflater = LayoutInflater
				.from(Gp_JoinChatRoomActivity.this);
		List<GroupMember> items;

		public ContactListAdapter(List<GroupMember> items) {
			this.items = items;
		}

		/**
		 * Returns the items index, not the list position, of the first non-stranger whose index
		 * letter equals section, or -1. Entries whose letter cannot be computed are skipped. The
		 * side bar adds 4 to scroll, and getView compares the result with an items index.
		 */
		public final int getPositionForSection(int section) {
			for (int i = strangerCount, j = items.size(); i < j; i++) {
				try {
					String name = getIndexLetter(items.get(i).getName());
					String firstLetter = name.toUpperCase();
					char firstChar = firstLetter.charAt(0);
					if (firstChar == section) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		/**
		 * Stores the list by reference; every caller passes contacts itself, so changes to
		 * contacts show on the next refresh.
		 */
		public final void setItems(List<GroupMember> items) {

			this.items = items;
			notifyDataSetChanged();
		}

		/**
		 * getCount has side effects. Each refresh recounts ticks into selectedCount and passes
		 * every item through headAdapter.toggleSelection to keep the strip in step. It also
		 * restyles the done button. With null items only the four fixed rows are counted.
		 */
		@Override
		public final int getCount() {// 所有联系人数加上4个固定项

			if (items == null) {
				return 4;
			} else {
				// 使得group中和headadapter中有一样的用户
				selectedCount = 0;
				for (int i = 0; i < items.size(); i++) {
					headAdapter.toggleSelection(items.get(i));
					// 选择人数加1
					if (items.get(i).checked) {
						selectedCount++;
					}
				}
				if (selectedCount == 0) {
					rightText.setTextColor(getResources().getColor(
							R.color.gp_gray));
					rightText.setText("完成");
					rightText.setClickable(false);
				} else {
					rightText.setTextColor(getResources().getColor(
							R.color.gp_white));
					// For example, three ticked contacts show 完成(3).
					rightText.setText("完成(" + String.valueOf(selectedCount)
							+ ")");
					rightText.setClickable(true);
				}
				// The four fixed rows come first, so 10 contacts give 14 rows.
				return items.size() + 4;
			}
		}

		@Override
		public final Object getItem(int position) {

			// Fixed rows return null, which is how the item-click handler tells them apart from
			// contacts.
			if (position <= 3) {

				return null;
			}
			return items.get(position - 4);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final int getItemViewType(int position) {

			// There are three view types: 0 for the search row, 1 for the three action rows and 2
			// for contacts. getViewTypeCount must stay 3 to match.
			if (position == 0) {
				return 0;
			} else if (position > 0 && position <= 3) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public final int getViewTypeCount() {

			return 3;
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewGroup) {

			// Fixed rows are inflated fresh each time and ignore the recycled view.
			if (getItemViewType(i) == 0) {
				view = inflater.inflate(R.layout.gp_item_search, null);
				EditText editText = (EditText) view
						.findViewById(R.id.gp_group_name_search);
				editText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Opens the search overlay only if it is hidden, then focuses the real
						// search box and raises the keyboard. The row's own EditText serves only
						// as a trigger.
						if (addLayout.getVisibility() == View.GONE) {
							addLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							searchListView.setVisibility(View.GONE);
							searchEdit.requestFocus();
							InputMethodUtils.showSoftInput(searchEdit,
									Gp_JoinChatRoomActivity.this);
						}
					}
				});
			} else if (getItemViewType(i) == 1) {
				if (i == 1) {
					view = inflater.inflate(R.layout.gp_item_facetoface, null);
					RelativeLayout height = (RelativeLayout) view
							.findViewById(R.id.gp_ftofcreate);
					height.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									Gp_JoinChatRoomActivity.this,
									Gp_FaceToFace_CreGro.class);
							startActivity(intent);
						}
					});
				} else if (i == 2) {
					view = inflater.inflate(R.layout.gp_item_selectgroup, null);
					RelativeLayout group = (RelativeLayout) view
							.findViewById(R.id.rl_selectgroup);
					group.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							Intent intent = new Intent(
									Gp_JoinChatRoomActivity.this,
									CreateGroupActivity.class);
							startActivity(intent);
						}
					});
				} else if (i == 3) {
					view = inflater.inflate(
							R.layout.gp_searchstranger_fromjoingroup, null);
					RelativeLayout help = (RelativeLayout) view
							.findViewById(R.id.gp_searchfriend);
					view.findViewById(R.id.header).setVisibility(View.VISIBLE);
					help.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									Gp_JoinChatRoomActivity.this,
									SearchFriendByPhoneActivity.class);
							intent.putExtra("isFromAddStranger", true);
							// Request code 0; the result is handled in onActivityResult.
							startActivityForResult(intent, 0);
						}
					});
				}

			} else if (getItemViewType(i) == 2) {

				// From here on, i indexes items rather than list positions.
				i -= 4;
				ContactViewHolder holder = null;

				// Only type-2 rows set a ContactViewHolder tag, and the list recycles views by
				// type, so a reused view here carries one.
				if (view == null) {
					holder = new ContactViewHolder();
					view = inflater.inflate(
							R.layout.gp_item_contactlist_listview_checkbox,
							null);
					holder.avatar = (ImageView) view
							.findViewById(R.id.iv_avatar);
					holder.nameText = (TextView) view.findViewById(R.id.tv_name);
					holder.comeText = (TextView) view.findViewById(R.id.tv_come);
					holder.headerText = (TextView) view.findViewById(R.id.header);
					holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
					holder.checkBox.setVisibility(View.VISIBLE);
					// The box is display-only; taps reach onItemClick on the row instead.
					holder.checkBox.setClickable(false);
					view.setTag(holder);
				} else {
					holder = (ContactViewHolder) view.getTag();
				}

				// Entries in the stranger prefix get a fixed source label and never a letter
				// header.
				if (strangerCount != 0 && i < strangerCount) {// 陌生人搜索添加的联系人

					holder.headerText.setVisibility(View.GONE);
					holder.comeText.setText("来自于:陌生人搜索");
				} else {

					// A header shows only on the first contact of its letter. For example, with
					// names starting A, B, B at indexes 0–2, index 2 has section 'B' whose first
					// index is 1, so it gets no header.
					int section = getSectionChar(i);

					int position = getPositionForSection(section);
					if (i == position) {// 显示头+A

						holder.headerText.setVisibility(View.VISIBLE);
						try {
							String name = getIndexLetter(
									items.get(i).getName());
							holder.headerText.setText(name);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {// 不显示头

						holder.headerText.setVisibility(View.GONE);
					}

					// 显示来自于谁
					String myRemark = chatDao.getRemark(
							currentUser.getUserId(), items.get(i)
									.getUserId());
					if (myRemark != null)
						holder.comeText.setText("来自于:" + myRemark);
					else
						holder.comeText.setText("");

					// 判断是否是自己的联系人

					GroupMember contact = contactDao.getContact(
							currentUser.getUserId(), contacts
									.get(i).getUserId());

					// A friend match overrides the remark text set just above.
					if (contact != null) {
						holder.comeText.setText("来自于:好友");
					}
				}

				CheckBox checkBox = (CheckBox) holder.checkBox;
				if (items.get(i).checked) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

				ImageLoader.getInstance().displayImage(items.get(i).getAvatarUrl(),
						holder.avatar, ImageOptions.avatarOptions);
				holder.nameText.setText(items.get(i).getName());
			}
			return view;
		}

		/**
		 * Returns 0 when the letter cannot be computed. getIndexLetter yields only A–Z or "#", so
		 * 0 never matches and such rows get no header.
		 */
		private int getSectionChar(int i) {

			char firstChar = 0;
			try {
				String firstIndexLetter = Gp_JoinChatRoomActivity
						.getIndexLetter(items.get(i).getName());
				firstChar = firstIndexLetter.charAt(0);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return firstChar;
		}
	}

	private static final class ContactViewHolder {// 联系人的item布局

		ImageView avatar;
		TextView nameText;
		TextView comeText;
		TextView headerText;
		CheckBox checkBox;
	}

	/**
	 * Keeps the first entry seen for each user id and drops entries with an empty name and the
	 * current user. The result follows HashMap iteration order, not input order.
	 */
	private List<GroupMember> removeDuplicates(List<GroupMember> tempContacts) {

		HashMap<String, GroupMember> hashMap = new HashMap<String, GroupMember>();
		for (GroupMember user : tempContacts) {
			String username = user.getName();
			if (username.length() == 0) {
				continue;
			}
			String userId = user.getUserId();
			if (!hashMap.containsKey(userId)
					&& !userId.equals(currentUser.getUserId())) {
				hashMap.put(userId, user);
			}
		}

		List<GroupMember> uniqueList = new ArrayList<GroupMember>();
		for (String userId : hashMap.keySet()) {
			uniqueList.add(hashMap.get(userId));
		}
		return uniqueList;
	}

	// 按名字或拼音搜索联系人
	private void searchContacts(String name) {
		List<GroupMember> searchedContacts = new ArrayList<GroupMember>();
		// Empty text restores the overlay's idle state: the add button is shown, and the results
		// and stranger entry are hidden.
		if (TextUtils.isEmpty(name)) {
			strangerLayout.setVisibility(View.GONE);
			searchListView.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			searchAdapter.setMembers(null);
		} else {
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			}
			searchedContacts.clear();
			for (GroupMember member : contacts) {
				String memberName = member.getName();
				if (memberName.indexOf(name) == -1
						&& !pinyinHelper.toPinyin(memberName).startsWith(name)) {
					continue;
				}
				searchedContacts.add(member);
			}
			try {
				Collections.sort(searchedContacts, new PinyinComparator());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When nothing matches, the stranger search entry is offered instead.
			if (searchedContacts.size() == 0) {
				strangerLayout.setVisibility(View.VISIBLE);
			} else {
				strangerLayout.setVisibility(View.GONE);
			}
			searchAdapter.setMembers(searchedContacts);
		}
	}

	/**
	 * Message 2002 carries the created GroupInfo in msg.obj, and 326 reports failure. Both dismiss
	 * the progress dialog shown in onClick.
	 */
	@Override
	public final void handleMessage2(Message msg) {// msgreceiver
		switch (msg.what) {

		case 2002:// 创建群组成功,持久化数据，从当前的界面，定位到某个分组，然后跳转到该分组聊天界面

			GroupInfo group = (GroupInfo) msg.obj;
			progressDialog.dismiss();
			// 先将群组成员持久化到数据库
			String groupId = group.getGroupId();
			for (int i = 0; i < selectedUsers.size(); i++) {

				// Invited members are stored with role "0". The creator is stored below with role
				// "2" and memberFlag "1".
				selectedUsers.get(i).role = "0";
				// 批量加群成员
				chatDao.saveGroupMember(groupId, currentUser.getUserId(),
						selectedUsers.get(i));
			}
			// 群主

			currentUser.memberFlag = "1";
			currentUser.role = "2";
			chatDao.saveGroupMember(groupId, currentUser.getUserId(),
					currentUser);

			// 服务器返回
			AppContext.preferences.put("sessionName", "G" + groupId);
			// 跳转
			Intent intent = new Intent(Gp_JoinChatRoomActivity.this,
					RtxGroupActivity.class);

			intent.putExtra("needzhuan", "no");
			intent.putExtra("Bean", group);// 群组信息实体类

			startActivity(intent);

			// finish removes the picker, so leaving the chat does not come back to it.
			finish();

			break;
		case 326:// 创建群聊失败
			progressDialog.dismiss();
			Toast.makeText(Gp_JoinChatRoomActivity.this, "创建群组失败",
					Toast.LENGTH_LONG).show();
			break;

		default:
			break;

		}
	}


	/**
	 * Holds the avatars of ticked members, with new ones appended at the end.
	 * ContactListAdapter.getCount drives it by calling toggleSelection for every contact.
	 */
	final class SelectedHeadAdapter extends BaseAdapter {

		private List<GroupMember> selected = new ArrayList<GroupMember>();

		public SelectedHeadAdapter() {
		}

		/**
		 * Adds a checked member not yet listed and removes an unchecked one that is listed,
		 * matching through List.contains (GroupMember.equals). Calls that change nothing skip
		 * notifyDataSetChanged, which matters because getCount calls this for every contact on
		 * each refresh.
		 */
		public final void toggleSelection(GroupMember user) {// 设置每一项显示和选择
			if (user.checked) {
				if (!selected.contains(user)) {
					selected.add(user);
					notifyDataSetChanged();
					// Posted so the scroll to the newest avatar runs after the strip has laid it
					// out.
					handler.post(new Runnable() {

						@Override
						public void run() {
							headList.setSelection(selected.size() - 1);
						}
					});
				}
			} else {
				if (selected.contains(user)) {
					selected.remove(user);
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public final int getCount() {
			return selected == null ? 0 : selected.size();
		}

		@Override
		public final Object getItem(int position) {
			return selected.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			HeadImageHolder holder = null;
			if (convertView == null) {
				holder = new HeadImageHolder();
				convertView = LayoutInflater.from(Gp_JoinChatRoomActivity.this)
						.inflate(R.layout.gp_item_hsimage, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_head);
				convertView.setTag(holder);
			} else {
				holder = (HeadImageHolder) convertView.getTag();
			}
			ImageLoader.getInstance().displayImage(selected.get(position).getAvatarUrl(),
					holder.avatar, ImageOptions.avatarOptions);
			return convertView;
		}
	}

	private static final class HeadImageHolder {// 已选成员头像布局

		ImageView avatar;
	}

	/**
	 * Used only to post the strip scroll in SelectedHeadAdapter.toggleSelection.
	 */
	public Handler handler = new Handler();
	private int strangerCount = 0;// 陌生人

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {// 子项点击事件

		// Fixed rows return null and are ignored. arg2 is a list position, so the contact index is
		// arg2 − 4.
		if (contactAdapter.getItem(arg2) != null) {

			GroupMember temp = (GroupMember) contactAdapter.getItem(arg2);

			// 选择

			if (contactAdapter.items.get(arg2 - 4).checked) {

				contactAdapter.items.get(arg2 - 4).checked = false;
			} else {

				contactAdapter.items.get(arg2 - 4).checked = true;

			}

			// The refresh calls getCount, which recounts selectedCount and updates the done button
			// and the avatar strip.
			contactAdapter.notifyDataSetChanged();

			// 更新
			for (int i = 0; i < contacts.size(); i++) {
				if (contacts.get(i).getUserId().equals(temp.getUserId())) {
					contacts.get(i).checked = temp.checked;
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {// 按字母排列

		// Collects the distinct index letters of non-stranger contacts in list order, skipping
		// names whose letter cannot be computed.
		letters.clear();
		for (int i = strangerCount, len = contacts.size(); i < len; i++) {

			try {
				String name = getIndexLetter(contacts.get(i).getName());
				char firstChar = name.toUpperCase().charAt(0);

				boolean contain = letters.contains(firstChar);
				if (!contain) {
					letters.add(firstChar);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		sideBar.setB(letters);
		sideBar.invalidate();
		// 设置大小

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		ViewGroup.LayoutParams l = sideBar.getLayoutParams();
		// The side bar gets 0.8 of the screen height, scaled by letters/24. For example, 12
		// letters on a 1920-px-high screen give 768 px.
		l.height = (int) (h * (0.8) * (letters.size() * 1.0 / 24));
		sideBar.setLayoutParams(l);
		super.onResume();
	}
}
