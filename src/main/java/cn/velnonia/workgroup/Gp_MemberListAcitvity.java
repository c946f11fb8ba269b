/*
 * Lists the members of one group so the user can pick one. The list comes from ChatManager, keyed
 * by the group in the "GroupInfo" extra and by AppContext.CurrentUser. The main list's first row
 * is a search box, and member rows sit under pinyin-initial headers. onResume sorts the shared
 * members list with PinyinComparator, rebuilds the SideBar letters and resizes the bar; touching a
 * letter scrolls the list through getPositionForSection. Typing runs filterData, which fills a
 * second list through MemberListAdapter. An item click on either list returns the member's id and
 * name with result code 8 and finishes.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import bank.app.AppContext;
import bank.custom.adapter.MemberListAdapter;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Gp_MemberListAcitvity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Holds a member row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static final class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView come;
		TextView header;
		CheckBox checkBox;
	}

	/**
	 * Rows are offset by one leading search row: position 0 is the search box and position n shows
	 * items[n-1]. The SectionIndexer methods work on item indexes without that offset, so callers
	 * add 1, as the SideBar listener does.
	 */
	public final class MemberAdapter extends BaseAdapter implements
			SectionIndexer {
		List<GroupMember> items = null;
		LayoutInflater inflater = LayoutInflater
				.from(Gp_MemberListAcitvity.this);
		/**
		 * Set only in the constructor; getCount reads items.size() instead, so reassigning items
		 * in onResume does not touch it.
		 */
		private int itemCount;

		public MemberAdapter(List<GroupMember> items) {
			super();
			this.items = items;
			this.itemCount = items.size();
		}

		@Override
		public int getCount() {
			// Null items give no rows at all, not even the search row; otherwise there is one
			// extra row, so 5 members give 6 rows.
			return this.items == null ? 0 : this.items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The search row has no item, and onItemClick relies on this null to ignore taps on
			// it.
			return position == 0 ? null : this.items.get(position - 1);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The two types keep search rows and member rows in separate recycle pools, so a
		 * convertView reaching the member branch carries a ViewHolder tag.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * Scans the sorted items and returns the index of the first member whose initial equals
		 * the section character, or -1 if none matches. For example, section 'B' over [An, Bo, Bi]
		 * returns 1. Exceptions from getFirstLetter, such as an empty name, are printed and the
		 * scan goes on.
		 */
		@Override
		public int getPositionForSection(int section) {

			for (int i = 0; i < this.items.size(); i++) {
				try {
					if (Gp_MemberListAcitvity
							.getFirstLetter(items.get(i).getUserName()).toUpperCase()
							.charAt(0) == section) {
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
			// Stays 0 if the lookup throws. getFirstLetter already returns an uppercase letter or
			// '#', so this agrees with the uppercased comparison in getPositionForSection.
			char firstChar = 0;
			try {
				firstChar = getFirstLetter(items.get(position).getUserName())
						.charAt(0);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return firstChar;
		}

		@Override
		public Object[] getSections() {
			// No section array is given; the SideBar gets its letters from onResume instead.
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				// The search row is inflated fresh on every call, ignoring convertView. Its click
				// opens the addLayout overlay only while the overlay is hidden, then moves focus
				// and the keyboard to the real searchEdit.
				convertView = inflater.inflate(R.layout.gp_item_search, null);
				EditText gp_group_name_search = (EditText) convertView
						.findViewById(R.id.gp_group_name_search);
				gp_group_name_search.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (addLayout.getVisibility() == View.GONE) {
							addLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							searchListView.setVisibility(View.GONE);
							searchEdit.requestFocus();
							InputMethodUtils.showSoftInput(searchEdit, Gp_MemberListAcitvity.this);
						}
					}
				});
			}
			if (getItemViewType(position) == 1) {
				// Index into items, after removing the search row's offset.
				final int p = position - 1;
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(Gp_MemberListAcitvity.this)
							.inflate(R.layout.gp_item_contactlist_listview_checkbox, null);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.iv_avatar);
					holder.name = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.come = (TextView) convertView
							.findViewById(R.id.tv_come);
					holder.header = (TextView) convertView
							.findViewById(R.id.header);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkbox);
					holder.checkBox.setClickable(false);
					holder.checkBox.setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The header shows only on the first member of a section. Over sorted [An, Bo,
				// Bi], p=2 has section 'B', whose first index is 1, so its header is hidden.
				int section = getSectionForPosition(p);
				if (p == getPositionForSection(section)) {
					holder.header.setVisibility(View.VISIBLE);
					try {
						holder.header.setText(getFirstLetter(items.get(p).getUserName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					holder.header.setVisibility(View.GONE);
				}
				// ImageLoader fills the recycled ImageView asynchronously, using avatarOptions.
				String url = (items.get(p)).getAvatarUrl();
				ImageLoader.getInstance().displayImage(url,	holder.avatar,ImageOptions.avatarOptions,null);
				holder.name.setText((items.get(p)).getUserName());
				// Roles "0", "1" and "2" each get their own label text.
				if (items.get(p).role.equals("0")) {
					holder.come.setText("成员");
				} else if (items.get(p).role.equals("1")) {
					holder.come.setText("管理员");
				}else if (items.get(p).role.equals("2")) {
					holder.come.setText("群主");
				}
				// status "2" overrides the role label.
				if (members.get(p).status.equals("2")) {
					holder.come.setText("未同意加入");
				}
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values that getItemViewType returns.
			return 2;
		}
	}

	/**
	 * Turns the first character of the name into pinyin and returns its first letter uppercased.
	 * It returns "#" when that letter is not A–Z, and null when the pinyin is null or empty. If
	 * toPinyin gives "li" the result is "L"; if it gives "1" the result is "#". An empty name
	 * throws from substring, and every caller catches this.
	 */
	public static String getFirstLetter(String pinyin) {
		PinyinHelper pinyinHelper2 = new PinyinHelper();
		String originalName = pinyinHelper2.toPinyin(pinyin
				.substring(0, 1));
		String firstLetter = null;
		if (originalName != null && !"".equals(originalName)) {
			firstLetter = originalName.substring(0, 1).toUpperCase();
			if (firstLetter.matches("[A-Z]")) {
				firstLetter = firstLetter.toUpperCase();
			} else {
				firstLetter = "#";
			}
		}
		return firstLetter;
	}

	ListView groupListView;
	ListView searchListView;
	MemberAdapter adapter;

	MemberListAdapter searchAdapter;
	private SqliteUserStore dataManager;
	private ChatManager groupManager;
	PinyinHelper pinyinHelper;
	private SideBar sideBar;
	private GroupInfo group;
	/**
	 * One list shared by the whole screen. onCreate loads it, onResume sorts it in place and hands
	 * it to the adapter, and filterData reads it.
	 */
	List<GroupMember> members;
	/**
	 * Distinct initials in sorted order, rebuilt on every onResume and passed to the SideBar.
	 */
	private ArrayList<Character> sectionLetters = new ArrayList<Character>();
	private TextView dialogView;
	private EditText searchEdit;
	Button addButton;
	private RelativeLayout addLayout;
	private TextView cancelView;
	private GroupMember currentUser;
	boolean searchShown = false;
	PinyinComparator comparator;
	TextView noResultView;
	private ImageView backIcon;
	private SqliteUserStore userManager;
	private TextView titleView;

	// Filters members by name or pinyin prefix and shows the result in the search list
	private void filterData(String filterStr) {
		// Empty text hides the results and the no-result view, brings back addButton and clears
		// the search adapter. Otherwise a member matches if its name contains the text anywhere or
		// its full pinyin starts with it; both checks are case-sensitive.
		List<GroupMember> filterList = new ArrayList<GroupMember>();
		if (TextUtils.isEmpty(filterStr)) {
			noResultView.setVisibility(View.GONE);
			searchListView.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			searchAdapter.setMembers(null);
		} else {
			// The list takes the button's place only while the button is still visible, which is
			// on the first non-empty text.
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			}
			filterList.clear();
			for (GroupMember member : members) {
				String name = member.getUserName();
				if (name.indexOf(filterStr) != -1
						|| pinyinHelper.toPinyin(name).startsWith(filterStr)) {
					filterList.add(member);
				}
			}
			// If sorting fails the error is printed and the unsorted matches are shown.
			try {
				Collections.sort(filterList, comparator);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ArrayList<GroupMember> result = new ArrayList<GroupMember>();
			for (int i = 0; i < filterList.size(); i++) {
				result.add(filterList.get(i));
			}
			if (result.size() == 0) {
				noResultView.setVisibility(View.VISIBLE);
			} else {
				noResultView.setVisibility(View.GONE);
			}
			searchAdapter.setMembers(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_add:
				InputMethodUtils.hideSoftInput(searchEdit, this);
				addLayout.setVisibility(View.GONE);
				break;
			case R.id.tv_cancel:
				searchEdit.setText("");
				noResultView.setVisibility(View.GONE);
				InputMethodUtils.hideSoftInput(searchEdit, this);
				addLayout.setVisibility(View.GONE);
				break;
			case R.id.backIcon:
				InputMethodUtils.hideSoftInput(searchEdit, this);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);
		addLayout = (RelativeLayout) findViewById(R.id.ll_Add);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);

		cancelView = (TextView) findViewById(R.id.tv_cancel);
		cancelView.setOnClickListener(this);
		searchListView = (ListView) findViewById(R.id.lv_searched);
		searchListView.setOnItemClickListener(this);
		searchAdapter = new MemberListAdapter(this);
		// The search results show each member's role and no checkbox.
		searchAdapter.showCheckbox = false;
		searchAdapter.showRole = true;
		searchListView.setAdapter(searchAdapter);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		noResultView = (TextView) findViewById(R.id.tv_noresult);
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("选择成员");
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogView = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no member has that letter. The +1 skips the search row at position 0.
				if (position != -1) {
					groupListView.setSelection(position + 1);
				}
			}
		});
		groupListView = (ListView) findViewById(R.id.lv_group);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		groupListView.setLayoutParams(params);
		searchListView = (ListView) findViewById(R.id.lv_searched);
		searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence searchString, int arg1,
									  int arg2, int arg3) {
				filterData(searchString.toString());
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		ViewGroup.LayoutParams layoutParams = searchEdit.getLayoutParams();
		// The two widths add up to the full screen: 1080 px gives 877 for the edit field and 202
		// for cancel.
		layoutParams.width = (int) (screenWidth * 0.8125);
		searchEdit.setLayoutParams(layoutParams);

		ViewGroup.LayoutParams layoutParams2 = cancelView.getLayoutParams();
		layoutParams2.width = (int) (screenWidth * 0.1875);
		cancelView.setLayoutParams(layoutParams2);

		backIcon.setOnClickListener(this);
		pinyinHelper = PinyinHelper.getInstance();
		comparator = new PinyinComparator();
		userManager = SqliteUserStore.getInstance(this);
		groupManager = ChatManager.getInstance();
		dataManager = SqliteUserStore.getInstance(this);
		// Needs a "GroupInfo" extra and a set AppContext.CurrentUser; the query on the next lines
		// dereferences both.
		group = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");
		currentUser = AppContext.CurrentUser;
		members = new ArrayList<GroupMember>();
		Context context = BaseActivity.appContext;
		// Replaces the empty list just created. The adapter gets this unsorted list, and onResume,
		// which runs after onCreate, sorts it.
		members = ChatManager.getInstance().queryMembersToSelect( group.getGroupId(), currentUser.getUserId());
		adapter = new MemberAdapter(members);
		groupListView.setAdapter(adapter);
		groupListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter().getItem(position)==null) {
		} else {
			GroupMember member=(GroupMember) parent.getAdapter().getItem(position);
			Intent intent=new Intent();
			intent.putExtra("userId", member.getUserId());
			intent.putExtra("userName", member.getUserName());
			this.setResult(8, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Sorting comes first so that the letter order and header placement follow the
		// comparator's order.
		sectionLetters.clear();
		try {
			Collections.sort(members, comparator);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		adapter.items = members;
		adapter.notifyDataSetChanged();
		for (int i = 0; i < members.size(); ++i) {
			try {
				char c = getFirstLetter(members.get(i)
						.getUserName()).toUpperCase()
						.charAt(0);
				if (!sectionLetters.contains(c)) {
					sectionLetters.add(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sideBar.setB(sectionLetters);
		sideBar.invalidate();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		ViewGroup.LayoutParams params = sideBar.getLayoutParams();
		// The bar's height scales with the letter count, taking 80% of the screen for 24 letters.
		// On a 1920 px screen with 6 letters: 1920 × 0.8 × 6/24 = 384 px.
		double d = (sectionLetters.size() * 1.0) / 24;
		double realSize = screenHeight * 0.8 * d;
		int finalSize = (int) realSize;
		params.height = finalSize;
		sideBar.setLayoutParams(params);
		super.onResume();
	}
}
