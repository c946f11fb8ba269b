/*
 * Shows every member of one group in a pinyin-sorted list with letter headers and a side letter
 * bar, plus a search overlay that filters the loaded members locally or sends a search request to
 * the server. onCreate wires the views and both adapters, reads the GroupInfo extra and starts
 * with an empty member list. onResume then reloads members for the group and current user, sorts
 * them, rebuilds the side bar letters and resizes the bar. Typing fills the search adapter from
 * the in-memory list, and the search/cancel button either starts SearchMembersTask or clears and
 * hides the overlay. Server replies reach handleMessage2, which fills the search adapter and
 * dismisses the loading dialog, and tapping a member row opens that member's card.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bank.database.SessionDatabase;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.ServerRequests;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.custom.adapter.MemberListAdapter;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the click listener for the back icon, the add button and the cancel/search button, and
 * as the item listener for both the main list and the search result list.
 */
public class Gp_memberlistActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Replaced rather than mutated in onResume; the adapter also reads this field directly when
	 * drawing roles, so memberAdapter.members must be pointed at the same list whenever this
	 * reference changes.
	 */
	List<GroupMember> members;
	private GroupInfo groupInfo;

	private TimeoutProgressDialog loadingDialog;

	private TextView titleView;
	TextView noResultView;
	private ImageView backIcon;
	private SqliteUserStore contactManager;
	private ChatManager memberStore;
	private SessionDatabase imManager;

	PinyinHelper pinyinHelper;

	PinyinComparator memberComparator;
	private SideBar sideBar;
	private TextView letterHint;
	TextView cancelButton;
	ListView groupListView;
	ListView searchResultView;
	MemberAdapter memberAdapter;

	private GroupMember currentUser;

	private EditText searchEditText;

	MemberListAdapter searchAdapter;
	/**
	 * Distinct first letters in the order they first appear in the sorted members; cleared and
	 * rebuilt in each onResume, then handed to the side bar.
	 */
	private ArrayList<Character> sectionLetters = new ArrayList<Character>();

	// 是否正在搜索
	boolean searching = false;
	private RelativeLayout searchLayout;
	Button addButton;

	/**
	 * 获取首字母
	 */
	public static String getFirstLetter(String text) {
		// Only the first character is converted: a pinyin whose first letter upper-cases into A–Z
		// gives that letter, any other first character gives "#", and a null or empty pinyin gives
		// null, which callers hit as an exception inside their try blocks.
		PinyinHelper pinyin = new PinyinHelper();

		// An empty name throws StringIndexOutOfBoundsException here, which every caller catches.
		text = text.substring(0, 1);
		String letter = pinyin.getPinyin(text);
		if (letter == null || "".equals(letter)) {
			return null;
		} else {
			String first = letter.substring(0, 1).toUpperCase();
			// Example: pinyin "zhang" gives "Z", while a pinyin starting with a digit gives "#".
			if (first.matches("[A-Z]")) {
				return first.toUpperCase();
			} else {
				return "#";
			}
		}
	}

	@Override
	public final void handleMessage2(Message message) {
		// Each case reads a different payload: 567 reads groupId and infos from the data bundle,
		// while 2017 reads a group id from obj.
		switch (message.what) {
		// 群成员搜索结果
		case 567: {
			// Replies for a different group show a failure toast and leave the loading dialog
			// open.
			if (message.getData().get("groupId").equals(groupInfo.getGroupId())) {
				List<GroupMember> infos = (List<GroupMember>) message.getData()
						.get("infos");

				if (infos != null) {
					ArrayList<GroupMember> searchMembers = new ArrayList<GroupMember>();
					for (int i = 0; i < infos.size(); i++) {
						GroupMember member = infos.get(i);
						searchMembers.add(infos.get(i));
					}
					searchAdapter.setMembers(searchMembers);

				}
				// Dismissed even when infos is null, so an empty reply still ends the loading
				// state.
				loadingDialog.dismiss();
			} else {
				showShortToast("搜索失败");
			}
			break;
		}
		// 群成员搜索失败
		case 568: {
			loadingDialog.dismiss();
			showShortToast("搜索失败");
			break;
		}
		// 与当前群匹配时结束页面
		case 2017: {
			String groupid = message.obj.toString();

			// Compared with sessionName, not getGroupId(). Result code 1 tells the caller this
			// group's page closed.
			if (groupid.equals(groupInfo.sessionName)) {
				this.setResult(1);
				this.finish();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			InputMethodUtils.hideSoftInput(searchEditText, this);
			finish();
			break;
		case R.id.bt_add:
			InputMethodUtils.hideSoftInput(searchEditText, this);
			searchLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_cancel:
			// One button plays two roles: while the box has text, searching is true and it sends
			// the group id and keyword to the server; while the box is empty, it closes the
			// overlay.
			if (searching) {
				try {
					new SearchMembersTask().execute(new String[] {
							groupInfo.getGroupId(), searchEditText.getText().toString() });
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Clearing the text fires the watcher, which resets searching to false and brings
				// the add button back before the overlay is hidden.
				searchEditText.setText("");
				noResultView.setVisibility(View.GONE);
				// 搜索框隐藏时隐藏键盘
				InputMethodUtils.hideSoftInput(searchEditText, this);
				searchLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gp_creategroup);

		searchLayout = (RelativeLayout) findViewById(R.id.ll_Add);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);

		searchResultView = (ListView) findViewById(R.id.lv_searched);
		searchResultView.setOnItemClickListener(this);
		// Search results show roles but no checkboxes; their list shares this activity's item
		// listener, so tapping a result also opens the member card.
		searchAdapter = new MemberListAdapter(this);
		searchAdapter.showCheckbox = false;
		searchAdapter.showRole = true;

		searchResultView.setAdapter(searchAdapter);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		noResultView = (TextView) findViewById(R.id.tv_noresult);

		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("全部群成员");
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterHint = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterHint);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (memberAdapter != null) {
					// getPositionForSection returns a member index, not a list row; adding 1 skips
					// the search header at row 0, so if the first "L" member is members[3], the
					// list scrolls to row 4.
					int position = memberAdapter.getPositionForSection(s
							.charAt(0));
					// -1 means no member has that letter, so the list does not move.
					if (position != -1) {
						groupListView.setSelection(position + 1);
					}
				}

			}
		});

		groupListView = (ListView) findViewById(R.id.lv_group);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		groupListView.setLayoutParams(lp);
		searchResultView = (ListView) findViewById(R.id.lv_searched);
		// 搜索
		searchEditText = (EditText) findViewById(R.id.gp_group_name_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 根据输入框输入值的改变来过滤搜索
				String filterStr = s.toString();
				List<GroupMember> filterDateList = new ArrayList<GroupMember>();
				// An empty box hides the results and clears the search adapter.
				if (TextUtils.isEmpty(filterStr)) {
					noResultView.setVisibility(View.GONE);
					searchResultView.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
					searchAdapter.setMembers(null);
				} else {
					// The switch from the add button to the result list happens only while the add
					// button is still showing.
					if (addButton.getVisibility() == View.VISIBLE) {
						addButton.setVisibility(View.GONE);
						searchResultView.setVisibility(View.VISIBLE);
					}
					filterDateList.clear();
					// A member matches when the typed text appears anywhere in its name or starts
					// the name's pinyin, so pinyin matching works only on prefixes.
					for (GroupMember member : members) {
						String name = member.getName();
						if (name.indexOf(filterStr) != -1
								|| pinyinHelper.getPinyin(name).startsWith(
										filterStr)) {

							filterDateList.add(member);
						}
					}
					try {
						// If sorting fails, the trace is printed and the matches are shown
						// unsorted.
						Collections.sort(filterDateList, memberComparator);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList<GroupMember> _filterDateList = new ArrayList<GroupMember>();
					for (int i = 0; i < filterDateList.size(); i++) {
						_filterDateList.add(filterDateList.get(i));
					}
					// The no-result text appears only while there is text and nothing matches.
					if (_filterDateList.size() == 0) {
						noResultView.setVisibility(View.VISIBLE);
					} else {
						noResultView.setVisibility(View.GONE);
					}
					searchAdapter.setMembers(_filterDateList);
				}

				// searching follows whether the box has text, and the button label follows it:
				// "搜索" sends a server search, "取消" closes the overlay.
				if (s.length() == 0) {
					searching = false;
					cancelButton.setText("取消");
					searchResultView.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
				} else if (s.length() > 0) {
					searching = true;
					cancelButton.setText("搜索");
					if (addButton.getVisibility() == View.VISIBLE) {
						addButton.setVisibility(View.GONE);
						searchResultView.setVisibility(View.VISIBLE);
					}
				}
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
		// 屏幕宽度（像素）
		int width = dm.widthPixels;
		// 屏幕高度（像素）
		int height = dm.heightPixels;
		ViewGroup.LayoutParams editLp = searchEditText.getLayoutParams();
		// Splits the screen width between the field and the button: on a 1080-pixel-wide screen
		// the button gets 202 pixels and the field 877.
		editLp.width = (int) (width * (1 - 0.1875));
		searchEditText.setLayoutParams(editLp);
		ViewGroup.LayoutParams cancelLp = cancelButton.getLayoutParams();
		cancelLp.width = (int) (width * 0.1875);
		cancelButton.setLayoutParams(cancelLp);

		backIcon.setOnClickListener(this);
		loadingDialog = new TimeoutProgressDialog(this);

		pinyinHelper = PinyinHelper.getInstance();
		memberComparator = new PinyinComparator();

		imManager = SessionDatabase.getInstance(this);
		memberStore = ChatManager.getInstance();
		contactManager = SqliteUserStore.getInstance(appContext);

		// The page needs a Serializable GroupInfo extra under "GroupInfo"; onResume, the search,
		// the 567 check and the invite extras all dereference it.
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");

		currentUser = bank.app.AppContext.CurrentUser;
		// Starts empty because onResume, which always follows onCreate, loads the real members;
		// the adapter constructor needs a non-null list.
		members = new ArrayList<GroupMember>();

		memberAdapter = new MemberAdapter(members);

		groupListView.setAdapter(memberAdapter);
		groupListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In the main list, row 0 is the search header, whose item is null, so tapping it opens
		// nothing.
		if ((null != parent.getAdapter().getItem(position))) {
			GroupMember item = (GroupMember) parent.getAdapter()
					.getItem(position);

			Intent intent = new Intent(this, RtxPersonCardsActivity.class);
			intent.putExtra("info", item);
			intent.putExtra("isFromGroup", true);
			// status "2" means the member has not yet agreed to join; the card is opened with
			// extras for sending the invitation again.
			if ("2".equals(item.status)) {
				intent.putExtra("invitegroup", groupInfo.getGroupId());
				intent.putExtra("inviteagain", true);
			} else if ("1".equals(item.status)) {

			}
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to the page, so members are reloaded each time; the letters are
		// cleared first so earlier letters are not kept.
		sectionLetters.clear();
		members = memberStore.getGroupMembers(
				groupInfo.getGroupId(), currentUser.getId());
		try {
			Collections.sort(members, memberComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Needed because members now points at a new list the adapter has not seen.
		memberAdapter.members = members;

		memberAdapter.notifyDataSetChanged();

		for (int i = 0; i < members.size(); i++) {
			try {
				// A member whose first letter cannot be found throws here, is printed and is left
				// out of the side bar.
				String fieldName = getFirstLetter(members.get(i).getName())
						.toUpperCase();
				char fieldChar = fieldName.charAt(0);
				if (!sectionLetters.contains(fieldChar)) {
					sectionLetters.add(Character.valueOf(fieldChar));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		sideBar.setLetters(sectionLetters);
		sideBar.invalidate();
		// 设置sidebar的高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 屏幕高度（像素）
		int height = dm.heightPixels;
		ViewGroup.LayoutParams layoutParams = sideBar.getLayoutParams();
		// The bar height scales with the letter count against 24 and 80% of the screen height: 12
		// letters on a 1920-pixel screen give 1920 × 0.8 × 12 / 24 = 768 pixels.
		layoutParams.height = (int) (height * 0.8 * (sectionLetters.size() * 1.0 / 24));
		sideBar.setLayoutParams(layoutParams);

		super.onResume();
	}

	/**
	 * 搜索群成员任务
	 */
	final class SearchMembersTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Only sends the request: true means sendPacket accepted the packet, and no reply is
			// read here; with no connection manager it returns false at once.
			boolean result = true;
			if (NetService.connectionManager != null) {
				ServerRequests client = NetService.connectionManager;
				String groupId = params[0];
				String keyword = params[1];
				Packet packet = new Packet((byte) 0, (byte) 47,
						client.manager.currentUser.getId(), "00001");
				// Tab-separated fields in this order: the command word, the group id, then the
				// keyword.
				packet.setSubField("SEARCHMEMBER\t" + groupId + "\t" + keyword);
				if (!client.sendPacket(new PacketWrapper(packet))) {
					result = false;
				}
			} else {
				result = false;
			}
			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The loading dialog is shown only after a successful send, and the 567 or 568 message
			// dismisses it.
			if (result) {
				loadingDialog.setTitle("正在搜索");
				loadingDialog.show();
			} else {
				showShortToast("搜索失败");
			}
		}

	}

	/**
	 * Adds one extra row to the sorted members: row 0 is a search header and member i sits at row
	 * i + 1. A section is the first-letter character itself, and both indexer methods work on
	 * member indexes, not rows.
	 */
	public final class MemberAdapter extends BaseAdapter implements
			SectionIndexer {
		List<GroupMember> members = null;

		LayoutInflater inflater = LayoutInflater.from(Gp_memberlistActivity.this);

		public MemberAdapter(List<GroupMember> members) {
			this.members = members;
			cachedCount = this.members.size();
		}

		@Override
		public int getCount() {
			if (members == null) {
				return 0;
			}
			// The +1 is for the header row; a null list gives no rows at all, not even the header.
			return members.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : members.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep the header from being recycled as a member row and the reverse.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * 显示时布局
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) { // 搜索栏
				// The header is inflated again on every call; its field only opens the overlay,
				// whose searchEditText does the real searching.
				convertView = inflater.inflate(R.layout.gp_item_search, null);
				EditText edit_text = (EditText) convertView
						.findViewById(R.id.gp_group_name_search);

				edit_text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the overlay only when it is hidden, shows the add button rather
						// than the empty results, and focuses the real search field with the
						// keyboard.
						if (searchLayout.getVisibility() == View.GONE) {
							searchLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							searchResultView.setVisibility(View.GONE);
							// 搜索框显示时获取焦点并显示键盘
							searchEditText.requestFocus();
							InputMethodUtils.showSoftInput(searchEditText,
									Gp_memberlistActivity.this);
						}
					}
				});
			} else {
				final int index = position - 1;
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(Gp_memberlistActivity.this).inflate(
							R.layout.gp_item_contactlist_listview_checkbox,
							null);
					holder.avatarView = (ImageView) convertView
							.findViewById(R.id.iv_avatar);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.roleView = (TextView) convertView
							.findViewById(R.id.tv_come);
					holder.headerView = (TextView) convertView
							.findViewById(R.id.header);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkbox);
					holder.checkBox.setClickable(false);
					holder.checkBox.setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// 当前index是否是首字母
				if (index == getPositionForSection(getSectionForPosition(index))) {
					holder.headerView.setVisibility(View.VISIBLE);
					try {
						holder.headerView.setText(getFirstLetter(members
								.get(index).getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					holder.headerView.setVisibility(View.GONE);
				}
				String url = members.get(index).getAvatarUrl();
				ImageLoader.getInstance().displayImage(url, holder.avatarView,
						ImageOptions.avatarOptions, null);
				holder.nameView.setText(members.get(index).getName());
				// "1" shows as administrator, "2" as owner, and "0" or any other value as member;
				// role must not be null.
				if (!members.get(index).role.equals("0")) {

					if (members.get(index).role.equals("1"))
						holder.roleView.setText("管理员");
					else if (members.get(index).role.equals("2"))
						holder.roleView.setText("群主");
					else
						holder.roleView.setText("成员");

				} else {
					holder.roleView.setText("成员");
				}
				// A status of "2" overrides the role text, and this reads the activity's list,
				// which must be the same list the adapter holds.
				if (Gp_memberlistActivity.this.members.get(index).status.equals("2")) {
					holder.roleView.setText("未同意加入");
				}
			}
			return convertView;

		}

		private int cachedCount;

		@Override
		public int getPositionForSection(int section) {

			// Compares the section as a char code with each upper-cased first letter, so section
			// 'Z' matches the first member whose letter is "Z"; members whose letter cannot be
			// found are skipped.
			int size = members.size();
			for (int i = 0; i < size; i++) {
				try {
					String first = getFirstLetter(members.get(i).getName())
							.toUpperCase();
					if (first.charAt(0) == section) {
						return i;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Stays '\0' when the letter cannot be found; no member's letter equals it, so
			// getPositionForSection returns -1 and that row gets no header.
			char firstLetter = '\0';
			try {
				firstLetter = getFirstLetter(members.get(position).getName())
						.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return firstLetter;

		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Holds a member row's subviews in the row's tag, so recycled rows skip findViewById.
	 */
	private static final class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView roleView;
		TextView headerView;
		CheckBox checkBox;
	}

}
