/*
 * Shows the user's groups in a list that starts with a search row, with a group of type "C" pulled
 * out and placed first and the rest sorted by pinyin, plus a letter side bar built from the sorted
 * names. onResume reloads the groups from ChatManager, rebuilds the side-bar letters and reruns
 * filterGroups, so the list is refreshed each time the screen returns. filterGroups matches the
 * same groups list against the search text and fills a ContactAdapter. Tapping a group opens
 * either its info screen or its chat, and the choice of message-sync task depends on two stored
 * sequence numbers.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.ContactAdapter;
import bank.custom.ui.CreateGroupPopupWindow;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.tools.BitmapUtils;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;
import bank.tools.PinyinComparator;
import bank.tools.Preferences;

import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateGroupActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	private ImageView backIcon;
	private TextView titleText;
	private SqliteUserStore dbHelper;
	private ChatManager groupManager;
	private TextView noGroupText;
	private ListView searchListView;
	private SessionDatabase groupService;
	ListView groupListView;
	private ImageView rightAddIcon;
	CreateGroupPopupWindow moreMenu;
	GroupAdapter groupAdapter;
	private ArrayList<GroupInfo> groups;
	private EditText searchEditText;
	private RelativeLayout addLayout;
	private Button addButton;
	private TextView noResultText;
	private TextView cancelButton;
	private TextView letterDialog;
	private SideBar sideBar;
	private ContactAdapter searchAdapter;
	private GroupMember currentUser;
	private PinyinComparator pinyinComparator;
	private PinyinHelper pinyinHelper;

	@Override
	public void handleMessage2(Message message) {

	}

	/**
	 * Set once a type "C" row has been drawn. Together with isSectionIndexing it lets the next
	 * ordinary row show its letter header. onResume resets both.
	 */
	private boolean isSmartHeaderShown;
	/**
	 * True until the first ordinary row after the type "C" row has shown its header. getView then
	 * clears it, so that forced header appears only once per resume.
	 */
	private boolean isSectionIndexing;
	/**
	 * Distinct first letters of the listed groups in list order, with '*' standing for a type "C"
	 * group. The list is handed to the side bar and also sets its height.
	 */
	private ArrayList<Character> letters = new ArrayList<Character>();

	/**
	 * The add button and the cancel text both close the search overlay and the keyboard. Cancel
	 * also empties the search text and hides the no-result hint. Back hides the keyboard before
	 * finishing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加新群组
		case R.id.bt_add:
			InputMethodUtils.hideSoftInput(searchEditText, this);
			addLayout.setVisibility(View.GONE);
			break;
		// 取消群查询
		case R.id.tv_cancel:
			searchEditText.setText("");
			noResultText.setVisibility(View.GONE);
			InputMethodUtils.hideSoftInput(searchEditText, this);
			addLayout.setVisibility(View.GONE);
			break;
		case R.id.backIcon:
			InputMethodUtils.hideSoftInput(searchEditText, this);
			finish();
			break;
		}

	}

	/**
	 * Only binds views and helpers. The group list starts empty here and is filled in onResume,
	 * which runs after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);
		noResultText = (TextView) findViewById(R.id.tv_noresult);
		noGroupText = (TextView) findViewById(R.id.tv_havenogroup);
		addLayout = (RelativeLayout) findViewById(R.id.ll_Add);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);
		searchListView = (ListView) findViewById(R.id.lv_searched);
		searchListView.setOnItemClickListener(this);
		searchAdapter = new ContactAdapter(this); // 数据
		searchAdapter.displayMode = 10;
		searchListView.setAdapter(searchAdapter);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("群聊");
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterDialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterDialog);
		sideBar.setOnTouchingLetterChangedListener(new CreateGroupActivity$1(this));
		groupListView = (ListView) findViewById(R.id.lv_group);
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp3.setMargins(0, 0, 0, 0);
		groupListView.setLayoutParams(lp3);
		searchListView = (ListView) findViewById(R.id.lv_searched);
		searchEditText = (EditText) findViewById(R.id.gp_group_name_search);

		searchEditText.addTextChangedListener(new CreateGroupActivity$2(this));
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;
		ViewGroup.LayoutParams lp = searchEditText.getLayoutParams();
		// The search field takes 0.8125 of the screen width and the cancel text 0.1875, which
		// together fill it. On a 1080 px wide screen that is 877 px and 202 px after truncation.
		lp.width = (int) (width * 0.8125);
		searchEditText.setLayoutParams(lp);
		ViewGroup.LayoutParams lp2 = cancelButton.getLayoutParams();
		lp2.width = (int) (width * 0.1875);
		cancelButton.setLayoutParams(lp2);

		moreMenu = new CreateGroupPopupWindow(CreateGroupActivity.this);
		rightAddIcon = (ImageView) findViewById(R.id.rightIvadd);
		rightAddIcon.setVisibility(View.VISIBLE);
		rightAddIcon.setOnClickListener(new CreateGroupActivity$3(this));

		backIcon.setOnClickListener(this);
		pinyinHelper = PinyinHelper.getInstance();
		pinyinComparator = new PinyinComparator();
		groupService = SessionDatabase.getInstance(this);
		groupManager = ChatManager.getInstance();
		dbHelper = SqliteUserStore.getInstance(appContext);
		currentUser = AppContext.CurrentUser;
		// The adapter gets this empty list. onResume later replaces both this field and the
		// adapter's list with the loaded groups.
		groups = new ArrayList<GroupInfo>();
		groupAdapter = new GroupAdapter(groups);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position 0 is the search row, for which the adapter returns null, so taps on it are
		// ignored.
		if (parent.getAdapter().getItem(position) == null) {
			return;
		}
		GroupInfo bean1 = (GroupInfo) parent.getAdapter().getItem(position);

		if (bean1.groupType.equals("C") && bean1.quit) { // 判断C是否为自动建群状态，是则跳转到设置界面，否则进入群聊
			// This flag lets only one info screen open at a time. It is set here and cleared when
			// the info screen finishes.
			if (AppContext.groupPageOpen == true) {
				return;
			} else {
				AppContext.groupPageOpen = true;
			}
			// Request code 5 is used for every screen started from this method.
			Intent intent = new Intent(CreateGroupActivity.this,
					Gp_GroupInfometionsActivity.class);
			intent.putExtra("group", bean1);
			intent.putExtra("GP_HEADID", bean1.getHeadId());
			intent.putExtra("type", 27);
			intent.putExtra("name", bean1.getName());
			intent.putExtra("time", (bean1.time));
			startActivityForResult(intent, 5);

			return;
		}
		// 清空未读数
		bean1.unreadCount = 0;
		bean1.atCount = 0;
		// The session id is built from the group id before any leading "G" is stripped below, so a
		// group id of "123" gives session id "G123". The id is also saved in preferences under
		// "sessionName".
		bean1.setSessionId("G" + bean1.getGroupId());
		Preferences.getInstance(CreateGroupActivity.this).putString("sessionName",
				bean1.getSessionId());
		String temp = null;
		try {

			Intent intent = new Intent(CreateGroupActivity.this,
					RtxGroupActivity.class);
			String session1 = bean1.getGroupId();

			// indexOf returns 0 here, so a group id starting with "G" loses only that first
			// character: "G45" becomes "45".
			if (session1.startsWith("G")) {
				String ret1 = session1.substring(session1.indexOf("G") + 1);
				temp = ret1;
				bean1.setGroupId(ret1);
			}
			// If the two stored sequence numbers match and are non-zero, only a message sync runs
			// and the chat opens with needzhuan set to "no". Otherwise messagesSynced is cleared,
			// the chat opens first and a session sync follows. For example, 30 and 30 take the
			// first branch, while 30 and 28, or 0 and 0, take the second.
			int totalCount = groupService.getLastSeq(currentUser.getUserId(),
					bean1.getSessionId());
			int totalCount1 = AppContext.chatDatabase
					.getLastNearSeq(currentUser.getUserId(), bean1.getSessionId());
			String[] params = { bean1.getSessionId(), String.valueOf(totalCount) };
			if (totalCount == totalCount1 && totalCount != 0) {
				// 同步消息

				new MessageSyncTask().execute(params);
				intent.putExtra("Bean", bean1);
				intent.putExtra("needzhuan", "no");
				startActivityForResult(intent, 5);
			} else {
				AppContext.messagesSynced = false;
				intent.putExtra("Bean", bean1);
				startActivityForResult(intent, 5);
				new SessionSyncTask().execute(params);
			}

		} catch (Exception e) {
			// On any exception above, the chat still opens, with a message sync seeded from the
			// highest sequence number in the chat database for this group id.
			Intent intent = new Intent(CreateGroupActivity.this,
					RtxGroupActivity.class);
			String session1 = bean1.getGroupId();

			if (session1.startsWith("G")) {
				String ret1 = session1.substring(session1.indexOf("G") + 1);
				temp = ret1;
				bean1.setGroupId(ret1);
			}

			int totalCount1 = AppContext.chatDatabase.getMaxSeq(
					currentUser.getUserId(), bean1.getGroupId(), 10);

			String[] params = { bean1.getSessionId(), String.valueOf(totalCount1) };
			// 同步消息
			new MessageSyncTask().execute(params);
			intent.putExtra("Bean", bean1);
			intent.putExtra("needzhuan", "no");
			startActivityForResult(intent, 5);
		}

	}

	/**
	 * Returns "#" for a null or empty name. Otherwise it takes the pinyin of the first character
	 * and returns its first letter in upper case if that is A to Z, or "#" for any other letter.
	 * It returns null when PinyinHelper gives null or empty pinyin. Callers use toUpperCase or
	 * charAt on the result inside try blocks, so a null result is caught there.
	 */
	public static String getSortLetter(String pinyin) {
		// 汉字返回拼音，字母原样返回，都转换为大写
		// 正则表达式，判断首字母是否是英文字母
		String sortString = null;
		// "".equals does not throw on null, and the null check that follows sends a null name to
		// "#".
		if ("".equals(pinyin) || pinyin == null) {
			sortString = "#";
		} else {
			PinyinHelper p = new PinyinHelper();
			String str = pinyin.substring(0, 1);
			String pin = p.getPinyin(str);
			if (pin != null && !("".equals(pin))) {
				String sortStr = pin.substring(0, 1).toUpperCase();
				if (sortStr.matches("[A-Z]")) {
					sortString = sortStr.toUpperCase();
				} else {
					sortString = "#";
				}
			}
		}
		return sortString;

	}

	/**
	 * Fills the search adapter with groups whose name contains the text or whose pinyin starts
	 * with it, sorted by pinyinComparator. For example, "ab" matches a group named "lab" by
	 * substring. Empty text instead clears the adapter, hides the results list and brings back the
	 * add button.
	 */
	final void filterGroups(String s) {
		List<GroupInfo> filterdList = new ArrayList<GroupInfo>();
		if (TextUtils.isEmpty(s)) {
			noResultText.setVisibility(View.GONE);
			searchListView.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			searchAdapter.setContacts(null);
		} else {
			// The add button and the results list swap only while the button is still showing, so
			// further keystrokes leave these views alone.
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			}
			filterdList.clear();
			for (GroupInfo groupBean : groups) {
				String name = groupBean.getName();
				if (name.indexOf(s.toString()) != -1
						|| pinyinHelper.getPinyin(name).startsWith(s.toString())) {
					filterdList.add(groupBean);
				}
			}
			// 根据拼英名排序
			try {
				// If the comparator throws, the matches keep the order of the groups list.
				Collections.sort(filterdList, pinyinComparator);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The matches are copied into a SessionInfo list for the contact adapter. The
			// no-result hint shows only when this list is empty.
			ArrayList<SessionInfo> list = new ArrayList<SessionInfo>();
			for (int i = 0; i < filterdList.size(); i++) {
				list.add(filterdList.get(i));
			}
			if (list.size() == 0) {
				noResultText.setVisibility(View.VISIBLE);
			} else {
				noResultText.setVisibility(View.GONE);
			}
			searchAdapter.setContacts(list);

		}
	}

	@Override
	protected void onResume() {
		// Resets the one-time header flags before the rows are drawn again.
		isSmartHeaderShown = false;
		isSectionIndexing = true;
		letters.clear();
		groups = (ArrayList<GroupInfo>) groupManager.getGroups(currentUser
				.getUserId());
		// Every type "C" group is removed, and j-- keeps the index on the element that shifted
		// down. Only the last one removed is kept, and it goes back at the front after sorting,
		// but only if its group id is non-null.
		GroupInfo group = new GroupInfo();
		for (int j = 0; j < groups.size(); j++) {
			if (groups.get(j).groupType.equals("C")) {
				group = groups.get(j);
				groups.remove(j);
				j--;
			}
		}
		// The no-group hint is only hidden here, once at least one other group remains.
		if (groups.size() != 0) {
			noGroupText.setVisibility(View.GONE);
		}
		try {
			Collections.sort(groups, pinyinComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (group.getGroupId() != null) {
			groups.add(0, group);
		}

		// Rerunning the filter keeps any visible search results in step with the reloaded list.
		filterGroups(searchEditText.getText().toString());
		groupAdapter.groups = groups;
		groupAdapter.notifyDataSetChanged();
		// Builds the side-bar letters. A type "C" group adds '*', and every other group adds the
		// first character of getSortLetter. Each letter is added once, in list order, and a group
		// whose letter lookup throws is skipped.
		for (int i = 0; i < groups.size(); i++) {
			try {
				char firstChar = '*';
				if (!groups.get(i).groupType.equals("C")) {
					firstChar = getSortLetter(groups.get(i).getName()).toUpperCase()
							.charAt(0);
				}
				if (!letters.contains(firstChar)) {
					letters.add(firstChar);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		sideBar.setB(letters);
		sideBar.invalidate();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int height = outMetrics.heightPixels;
		ViewGroup.LayoutParams lp = sideBar.getLayoutParams();
		// The side-bar height is 0.8 of the screen height, scaled by the letter count over 24.
		// With 6 letters on a 1920 px tall screen this gives 1920 * 0.8 * 6 / 24 = 384 px.
		lp.height = (int) (height * 0.8 * (letters.size() * 1.0 / 24));
		sideBar.setLayoutParams(lp);

		super.onResume();
	}

	/**
	 * Row 0 is a search entry and row n shows groups[n - 1]. As a SectionIndexer, a section is the
	 * char code of a group's sort letter.
	 */
	public final class GroupAdapter extends BaseAdapter implements
			SectionIndexer {

		/**
		 * Replaced as a whole from onResume. Indexes into it are one less than adapter positions.
		 */
		List<GroupInfo> groups = null;
		LayoutInflater inflater;
		private DisplayImageOptions imageOptions;
		/**
		 * Sort letter of the type "C" row, recorded when that row is drawn. getPositionForSection
		 * skips the first group with this letter once.
		 */
		private String currentSection;
		private int groupCount;

		public GroupAdapter(List<GroupInfo> groups) {
			inflater = LayoutInflater.from(CreateGroupActivity.this);
			this.groups = groups;
			this.groupCount = groups.size();
			// Loading, an empty URI and a failed load all show gp_grouphead. Images are drawn with
			// rounded corners of radius 10 and cached in memory and on disk.
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.gp_grouphead)
					.showImageForEmptyUri(R.drawable.gp_grouphead)
					.showImageOnFail(R.drawable.gp_grouphead)
					.displayer(new RoundedBitmapDisplayer(10)).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
		}

		/**
		 * Loads the member images one after another, then merges them into
		 * the group head and caches it under the given key.
		 */
		public void loadGroupAvatar(final List<String> urlArray,
				final ImageView imageView, final int i,
				final ArrayList<Bitmap> photos, final String sessionKey) {

			// set deep to flag the depth of recursive.
			ImageLoader
					.getInstance()
					.loadImage(urlArray.get(i), ImageOptions.avatarPartOptions,
							new SimpleImageLoadingListener() {
								// Each member image is fetched only after the previous one
								// completes, with index i carried in the closure. With three URLs
								// the loads run for 0, 1 and 2, and the third completion merges
								// the three bitmaps. A null bitmap ends the chain, so nothing is
								// merged or cached.
								@Override
								public void onLoadingComplete(
										final String imageUri, View view,
										final Bitmap bitmap) {
									super.onLoadingComplete(imageUri, view,
											bitmap);
									if (bitmap != null) {
										photos.add(bitmap);
										if (i == urlArray.size() - 1) {
											// chain into the tail.
											Bitmap target = BitmapUtils
													.mergeBitmap(imageView,
															photos);
											try {
												ImageLoader
														.getInstance()
														.getMemoryCache()
														.put(sessionKey, target);

												ImageLoader
														.getInstance()
														.getDiskCache()
														.save(sessionKey,
																target);
											} catch (IOException e) {
												e.printStackTrace();
											}
											// The merged head is always cached but is shown only
											// if the view's tag still holds this key, so a
											// recycled row now showing another group keeps its own
											// head.
											if (sessionKey.equals(imageView.getTag())) {
												imageView.setImageBitmap(target);
											}
										} else {
											loadGroupAvatar(urlArray, imageView,
													i + 1, photos, sessionKey);
										}
									}
								}
							});
		}

		@Override
		public int getCount() {

			// One extra row for the search entry, so an empty or null list still shows it.
			return groups == null ? 1 : groups.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the search row, which onItemClick relies on to ignore taps there.
			return position == 0 ? null : groups.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Scans groups in order for the first whose sort letter's char code equals sectionIndex,
		 * and returns that index into groups, or -1 if none match. The first group sharing
		 * currentSection's letter is skipped once, so the type "C" row is not taken as the start
		 * of that letter. For example, with currentSection "A" and letters A, A, B, section 'A'
		 * gives 1.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			boolean currentSectionSkipped = false;
			for (int i = 0, length = groups.size(); i < length; i++) {
				String sortString;
				try {
					sortString = getSortLetter(groups.get(i).getName());
				} catch (Exception e1) {
					e1.printStackTrace();
					sortString = null;
				}
				if (currentSection != null && currentSectionSkipped == false && sortString != null
						&& sortString.equals(currentSection)) {
					currentSectionSkipped = true;
					continue;
				}
				try {
					char firstChar = getSortLetter(groups.get(i).getName())
							.toUpperCase().charAt(0);
					if (firstChar == sectionIndex) {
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
			char firstChar = '\0';
			try {
				firstChar = getSortLetter(groups.get(position).getName()).charAt(
						0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return firstChar;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The search row is inflated fresh on every call and never reuses convertView. Tapping
			// its field opens the search overlay, focuses the real search field and shows the
			// keyboard, but only while the overlay is hidden.
			if (getItemViewType(position) == 0) {
				convertView = inflater.inflate(R.layout.gp_item_search, null);
				EditText editText = (EditText) convertView
						.findViewById(R.id.gp_group_name_search);
				editText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (addLayout.getVisibility() == View.GONE) {
							addLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							searchListView.setVisibility(View.GONE);
							searchEditText.requestFocus();
							InputMethodUtils.showSoftInput(searchEditText,
									CreateGroupActivity.this);
						}
					}
				});
			} else if (getItemViewType(position) == 1) {
				// Moves the adapter position past the search row so it indexes groups.
				position--;
				ViewHolder mHolder = null;
				if (convertView == null) {
					mHolder = new ViewHolder();
					convertView = LayoutInflater.from(CreateGroupActivity.this)
							.inflate(R.layout.gp_item_contacts_listview, null);
					mHolder.headImage = (ImageView) convertView
							.findViewById(R.id.iv_head);
					mHolder.nameText = (TextView) convertView
							.findViewById(R.id.tv_name_contacts);
					mHolder.catalogText = (TextView) convertView
							.findViewById(R.id.catalog);
					mHolder.recommendLayout = (RelativeLayout) convertView
							.findViewById(R.id.rl_recommend);
					mHolder.headImage1 = (ImageView) convertView
							.findViewById(R.id.iv_head1);
					mHolder.name1Text = (TextView) convertView
							.findViewById(R.id.tv_name_contacts1);
					mHolder.normalLayout = (LinearLayout) convertView
							.findViewById(R.id.ll);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				if (groups.get(position).groupType.equals("C")) {// 判断是否为智能建群状态，是则显示智能建群样式头布局
					mHolder.catalogText.setVisibility(View.VISIBLE);
					mHolder.catalogText.setText("智能建群");
					// The catalog ends up showing "*", because this setText replaces the previous
					// text.
					mHolder.catalogText.setText("*");
					try {
						currentSection = getSortLetter(groups.get(position)
								.getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					isSmartHeaderShown = true;
				} else {
					// An ordinary row shows its letter header in two cases: it is the first
					// ordinary row drawn after the type "C" row, or getPositionForSection finds it
					// to be the first group of its letter. Otherwise the header is hidden.
					int section = getSectionForPosition(position);
					if (isSmartHeaderShown && isSectionIndexing) {
						isSectionIndexing = false;
						mHolder.catalogText.setVisibility(View.VISIBLE);
						try {
							mHolder.catalogText.setText(getSortLetter(groups
									.get(position).getName()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (position == getPositionForSection(section)) {
						// show alphabet
						mHolder.catalogText.setVisibility(View.VISIBLE);
						try {
							mHolder.catalogText.setText(getSortLetter(groups
									.get(position).getName()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// hide alphabet
						mHolder.catalogText.setVisibility(View.GONE);
					}
				}
				String headUrl = (groups.get(position).getHeadUrl());
				// Clearing the tag first stops a merge still running for this view's previous
				// group from drawing into this row.
				mHolder.headImage.setTag(null);
				if (groups.get(position).groupType.equals("C")) {
					ImageLoader.getInstance().displayImage(
							null,
							mHolder.headImage,
							ImageOptions.smartGroupOptions);
				} else {
					String sessionKey = (groups.get(position).getGroupId());
					// Only an http URL is loaded directly. Otherwise (also a group stored without a
					// head) a default head is shown while the memory cache, then the disk cache, then
					// the member images are tried in turn.
					if (headUrl != null && headUrl.contains("http")) {
						ImageLoader.getInstance().displayImage(headUrl,
								mHolder.headImage, ImageOptions.headOptions);
					} else {
						// default group head.
						mHolder.headImage
								.setImageBitmap(BitmapFactory.decodeResource(
										getResources(), R.drawable.gp_groups));

						String sessionHeadName = BitmapUtils
								.getCacheKey(sessionKey);

						// A merged head from an earlier load is looked up by its cache key, first
						// in memory and then as a non-empty disk file.
						Bitmap bitmap = ImageLoader.getInstance()
								.getMemoryCache().get(sessionHeadName);
						if (bitmap != null) {
							mHolder.headImage.setImageBitmap(bitmap);
						} else {
							// diskcache
							File file = ImageLoader.getInstance()
									.getDiskCache().get(sessionHeadName);
							if (file != null && file.exists()
									&& file.length() > 0) {
								Bitmap bitmap1 = BitmapFactory.decodeFile(file
										.getPath());
								mHolder.headImage.setImageBitmap(bitmap1);
							} else {
								ArrayList<String> urlArray = BitmapUtils
										.listImages(sessionKey);

								if (urlArray.size() == 0) {
									// avatar doesn't show.
									mHolder.headImage.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.gp_groups));
								} else {
									ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
									// The tag records which key this view is waiting for, and
									// loadGroupAvatar checks it when the merge finishes.
									mHolder.headImage.setTag(sessionHeadName);
									loadGroupAvatar(urlArray,
											mHolder.headImage, 0, photos,
											sessionHeadName);
								}
							}
						}
					}
				}
				mHolder.nameText.setText((groups.get(position).getName()));
				// A group with quit set hides the normal layout and shows the recommendation
				// layout, with the smart-group image and the name repeated.
				if (groups.get(position).quit) {
					mHolder.normalLayout.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage(
							null,
							mHolder.headImage1,
							ImageOptions.smartGroupOptions);
					mHolder.name1Text.setText(groups.get(position).getName());
					mHolder.recommendLayout.setVisibility(View.VISIBLE);
				} else {
					mHolder.recommendLayout.setVisibility(View.GONE);
					mHolder.normalLayout.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's views so that recycled rows skip findViewById. headImage1 and name1Text sit in
	 * the recommendation layout.
	 */
	private static final class ViewHolder {

		ImageView headImage;
		ImageView headImage1;
		TextView nameText;
		TextView catalogText;
		TextView name1Text;
		RelativeLayout recommendLayout;
		LinearLayout normalLayout;
	}
}
