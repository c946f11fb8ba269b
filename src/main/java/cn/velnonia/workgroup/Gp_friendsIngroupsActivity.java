/*
 * Lists people the current user could add. Friends and members of the user's groups are merged,
 * de-duplicated by id and stripped of the user's own entry. The list is then narrowed to those for
 * whom friendStore.getUserDetail returns null, and sorted with PinyinComparator. The shared
 * contacts list feeds three paths: ContactAdapter renders it behind a search header row, the side
 * bar jumps to the first entry of a touched letter, and searchContacts filters it into a second
 * list as the user types. onCreate must build contacts before onResume reads it to build the
 * side-bar letters, and getSortLetter supplies the letter used for headers, sections and the
 * index.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.MemberListAdapter;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.SideBar;
import cn.changxin.app.widget.PinyinHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Gp_friendsIngroupsActivity extends Activity implements
		OnClickListener, OnItemClickListener {
	// Model
	private ChatManager groupStore;
	private SqliteUserStore friendStore;
	private GroupMember currentUser;

	/**
	 * Built in onCreate and not reassigned afterwards. It is sorted, has one entry per id,
	 * excludes the current user, and every entry has a non-empty name, which getSortLetter relies
	 * on.
	 */
	List<GroupMember> contacts;
	/**
	 * Distinct upper-case first letters of contacts, in list order, rebuilt on every onResume and
	 * handed to the side bar.
	 */
	private ArrayList<Character> letter = new ArrayList<Character>();

	// UI
	private SideBar sideBar;
	ListView groupList;
	ContactAdapter contactAdapter;
	private TextView dialog;
	PinyinHelper helper;
	private EditText searchGroup;
	ListView lvSearched;
	MemberListAdapter searchedAdapter;
	private RelativeLayout llAdd;
	Button btAdd;
	private TextView tvCancel, titleName;
	private ImageView backIcon;
	TextView tvNoresult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gp_activity_gp_friends_ingroups);

		friendStore = SqliteUserStore.getInstance(this);
		groupStore = ChatManager.getInstance();
		currentUser = AppContext.CurrentUser;
		helper = PinyinHelper.getInstance();

		llAdd = ((RelativeLayout) findViewById(R.id.ll_Add));
		btAdd = ((Button) findViewById(R.id.bt_add));
		btAdd.setOnClickListener(this);
		tvNoresult = (TextView) findViewById(R.id.tv_noresult);
		tvCancel = ((TextView) findViewById(R.id.tv_cancel));
		tvCancel.setOnClickListener(this);
		lvSearched = ((ListView) findViewById(R.id.lv_searched));
		lvSearched.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (parent.getAdapter().getItem(position) != null) {
					GroupMember searchedMember = (GroupMember) parent
							.getAdapter().getItem(position);
					Intent intent = new Intent(Gp_friendsIngroupsActivity.this,
							RtxPersonCardsActivity.class);
					intent.putExtra("info", searchedMember);
					startActivity(intent);
				}
			}
		});
		searchedAdapter = new MemberListAdapter(this);
		searchedAdapter.showCheckbox = false;
		lvSearched.setAdapter(searchedAdapter);

		backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText("发现好友");

		sideBar = ((SideBar) findViewById(R.id.sidrbar));
		dialog = ((TextView) findViewById(R.id.dialog));
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// Blank letters are ignored; otherwise the first contact whose sort letter matches
				// the touched letter, both compared in upper case, is selected.
				if (s.trim().length() == 0) {
					return;
				}

				int firstWord = s.toUpperCase().charAt(0);
				for (int i = 0; i < contacts.size(); i++) {
					if (firstWord == getSortLetter(contacts.get(i).getName())
							.toUpperCase().charAt(0)) {
						// List position 0 is the search header row, so contact i sits at list
						// position i + 1. If no contact matches, the selection stays where it was.
						groupList.setSelection(i + 1);
						break;
					}
				}
			}
		});

		groupList = ((ListView) findViewById(R.id.lv_group));
		// 点击搜索
		searchGroup = ((EditText) findViewById(R.id.gp_group_name_search));
		searchGroup.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Every edit re-runs the search, including the clear done by the cancel button, so
				// the result list follows the current text.
				searchContacts(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		ViewGroup.LayoutParams layoutParams = searchGroup.getLayoutParams();
		// The search box and the cancel label split the screen width 0.8125 to 0.1875. On a 1080
		// px screen that is 877 px and 202 px after truncation.
		layoutParams.width = (int) ((double) screenWidth * 0.8125);
		searchGroup.setLayoutParams(layoutParams);
		ViewGroup.LayoutParams layoutParams2 = tvCancel.getLayoutParams();
		layoutParams2.width = (int) ((double) screenWidth * 0.1875);
		tvCancel.setLayoutParams(layoutParams2);

		List<GroupMember> memberList = new ArrayList<GroupMember>();
		List<GroupMember> friendList = friendStore
				.getUsersExceptSelf(currentUser.getId());
		List<GroupMember> groupMembers = groupStore.getGroupMembers(currentUser
				.getId());
		// Group members are appended to the friend list, so the same person can appear twice;
		// filterFriends removes the repeats.
		friendList.addAll(groupMembers);
		contacts = new ArrayList<GroupMember>();// 存储所有不重复的联系人和群成员
		// filterFriends walks a HashMap, so its output order is arbitrary until the sort below.
		contacts = filterFriends(friendList);

		try {
			// Sorting is skipped for zero or one entry. A comparator failure is only logged,
			// leaving the list unsorted.
			if (contacts.size() > 1) {
				Collections.sort(contacts, new PinyinComparator() {

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter holds this same list object, so rows reflect contacts exactly as built here.
		contactAdapter = new ContactAdapter(contacts);
		groupList.setAdapter(contactAdapter);
		groupList.setOnItemClickListener(this);

	}

	/** 按名字或拼音开头筛选联系人 **/
	private void searchContacts(String keyword) {
		List<GroupMember> searchMembers = new ArrayList<GroupMember>();
		// An empty query restores the idle state: the result list and the no-result label are
		// hidden, the add button is shown and the result adapter is emptied.
		if (TextUtils.isEmpty(keyword)) {
			tvNoresult.setVisibility(View.GONE);
			lvSearched.setVisibility(View.GONE);
			btAdd.setVisibility(View.VISIBLE);
			searchedAdapter.setMembers(null);
		} else {
			// A visible add button marks the first keystroke after the idle state. Only then are
			// the button and the result list swapped, so later keystrokes leave these views alone.
			if (btAdd.getVisibility() == View.VISIBLE) {
				btAdd.setVisibility(View.GONE);
				lvSearched.setVisibility(View.VISIBLE);
			}
			searchMembers.clear();
			for (GroupMember member : contacts) {
				String memberName = member.getName();
				// A member matches when the keyword occurs anywhere in the name or when the name's
				// pinyin starts with it. This lets Latin letters find names written in characters.
				if (memberName.indexOf(keyword) == -1
						&& !helper.getPinyin(memberName).startsWith(keyword)) {
					continue;
				}
				searchMembers.add(member);
			}
			try {
				Collections.sort(searchMembers, new PinyinComparator());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The no-result label shows only for a non-empty query that matched nothing.
			if (searchMembers.size() == 0) { // 查找好友为空时
				tvNoresult.setVisibility(View.VISIBLE);
			} else {
				tvNoresult.setVisibility(View.GONE);
			}
			searchedAdapter.setMembers(searchMembers);
		}
	}

	/** 过滤掉重复的用户 **/
	private List<GroupMember> filterFriends(List<GroupMember> friendList) {
		// Keyed by id, so the first entry for each id wins. Friends precede group members in the
		// input, so a friend's record is kept over a group member's copy.
		Map<String, GroupMember> maps = new HashMap<String, GroupMember>();
		for (GroupMember user : friendList) {
			// Nameless entries are dropped here, which keeps getSortLetter from calling substring
			// on an empty name later.
			if (user.getName().length() == 0) {
				continue;
			}
			String userID = user.getId();
			if (maps.containsKey(userID))
				continue;
			// 含有自己的时候，直接跳过。
			if (userID.equals(currentUser.getId()))
				continue;
			maps.put(userID, user);
		}

		List<GroupMember> filterList = new ArrayList<GroupMember>();
		Set<String> userIDList = maps.keySet();
		Iterator<String> iterator = userIDList.iterator();
		while (iterator.hasNext()) {
			String userID = iterator.next();
			// Keeps only members for whom the user store returns no detail record under the
			// current user. This makes one lookup per distinct id.
			if (friendStore.getUserDetail(currentUser.getId(),
					maps.get(userID).getId()) == null) {
				filterList.add(maps.get(userID));
			}
		}
		return filterList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_add:
			// The add button and cancel both hide the keyboard and the overlay. Cancel first
			// clears the text, which through the text watcher runs searchContacts with an empty
			// query and resets the result views.
			InputMethodUtils.hideSoftInput(searchGroup, this);

			llAdd.setVisibility(View.GONE);
			break;
		case R.id.tv_cancel:
			searchGroup.setText("");
			InputMethodUtils.hideSoftInput(searchGroup, this);

			llAdd.setVisibility(View.GONE);
			break;
		case R.id.backIcon:
			InputMethodUtils.hideSoftInput(searchGroup, this);

			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long arg3) {
		// Position 0 is the search header, whose item is null, so only contact rows open
		// RtxPersonCardsActivity. The chosen GroupMember is passed under the "info" extra.
		if (adapterView.getAdapter().getItem(index) != null) {
			// 跳转至发现好友详细页面
			Intent intent = new Intent(Gp_friendsIngroupsActivity.this,
					RtxPersonCardsActivity.class);
			intent.putExtra("info", (GroupMember) adapterView.getAdapter()
					.getItem(index));
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		// Letters are rebuilt from scratch on each resume. A failure on one contact only skips
		// that contact's letter.
		letter.clear();
		for (int i = 0; i < contacts.size(); i++) {
			try {
				char c = getSortLetter(contacts.get(i).getName())
						.toUpperCase().charAt(0);
				if (!letter.contains(c))
					letter.add(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sideBar.setB(letter);
		sideBar.invalidate();
		// 设置右边索引
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
		ViewGroup.LayoutParams layoutParams = sideBar.getLayoutParams();
		// The side bar gets 80 percent of the screen height, scaled by the letter count over 24.
		// With a 1920 px screen and 12 letters that is 1920 × 0.8 × 0.5 = 768 px.
		layoutParams.height = (int) ((double) screenHeight * 0.8 * (((double) letter
				.size() * 1.0) / 24.0));
		sideBar.setLayoutParams(layoutParams);
		super.onResume();
	}

	/** Adapter **/
	public final class ContactAdapter extends BaseAdapter implements
			SectionIndexer {
		LayoutInflater inflater;
		/**
		 * The same list object as the activity's contacts; a null list counts as empty.
		 */
		private List<GroupMember> contacts = null;

		public ContactAdapter(List<GroupMember> contacts) {
			this.inflater = LayoutInflater.from(Gp_friendsIngroupsActivity.this);
			this.contacts = contacts;
		}

		@Override
		public final int getCount() {
			// One extra row for the search header at position 0, so each contact's index is its
			// position minus one.
			return contacts == null ? 0 : (contacts.size() + 1);
		}

		@Override
		public final Object getItem(int position) {
			return position == 0 ? null : contacts.get(position - 1);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final int getViewTypeCount() {
			// Type 0 is the header and type 1 a contact row, so the two layouts are never recycled
			// into each other.
			return 2;
		}

		@Override
		public final int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public final View getView(int position, View view, ViewGroup viewGroup) {
			switch (getItemViewType(position)) {
			case 0:
				// The header is inflated anew on every call and ignores the recycled view. Tapping
				// its search box acts only while the overlay is hidden: it opens the overlay,
				// shows the add button, hides old results and moves focus and the keyboard to the
				// real search field.
				view = inflater.inflate(R.layout.gp_item_search, null);
				((EditText) view
						.findViewById(R.id.gp_group_name_search))
						.setOnClickListener(new OnClickListener() {
							@Override
							public final void onClick(View view) {
								if (llAdd.getVisibility() == View.GONE) {
									llAdd.setVisibility(View.VISIBLE);
									btAdd.setVisibility(View.VISIBLE);
									lvSearched.setVisibility(View.GONE);
									searchGroup.requestFocus();
									InputMethodUtils.showSoftInput(searchGroup,
											Gp_friendsIngroupsActivity.this);
								}
							}
						});
				break;
			case 1:
				// The adapter position includes the header row, so the contact index is one less.
				final int index = position - 1;
				ContactViewHolder viewHolder;
				if (view == null) {
					viewHolder = new ContactViewHolder();
					view = inflater
							.inflate(
									R.layout.gp_item_contactlist_listview_checkbox,
									null);
					viewHolder.avatar = (ImageView) view
							.findViewById(R.id.iv_avatar);
					viewHolder.nameText = (TextView) view
							.findViewById(R.id.tv_name);
					viewHolder.comeText = (TextView) view
							.findViewById(R.id.tv_come);
					viewHolder.headerText = (TextView) view
							.findViewById(R.id.header);
					viewHolder.checkBox = ((CheckBox) view
							.findViewById(R.id.checkbox));
					// The checkbox stays hidden and unclickable, yet its checked state still
					// follows the member's checked flag below.
					viewHolder.checkBox.setClickable(false);
					viewHolder.checkBox.setVisibility(View.GONE);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ContactViewHolder) view.getTag();
				}

				// 判断分组位置
				int section = getSectionForPosition(index);
				if (index == getPositionForSection(section)) {
					viewHolder.headerText.setVisibility(View.VISIBLE);
					try {
						viewHolder.headerText.setText(getSortLetter(contacts
								.get(index).getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					viewHolder.headerText.setVisibility(View.GONE);
				}

				if (contacts.get(index).checked == true) {
					viewHolder.checkBox.setChecked(true);
				} else {
					viewHolder.checkBox.setChecked(false);

				}
				ImageLoader.getInstance().displayImage(
						contacts.get(index).getHeadId(), viewHolder.avatar,ImageOptions.avatarOptions);

				viewHolder.nameText.setText(contacts.get(index).getName());
				// Looks up the name of the group this contact came from, for the current user;
				// when there is none the label is emptied so a recycled row keeps no stale text.
				final String GroupId = groupStore.getSourceGroupName(
						currentUser.getId(), contacts.get(index).getId());
				if (GroupId != null) {
					viewHolder.comeText.setText("来自于:" + GroupId);
				} else {
					viewHolder.comeText.setText("");
				}

				break;
			}
			return view;
		}

		@Override
		public Object[] getSections() {
			// Returning null means sections are used only through the two position lookups below.
			return null;
		}

		@Override
		public int getSectionForPosition(int position) {
			try {
				// The section is the char code of the sort letter, so 'B' gives 66. getSortLetter
				// already returns upper case or '#', and any failure maps to section 0.
				return getSortLetter(contacts.get(position).getName())
						.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public final int getPositionForSection(int section) {
			// A linear scan for the first contact whose upper-cased sort letter equals the section
			// code; -1 means no contact carries it. It runs once per bound row, so binding cost
			// grows with list length.
			for (int i = 0; i < contacts.size(); i++) {
				try {
					String sortStr = getSortLetter(contacts.get(i).getName())
							.toUpperCase();
					if (sortStr.charAt(0) == section) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return -1;
		}

	}

	/**
	 * Stored as the row's tag so that recycled rows skip the findViewById lookups.
	 */
	private static final class ContactViewHolder {
		ImageView avatar;
		TextView nameText, headerText, comeText;
		CheckBox checkBox;
	}

	@SuppressLint("DefaultLocale")
	public static String getSortLetter(String str) {
		String letter = null;
		// Only the name's first character is converted. The first letter of its pinyin,
		// upper-cased, is returned if it is A to Z, and anything else becomes '#'. An empty or
		// null pinyin yields null, and an empty name throws on substring.
		String sort = new PinyinHelper().getPinyin(str.substring(0, 1));
		if (sort != null && !"".equals(sort)) {
			letter = sort.substring(0, 1).toUpperCase();
			if (letter.matches("[A-Z]")) {
				letter = letter.toUpperCase();
			} else {
				letter = "#";
			}
		}
		return letter;
	}

}
