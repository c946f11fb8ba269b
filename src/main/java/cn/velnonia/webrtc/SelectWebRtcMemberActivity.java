/*
 * Lets the user pick group members for a WebRTC call, either to create a call or to add people to
 * an existing room. onCreate loads the group's members, checks and locks those already in the
 * room, sorts them and binds them to MemberAdapter, whose row 0 is a search header. Taps in the
 * main list, search list and head strip all change the shared checked flags, and each
 * MemberAdapter.getCount call rebuilds the head strip and finish button from them. The finish
 * button fills selectedIds and starts a background send, and handleMessage2 turns result codes
 * into a call screen or a result for the caller.
 */
package cn.velnonia.webrtc;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.custom.adapter.MemberListAdapter;
import bank.custom.ui.HorizontalListView;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.InputMethodUtils;
import bank.tools.ImageOptions;
import bank.userdb.ChatManager;
import bank.net.ServerRequests;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.app.AppContext;
import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectWebRtcMemberActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private SqliteUserStore database;
	/**
	 * Members of groupId shared by the main list, search and head strip; each entry's checked and
	 * selectable flags are the selection state every view reads.
	 */
	List<GroupMember> members;
	PinyinHelper pinyinHelper;
	private ChatManager memberManager;
	private CallRecordDao roomManager;
	/**
	 * Distinct uppercase first letters of member names, rebuilt in onResume and handed to the side
	 * bar.
	 */
	private ArrayList<Character> letters = new ArrayList<Character>();

	private TextView titleView;
	private TextView finishButton;
	private ImageView backButton;
	Button addButton;
	private TextView cancelButton;
	private SideBar sideBar;
	private TextView letterDialog;
	private HorizontalListView headList;
	ListView groupList;
	ListView searchList;
	MemberAdapter memberAdapter;
	HeadAdapter headAdapter;
	MemberListAdapter searchAdapter;
	RelativeLayout addLayout;

	private GroupMember currentUser;
	EditText searchEdit;

	private String groupId;
	/**
	 * Number of checked members, locked ones included, written on every MemberAdapter.getCount
	 * call.
	 */
	private int selectedCount = 0;
	private List<GroupMember> pendingMembers = new ArrayList<GroupMember>();
	private TimeoutProgressDialog progressDialog;
	public Handler uiHandler = new Handler();
	/**
	 * True when the intent carries memberIdsAdded; finishing then adds people to roomId instead of
	 * creating a call.
	 */
	private boolean isAddMode = false;
	private String roomId;
	/**
	 * Ids sent by the background tasks and returned to the caller; refilled on every finish tap.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();
	/**
	 * Set by message 1311 and passed back in every result intent.
	 */
	private boolean shouldRefresh = false;

	TextView noResultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);
		database = SqliteUserStore.getInstance(appContext);
		memberManager = ChatManager.getInstance();
		roomManager = CallRecordDao.getInstance();
		currentUser = AppContext.CurrentUser;
		progressDialog = new TimeoutProgressDialog(this);
		pinyinHelper = PinyinHelper.getInstance();

		headList = (HorizontalListView) this.findViewById(R.id.hs_head);
		headList.setVisibility(View.VISIBLE);
		// Tapping an avatar in the head strip removes it and unchecks the matching member, so the
		// strip works as a quick deselect.
		headList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (headAdapter.items.get(arg2).checked) {
					for (int i = 0; i < members.size(); i++) {
						if (members.get(i).getId().equals(headAdapter.items.get(arg2).getId())) {
							members.get(i).checked = false;
						}
					}
				}
				headAdapter.items.remove(arg2);
				// setData redraws the main list and re-runs getCount, so the finish button count
				// drops with the removed head.
				memberAdapter.setData(members);
				headAdapter.notifyDataSetChanged();
			}
		});
		headAdapter = new HeadAdapter();
		headList.setAdapter(headAdapter);

		finishButton = (TextView) this.findViewById(R.id.rightTv);
		finishButton.setOnClickListener(this);
		finishButton.setTextColor(getResources().getColor(R.color.gp_gray));
		finishButton.setText("完成");
		// Stays unclickable until getCount finds a checked member.
		finishButton.setClickable(false);


		addLayout = (RelativeLayout) this.findViewById(R.id.ll_Add);
		addButton = (Button) this.findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		cancelButton = (TextView) this.findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);
		searchList = (ListView) this.findViewById(R.id.lv_searched);
		searchList.setOnItemClickListener(new SelectWebRtcMemberActivity$3(this));
		searchAdapter = new MemberListAdapter(SelectWebRtcMemberActivity.this);
		searchAdapter.webRtcMode = true;
		searchList.setAdapter(searchAdapter);
		backButton = (ImageView) this.findViewById(R.id.backIcon);
		backButton.setOnClickListener(this);
		noResultView = (TextView) this.findViewById(R.id.tv_noresult);
		titleView = (TextView) this.findViewById(R.id.titleName);
		titleView.setText("选择人员");
		sideBar = (SideBar) this.findViewById(R.id.sidrbar);
		letterDialog = (TextView) this.findViewById(R.id.dialog);
		sideBar.setTextView(letterDialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = -1;
				if (s != null && s.length() > 0) {
					// getPositionForSection returns an index into members without the header row,
					// so 1 is added: the first "B" member at index 4 is list row 5.
					position = memberAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						groupList.setSelection(position + 1);
					}
				}
			}
		});
		groupList = (ListView) this.findViewById(R.id.lv_group);
		searchEdit = (EditText) this.findViewById(R.id.gp_group_name_search);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Every keystroke re-runs the filter over the full member list.
				searchMembers(arg0.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Holds the screen width in pixels; the two shares add up to 1, so a 1080 px screen gives
		// the search field 877 px and the cancel button 202 px.
		float density = outMetrics.widthPixels;
		ViewGroup.LayoutParams searchParams = searchEdit.getLayoutParams();
		searchParams.width = (int) (density * 0.8125);
		searchEdit.setLayoutParams(searchParams);
		ViewGroup.LayoutParams buttonParams = cancelButton.getLayoutParams();
		buttonParams.width = (int) (density * 0.1875);
		cancelButton.setLayoutParams(buttonParams);

		groupId = getIntent().getStringExtra("groupId");
		members = ChatManager.getInstance().getGroupMembers(groupId, currentUser.getId());
		List<String> memberAdded = null;
		// 加成员
		if (getIntent().getStringArrayListExtra("memberIdsAdded") != null) {
			// The presence of the id list switches to add mode; roomId names the room being
			// extended.
			roomId = getIntent().getStringExtra("roomId");
			isAddMode = true;
			memberAdded = getIntent().getStringArrayListExtra("memberIdsAdded");
		}

		// Every member is reset to unchecked and selectable, then in add mode those already in the
		// room are checked and locked, so they show as chosen but are never sent again.
		for (int i = 0; i < members.size(); i++) {
			members.get(i).checked = false;
			members.get(i).selectable = true;
			if (isAddMode) {
				for (String arrayString : memberAdded) {
					if (members.get(i).getId().equals(arrayString)) {
						members.get(i).checked = true;
						members.get(i).selectable = false;
						break;
					}
				}
			}
		}
		try {
			// An exception from the comparator is printed and the list keeps its current order.
			if (members.size() > 1) {
				// 对list进行排序,排序规则在PinyinComparator中
				Collections.sort(members, new PinyinComparator() {

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter wraps the same list object as members, so flags set in either place are seen
		// by both.
		memberAdapter = new MemberAdapter(members);
		groupList.setAdapter(memberAdapter);
		groupList.setOnItemClickListener(this);
	}

	// 按姓名或拼音前缀筛选成员
	private void searchMembers(String keyword) {
		List<GroupMember> searchedList = new ArrayList<GroupMember>();
		// An empty keyword closes the results, hides the no-result label and brings the add button
		// back.
		if (TextUtils.isEmpty(keyword)) {
			noResultView.setVisibility(View.GONE);
			searchList.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			searchAdapter.setMembers(null);
		} else {
			// The first non-empty keyword swaps the add button for the result list.
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
				searchList.setVisibility(View.VISIBLE);
			}
			searchedList.clear();
			for (GroupMember member : members) {
				String name = member.getName();
				// A member is kept when the keyword occurs anywhere in the name or begins its
				// toPinyin form, so a Latin keyword can match a Chinese name through its pinyin.
				if (name.indexOf(keyword) == -1 && !pinyinHelper.toPinyin(name).startsWith(keyword)) {
					continue;
				}
				searchedList.add(member);
			}
			try {
				// Matches are shown unsorted if the comparator throws.
				Collections.sort(searchedList, new PinyinComparator());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (searchedList.size() == 0) {
				noResultView.setVisibility(View.VISIBLE);
			} else {
				noResultView.setVisibility(View.GONE);
			}
			searchAdapter.setMembers(searchedList);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is the search header, for which getItem returns null, so it is ignored; locked
		// members are ignored too.
		if (memberAdapter.getItem(position) != null) {
			GroupMember member = (GroupMember) memberAdapter.getItem(position);
			if (member.selectable) {
				MemberAdapter adapter = memberAdapter;
				// Converts the list position to a members index by removing the header row:
				// position 3 is index 2.
				int index = position - 1;
				if (adapter.members.get(index).checked) {
					adapter.members.get(index).checked = false;
				} else {
					adapter.members.get(index).checked = true;
				}
				// The refresh makes the list query getCount again, which updates the head strip
				// and the finish button label.
				adapter.notifyDataSetChanged();
				// Copies the new flag onto the first member with the same id in the activity's
				// list.
				for (int i = 0; i < members.size(); i++) {
					if (members.get(i).getId().equals(member.getId())) {
						members.get(i).checked = member.checked;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		letters.clear();
		for (int i = 0; i < members.size(); ++i) {
			try {
				// An empty name, or a name whose letter lookup returns null, throws here; the
				// exception is printed and that member adds no letter.
				String lt_s = getFirstLetter(members.get(i).getName());
				char e = lt_s.toUpperCase().charAt(0);
				if (!letters.contains(e)) {
					letters.add(e);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sideBar.setB(letters);
		sideBar.invalidate();
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		ViewGroup.LayoutParams params = sideBar.getLayoutParams();
		// Side bar height scales with the letter count: a 1920 px tall screen with 12 letters
		// gives 1920 × 0.8 × 12 / 24 = 768 px.
		params.height = (int) (outMetrics.heightPixels * 0.8 * (letters.size() * 1.0 / 24));
		sideBar.setLayoutParams(params);
		super.onResume();
	}

	@Override
	public final void handleMessage2(Message msg) {
		// Each result code dismisses the progress dialog and closes this screen, except 1311,
		// which only records that the caller should refresh.
		switch (msg.what) {
		// 创建
		case 1300: {
			progressDialog.dismiss();
			// msg.obj is read as a list of at least three strings, used in order as room uri, room
			// id and discussion id for the new call screen.
			ArrayList<String> list = (ArrayList<String>) msg.obj;
			Intent intent = new Intent(SelectWebRtcMemberActivity.this, WebRtcChatActivity.class);
			intent.putExtra("roomUri", list.get(0));
			intent.putExtra("roomId", list.get(1));
			intent.putExtra("discussionId", list.get(2));
			intent.putExtra("memberIds", selectedIds);
			intent.putExtra("groupId", groupId);

			// Stores a call record for the new room using the group's name, the current user's
			// avatar and name, the time from the message bundle and the count of selected ids.
			roomManager.insertRecord(new CallRecord(AppContext.CurrentUser.getId(), groupId, memberManager.getGroup(
					AppContext.CurrentUser.getId(), groupId).getName(), list.get(0), list.get(1), list.get(2),
					currentUser.getAvatar(), currentUser.getName(), "0", msg.getData().getString("time"), "0", "1",
					String.valueOf(selectedIds.size()), "1"));
			SelectWebRtcMemberActivity.this.startActivityForResult(intent, 0);
			finish();
		}
			break;
		// Creation failed: a toast is shown and the screen closes without opening a call.
		case 1301:
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
			finish();
			break;
		// 加人员
		case 1305: {
			progressDialog.dismiss();
			Intent data = new Intent();
			// Members were added: the new ids go back to the caller under result code 1.
			data.putExtra("newMembers", selectedIds);
			data.putExtra("shouldRefresh", shouldRefresh);
			setResult(1, data);
			finish();
		}
			break;
		// Only the refresh flag goes back, still with result code 1.
		case 1306: {
			progressDialog.dismiss();
			Intent data = new Intent();
			data.putExtra("shouldRefresh", shouldRefresh);
			setResult(1, data);
			finish();
		}
			break;

		case 1311:
			shouldRefresh = true;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back always returns result code 1 with the refresh flag.
		if (id == R.id.backIcon) {
			Intent data = new Intent();
			data.putExtra("shouldRefresh", shouldRefresh);
			setResult(1, data);
			finish();
		}
		// 完成
		else if (id == R.id.rightTv) {
			// Only checked and selectable members are collected, so in add mode the locked
			// existing members are left out.
			selectedIds.clear();
			for (int i = 0; i < members.size(); i++) {
				if (members.get(i).checked && members.get(i).selectable) {
					selectedIds.add(members.get(i).getId());
				}
			}

			// In add mode the finish button can be enabled by locked members alone, because
			// getCount counts them; with no new picks the screen just returns the refresh flag.
			if (isAddMode) {
				// 有选择
				if (selectedIds.size() > 0) {
					progressDialog.setMessage("正在添加人员，请稍后...");
					progressDialog.show();
					// Made unclickable while the send runs so a second tap cannot start another
					// task.
					finishButton.setClickable(false);
					// The String array becomes the params array in doInBackground, where "0" is
					// passed as the second argument of sendList.
					new AddMembersTask().execute(new String[] { "0" });
				}
				// 没选择
				else {
					Intent data = new Intent();
					data.putExtra("shouldRefresh", shouldRefresh);
					setResult(1, data);
					finish();
				}

			}
			// 创建会议
			else {
				// No emptiness check is made here; the finish button is only clickable once
				// getCount has seen a checked member.
				progressDialog.setMessage("正在创建会议，请稍后...");
				progressDialog.show();
				finishButton.setClickable(false);
				new CreateGroupTask().execute(new String[0]);
			}
		}
		// 添加
		else if (id == R.id.bt_add) {
			// Hides the keyboard and the search overlay, keeping whatever was checked while
			// searching.
			InputMethodUtils.hideSoftInput(searchEdit, this);
			addLayout.setVisibility(View.GONE);
		}
		// 取消
		else if (id == R.id.tv_cancel) {
			// Clearing the text fires the watcher, so searchMembers runs with an empty keyword and
			// resets the result views.
			searchEdit.setText("");
			noResultView.setVisibility(View.GONE);
			InputMethodUtils.hideSoftInput(searchEdit, this);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.backIcon) {
			InputMethodUtils.hideSoftInput(searchEdit, this);
			finish();
		}
	}

	/**
	 * Returns the uppercase first pinyin letter of the name's first character, "#" when that
	 * letter is not A–Z, and null when toPinyin gives null or an empty string; an empty name
	 * throws from substring.
	 */
	public static String getFirstLetter(String paramString) {
		String str1 = null;
		paramString = paramString.substring(0, 1);
		PinyinHelper localPinyinHelper = new PinyinHelper();
		String str2 = localPinyinHelper.toPinyin(paramString);
		if ((str2 != null) && (!"".equals(str2))) {
			str1 = str2.substring(0, 1).toUpperCase();
			if (str1.matches("[A-Z]")) {
				str1 = str1.toUpperCase();
			} else {
				str1 = "#";
			}
		}
		return str1;
	}

	/**
	 * Backs groupList with a search header at position 0 and each member at its index plus one.
	 */
	public final class MemberAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<GroupMember> members;

		public MemberAdapter(List<GroupMember> members) {
			inflater = LayoutInflater.from(SelectWebRtcMemberActivity.this);
			this.members = members;
		}

		/**
		 * Returns the member's section letter, or 0 when the lookup throws.
		 */
		private int getSectionChar(int paramInt) {
			char c = 0;
			try {
				String lt_s = SelectWebRtcMemberActivity.getFirstLetter(members.get(paramInt).getName());
				c = lt_s.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}

		@Override
		public final int getCount() {
			// With no list only the header row is counted.
			if (null == members) {
				return 1;
			}
			// Besides counting, each call walks the whole list, syncs the head strip through
			// updateSelectedHead and sets the finish button: 3 checked members give "完成(3)" in
			// white and clickable, none gives plain gray "完成" and unclickable.
			int selectedCount = 0;
			for (int i = 0; i < members.size(); i++) {
				headAdapter.updateSelectedHead(members.get(i));
				if (members.get(i).checked) {
					selectedCount++;
				}
			}
			SelectWebRtcMemberActivity.this.selectedCount = selectedCount;
			if (SelectWebRtcMemberActivity.this.selectedCount == 0) {
				finishButton.setTextColor(getResources().getColor(R.color.gp_gray));
				finishButton.setText("完成");
				finishButton.setClickable(false);
			} else {
				finishButton.setTextColor(getResources().getColor(R.color.gp_white));
				finishButton.setText("完成(" + String.valueOf(SelectWebRtcMemberActivity.this.selectedCount) + ")");
				finishButton.setClickable(true);
			}
			return members.size() + 1;
		}

		@Override
		public final Object getItem(int paramInt) {
			// Position 0 is the header and has no member.
			if (paramInt == 0) {
				return null;
			} else {
				return members.get(paramInt - 1);
			}
		}

		@Override
		public final long getItemId(int paramInt) {
			return paramInt;
		}

		@Override
		public final int getItemViewType(int paramInt) {
			if (paramInt == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * Returns the first members index whose uppercased letter equals section, or -1; members
		 * whose lookup throws are skipped.
		 */
		public final int getPositionForSection(int section) {
			int size = members.size();
			for (int j = 0; j < size; j++) {
				String lt_s = "";
				try {
					lt_s = getFirstLetter(members.get(j).getName());
					char firstChar = lt_s.toUpperCase().charAt(0);
					if (firstChar == section) {
						return j;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		@Override
		public final View getView(int paramInt, View convertView, ViewGroup parent) {
			int i = getItemViewType(paramInt);
			MemberViewHolder holder = null;
			// The header row is inflated anew on every call instead of reusing convertView.
			if (i == 0) {
				convertView = inflater.inflate(R.layout.gp_item_search, null);
				EditText groupName = (EditText) convertView.findViewById(R.id.gp_group_name_search);
				groupName.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View paramAnonymousView) {
						// Tapping the header's own search field only opens the overlay, then
						// focuses the activity's searchEdit and shows the keyboard.
						if (SelectWebRtcMemberActivity.this.addLayout.getVisibility() == View.GONE) {
							SelectWebRtcMemberActivity.this.addLayout.setVisibility(View.VISIBLE);
							SelectWebRtcMemberActivity.this.addButton.setVisibility(View.VISIBLE);
							SelectWebRtcMemberActivity.this.searchList.setVisibility(View.GONE);
							SelectWebRtcMemberActivity.this.searchEdit.requestFocus();
							InputMethodUtils.showSoftInput(SelectWebRtcMemberActivity.this.searchEdit,
									SelectWebRtcMemberActivity.this);
						}
					}
				});

			} else if (getItemViewType(paramInt) == 1) {
				// From here paramInt is a members index, not a list position.
				paramInt = paramInt - 1;
				if (convertView == null) {
					holder = new MemberViewHolder();
					convertView = inflater.inflate(R.layout.gp_item_gv_select_web_rtc_member, null);
					holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
					holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
					holder.comeView = (TextView) convertView.findViewById(R.id.tv_come);
					holder.headerView = (TextView) convertView.findViewById(R.id.header);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
					holder.comeView.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.VISIBLE);
					// The checkbox ignores taps so they reach onItemClick, which owns the checked
					// flag.
					holder.checkBox.setClickable(false);
					convertView.setTag(holder);
				} else {
					holder = (MemberViewHolder) convertView.getTag();
				}
				// Locked members get a separate checkbox drawable.
				if (members.get(paramInt).selectable) {
					holder.checkBox.setButtonDrawable(R.drawable.gp_checkbox);
				} else {
					holder.checkBox.setButtonDrawable(R.drawable.gp_checkbox_self);
				}
				int section = getSectionChar(paramInt);
				// The letter header shows only on the first member carrying that letter; later
				// members with the same letter hide it.
				if (paramInt == getPositionForSection(section)) {
					holder.headerView.setVisibility(View.VISIBLE);
					try {
						holder.headerView.setText(getFirstLetter(members.get(paramInt).getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					holder.headerView.setVisibility(View.GONE);
				}
				if (members.get(paramInt).checked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				ImageLoader.getInstance().displayImage(members.get(paramInt).getAvatar(), holder.avatarView,
						ImageOptions.avatarOptions);
				holder.nameView.setText(members.get(paramInt).getName());
			}
			return convertView;
		}

		public final void setData(List<GroupMember> groupMembers) {
			// Replaces the list reference and redraws, which also re-runs getCount and its side
			// effects.
			members = groupMembers;
			notifyDataSetChanged();
		}

		@Override
		public final int getViewTypeCount() {
			// One type for the header row and one for member rows, matching getItemViewType.
			return 2;
		}
	}

	private static final class MemberViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView comeView;
		TextView headerView;
		CheckBox checkBox;
	}

	/**
	 * Sends one packet that creates the call for groupId with the selected ids; it returns true
	 * only when a connection exists and sendPacket accepts the packet.
	 */
	final class CreateGroupTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			boolean success = false;
			if (NetService.connectionManager != null) {
				ServerRequests connection = NetService.connectionManager;
				String group = groupId;
				ArrayList<String> list = selectedIds;
				Packet packet = new Packet((byte) 0, (byte) -101, connection.manager.currentUser.getId(), "00001");
				// 组ID后接除自己以外的成员ID，以"|"分隔
				String content = group + "\t";
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).equals(connection.manager.currentUser.getId())) {
						content = content + list.get(i) + "|";
					}
				}
				// Drops the last character: group g1 with ids a, me and b, me being the current
				// user, builds g1, a tab, then "a|b|", and sends it ending in "a|b"; with no other
				// ids the tab is dropped and just g1 is sent.
				packet.setSubField(content.substring(0, content.length() - 1));
				if (connection.sendPacket(new PacketWrapper(packet))) {
					success = true;
				}
			}
			return success;
		}
	}

	/**
	 * Returns false without a connection, otherwise whatever sendList reports for roomId, the
	 * passed value and selectedIds.
	 */
	final class AddMembersTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			String[] params = (String[]) paramArrayOfObject;
			if (NetService.connectionManager == null) {
				return false;
			}
			return NetService.connectionManager.sendList(roomId, params[0], selectedIds);
		}
	}

	/**
	 * Horizontal strip of avatars for checked members; items changes only through
	 * updateSelectedHead and the head-list click handler.
	 */
	final class HeadAdapter extends BaseAdapter {
		private List<GroupMember> items = new ArrayList<GroupMember>();

		public HeadAdapter() {
		}

		@Override
		public final int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public final Object getItem(int paramInt) {
			return items.get(paramInt);
		}

		@Override
		public final long getItemId(int paramInt) {
			return paramInt;
		}

		@Override
		public final View getView(int paramInt, View convertView, ViewGroup parent) {
			HeadViewHolder holder;
			if (convertView == null) {
				holder = new HeadViewHolder();
				convertView = LayoutInflater.from(SelectWebRtcMemberActivity.this).inflate(R.layout.gp_item_hsimage,
						null);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_head);
				convertView.setTag(holder);
			} else {
				holder = (HeadViewHolder) convertView.getTag();
			}
			ImageLoader.getInstance().displayImage(((GroupMember) items.get(paramInt)).getAvatar(), holder.avatarView,
					ImageOptions.avatarOptions);
			return convertView;
		}

		/**
		 * Adds a checked member not yet shown and scrolls to the end; removes an unchecked one
		 * that is shown. contains and remove go through GroupMember.equals, so matching follows
		 * how that class defines equality.
		 */
		public final void updateSelectedHead(GroupMember member) {
			if (member.checked) {
				if (!items.contains(member)) {
					items.add(member);
					notifyDataSetChanged();
					// Posted so the scroll runs after the strip has taken in the new item.
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							headList.setSelection(items.size() - 1);
						}
					});
				}
			} else {
				if (items.contains(member)) {
					items.remove(member);
					notifyDataSetChanged();
				}
			}
		}
	}

	private static final class HeadViewHolder {
		ImageView avatarView;
	}

}
