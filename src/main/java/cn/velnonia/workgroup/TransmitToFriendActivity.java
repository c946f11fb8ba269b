/*
 * Lets the user pick one or more friends or groups and forwards a single chat message to each one.
 * onCreate sets up the views and loads the friend list. onResume drops the current chat partner,
 * sorts by pinyin, builds the letter side bar and reapplies the search text. Two adapters render
 * the same GroupMember objects: SearchHeaderAdapter shows the full list under a search row at
 * position 0, and FriendAdapter shows the filtered search results. The checked flag on each member
 * is the selection both lists share, and the confirm button turns each checked entry into a queued
 * packet plus a local message on NetService's connection manager.
 */
package cn.velnonia.workgroup;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.net.ChatConnection;
import bank.net.ChatMessage;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.service.NetService;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;
import bank.custom.adapter.MyListView;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Finishes with result code 1 and its launching intent after a forward. The intent must carry a
 * non-null "id" string, because onResume calls startsWith on it, and a serializable ChatMessage
 * under "messageInfo" that serves as the template for every forwarded copy.
 */
public class TransmitToFriendActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * Master list of candidates. It is replaced in onCreate after both adapters are built, so the
	 * list searchAdapter shows is the one handed over in onResume, not the one given to its
	 * constructor. onItemClick and the confirm handler iterate this list.
	 */
	private List<GroupMember> friends;
	private FriendAdapter friendAdapter;
	private RelativeLayout searchLayout;
	private Button addButton;
	private TextView cancelButton;
	private EditText searchEdit;
	private MyListView friendList;
	private TextView emptyHint;
	private TextView addLayout;
	private ImageView backIcon;
	private TextView confirmButton;
	private ChatManager chatManagerInstance;
	private SqliteUserStore contactManagerInstance;
	private String targetId;

	/**
	 * Template message. Its type is overwritten for each target in onClick, and its format,
	 * receiver name and extra info are copied into every new message.
	 */
	private ChatMessage messageInfo;

	/**
	 * Current user from AppContext.CurrentUser; supplies the sender ID, name and avatar URL for
	 * every forward.
	 */
	private GroupMember selfInfo;
	private List<GroupMember> searchResults;
	/** 无结果提示框 */
	private TextView noResultView;
	/** 是否有结果显示 */
	private ScrollView rootScroll;
	/** 字符比较器 */
	private PinyinComparator pinyinComparator;

	// >>>>>快速索引
	/** 字母索引栏 */
	private SideBar sideBar;
	/** 对话框提示 */
	private TextView dialogText;
	private PinyinHelper pinyinHelper;

	/**
	 * Main list. Row 0 is the search header, so each list position is one more than the matching
	 * index into searchAdapter.friends.
	 */
	ListView searchList;

	SearchHeaderAdapter searchAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);
		findViewById(R.id.tv_other).setVisibility(View.GONE);
		emptyHint = (TextView) findViewById(R.id.tv_havenogroup);
		emptyHint
				.setText(getResources().getString(R.string.gp_havenofriend));
		searchLayout = (RelativeLayout) findViewById(R.id.ll_Add);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		noResultView = (TextView) findViewById(R.id.tv_noresult);
		addLayout = (TextView) findViewById(R.id.titleName);
		addLayout.setText("选择好友");
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = searchAdapter.getPositionForSection(s.charAt(0));

				// getPositionForSection returns -1 when no entry starts with the touched letter,
				// and then the list stays where it is.
				if (position != -1) {
					// Row 0 of searchList is the search header.
					searchList.setSelection(position + 1);
				}

			}
		});

		searchList = (ListView) findViewById(R.id.lv_group);

		// Makes the list fill its parent frame with no margins, whatever the layout file says.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		param.setMargins(0, 0, 0, 0);
		searchList.setLayoutParams(param);

		searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 搜索框发生变化就执行相应的过滤操作
				filterFriends(s.toString());
			}
		});

		// 获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// 设置输入层的宽度
		LayoutParams editParams = searchEdit.getLayoutParams();
		// The edit box and the cancel button split the screen width 81.25% and 18.75%. On a
		// 1080-pixel screen the int casts truncate this to 877 and 202 pixels.
		editParams.width = (int) (screenWidth * 0.8125);
		searchEdit.setLayoutParams(editParams);

		LayoutParams cancelBtnParams = cancelButton.getLayoutParams();
		cancelBtnParams.width = (int) (screenWidth * 0.1875);
		cancelButton.setLayoutParams(cancelBtnParams);

		// 返回键事件
		backIcon.setOnClickListener(this);
		pinyinHelper = PinyinHelper.getInstance();
		// 按拼音排序的比较器
		pinyinComparator = new PinyinComparator();
		// chatManager, contactManager, appContext2 and selfUser are declared near the end of the
		// class with the friend-list part.
		this.appContext2 = SessionDatabase.getInstance(this);
		chatManager = ChatManager.getInstance();
		contactManager = SqliteUserStore.getInstance(appContext);
		selfUser = AppContext.CurrentUser;
		friends = new ArrayList<GroupMember>();
		// Both adapters start on this empty list. The loaded friends reach them later, through
		// onResume and filterFriends.
		searchAdapter = new SearchHeaderAdapter(friends);
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(this);
		// ID of the chat the message came from; onResume removes that friend from the choices.
		targetId = getIntent().getStringExtra("id");
		messageInfo = (ChatMessage) getIntent().getSerializableExtra("messageInfo");
		selfInfo = AppContext.CurrentUser;
		chatManagerInstance = ChatManager.getInstance();
		contactManagerInstance = SqliteUserStore.getInstance(BaseActivity.appContext);
		friendList = (MyListView) findViewById(R.id.gp_seafriend_list);
		searchResults = new ArrayList<GroupMember>();
		friendAdapter = new FriendAdapter(friends);
		friendList.setAdapter(friendAdapter);
		friendList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 搜索结果条目点击，切换选中状态
				boolean checked;
				// The tapped row is looked up in the filtered list, and the matching member in the
				// full list is then updated by ID. That way the count also includes selections
				// made under earlier searches.
				if (!friendAdapter.friends.get(position).checked) {
					checked = true;
				} else {
					checked = false;
				}
				int count = 0;
				for (Iterator<GroupMember> it = friends.iterator(); it.hasNext();) {
					GroupMember member = it.next();
					if (member.getId().equals(
							friendAdapter.friends.get(position).getId())) {
						member.checked = checked;
					}
					count = member.checked ? count + 1 : count;
				}
				// With nothing selected, the confirm button is disabled and reads exactly "确定",
				// the text onClick checks for in order to ignore the tap. Otherwise the label
				// carries the count: two checked friends give "确定(2)".
				if (count == 0) {
					confirmButton.setEnabled(false);
					confirmButton.setTextColor(getResources().getColor(
							R.color.gp_txt_gray));
					confirmButton.setText("确定");
				} else {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(
							R.color.gp_white));
					confirmButton.setText("确定(" + String.valueOf(count) + ")");
				}
				// Usually the same object the loop already updated, since filterFriends copies
				// references from friends.
				friendAdapter.friends.get(position).checked = checked;
				friendAdapter.notifyDataSetChanged();
				// Both lists are refreshed so the check box matches in the full list too.
				searchAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.rl_searchfriend).setVisibility(View.GONE);
		rootScroll = (ScrollView) findViewById(R.id.sv_root);
		// Assigned after the item listener above is registered. The listener reads it only when a
		// row is tapped, by which time this line has run.
		confirmButton = (TextView) findViewById(R.id.rightTv);
		confirmButton.setText("确定");
		confirmButton.setOnClickListener(this);
		// Loaded after the adapters exist, so they keep the empty list until onResume and
		// filterFriends hand this one over.
		friends = contactManager.getFriends(selfUser.getId());
		// Clears any checked flag left on the loaded members so the screen opens with nothing
		// selected.
		Iterator<GroupMember> iterator = friends.iterator();
		while (iterator.hasNext()) {
			iterator.next().checked = false;
		}
	}

	/**
	 * Toggles the member shown in the tapped row. Position 1 maps to index 0 of
	 * searchAdapter.friends, and the member is matched by ID in friends. The count and the
	 * confirm-button state follow the same rules as the search-result listener in onCreate.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 第0项是搜索框
		if (position > 0) {
			int count = 0;
			for (GroupMember member : friends) {
				if (member.getId().equals(
						searchAdapter.friends.get(position - 1).getId())) {
					member.checked = !member.checked;
				}
				count = member.checked ? count + 1 : count;
			}
			if (count == 0) {
				confirmButton.setEnabled(false);
				confirmButton.setTextColor(getResources().getColor(
						R.color.gp_txt_gray));
				confirmButton.setText("确定");
			} else {
				confirmButton.setEnabled(true);
				confirmButton.setTextColor(getResources().getColor(
						R.color.gp_white1));
				confirmButton.setText("确定(" + String.valueOf(count) + ")");
			}
			searchAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public final void handleMessage2(Message msg) {
	}

	/** 好友列表适配器，第0项为搜索框 */
	public final class SearchHeaderAdapter extends BaseAdapter implements
			SectionIndexer {

		LayoutInflater inflater = null;
		/**
		 * Every index into this list is the list position minus one, because of the header row.
		 */
		List<GroupMember> friends = null;
		private int initialSize;

		public SearchHeaderAdapter(List<GroupMember> friends2) {
			inflater = LayoutInflater.from(TransmitToFriendActivity.this);
			friends = friends2;
			initialSize = friends2.size();
		}

		/**
		 * Two view types keep header views and friend rows in separate recycle pools. A recycled
		 * friend row is never passed to the header branch, and a header is never passed to the
		 * friend branch.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// With no list, only the header row is shown.
			if (friends == null) {
				return 1;
			}
			return friends.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public Object getItem(int position) {
			// The header row has no backing item.
			if (position == 0) {
				return null;
			} else {

				return friends.get(position - 1);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 0) {
				// The header ignores convertView and is inflated anew on every call, so its click
				// listener is always attached to a fresh view.
				convertView = inflater.inflate(R.layout.gp_item_search,
						null);
				EditText edit = (EditText) convertView
						.findViewById(R.id.gp_group_name_search);
				edit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Acts only while the search bar is hidden. It hides the scroll area and
						// the result list, shows the bar and the add button, focuses the edit box
						// and raises the keyboard. The add and cancel buttons hide the bar again.
						if (searchLayout.getVisibility() == View.GONE) {
							rootScroll.setVisibility(View.GONE);
							searchLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							friendList.setVisibility(View.GONE);
							searchEdit.requestFocus();
							InputMethodUtils.showSoftInput(searchEdit,
									TransmitToFriendActivity.this);

						}

					}
				});

			} else if (getItemViewType(position) == 1) {
				// Removes the header offset, so from here on position indexes friends directly.
				position = position - 1;
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater
							.from(TransmitToFriendActivity.this).inflate(
									R.layout.gp_item_transmit_to_friend,
									null);
					holder.avatarView = (ImageView) convertView
							.findViewById(R.id.iv_avatar);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.headerView = (TextView) convertView
							.findViewById(R.id.header);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkbox);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// 多选功能
				if (friends.get(position).checked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// Shows the letter header only on the first entry of each letter. With the sorted
				// list Amy, Anna, Bob, indexes 0 and 2 get the headers A and B, and Anna's stays
				// hidden. If the letter cannot be computed, the section is 0, no entry matches,
				// and the header stays hidden.
				int section = getSectionForPosition(position);
				if (position == getPositionForSection(section)) {
					holder.headerView.setVisibility(View.VISIBLE);
					try {
						holder.headerView
								.setText(getFirstLetter(friends.get(position)
										.getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					holder.headerView.setVisibility(View.GONE);
				}
				// The avatar is loaded through Universal Image Loader with the shared avatar
				// options and no listener.
				String imgUrl = friends.get(position).getAvatarUrl();
				ImageLoader
						.getInstance().displayImage(imgUrl,
								holder.avatarView,
								ImageOptions.avatarOptions, null);
				holder.nameView.setText(friends.get(position).getName());

			}

			return convertView;
		}

		@Override
		public Object[] getSections() {
			// No section array is returned; the side bar asks getPositionForSection directly,
			// using letter characters.
			return null;
		}

		/**
		 * 遍历List中Item字符内容寻找字母相同的项，并选择它
		 * 
		 * @param sectionIndex
		 *            字符
		 * @return select Item index
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			// Returns the first index whose uppercased first letter equals sectionIndex read as a
			// character; 'B' arrives as 66, for example. Entries whose letter cannot be computed
			// are skipped. Indexes do not count the header row, which is why the side-bar listener
			// adds one.
			for (int i = 0, len = friends.size(); i < len; i++) {
				try {
					char firstChar = getFirstLetter(friends.get(i).getName())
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

		/**
		 * @param position
		 *            选择项Index
		 * @return 该项名称的首字母
		 */
		@Override
		public int getSectionForPosition(int position) {

			char c = '\0';
			try {
				// The result is the letter's character code, so 'A' gives 65. It stays 0 if
				// anything fails, such as an empty name or missing pinyin.
				c = getFirstLetter(friends.get(position).getName()).charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
	}

	/**
	 * 按名称或拼音过滤好友
	 */
	final void filterFriends(String filterStr) {

		// 根据用户输入的字符对满足条件的元素进行过滤
		List<GroupMember> filterFriends = new ArrayList<GroupMember>();

		if (TextUtils.isEmpty(filterStr)) {
			// 搜索框为空，隐藏搜索结果，直接返回
			noResultView.setVisibility(View.GONE);
			friendList.setVisibility(View.GONE);
			/** 是否有结果显示 */
			rootScroll.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			// friendAdapter keeps its previous list here; it is replaced only when the next
			// non-empty search runs.
			return;
		} else {
			friendList.setVisibility(View.VISIBLE);
			// Runs on the first character typed after the box was opened or emptied: the add
			// button is hidden and the result area is shown.
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
				rootScroll.setVisibility(View.VISIBLE);
			}

			filterFriends.clear();
		}

		// Scans the full list, so the results keep its sorted order. Input "An" keeps "Anna"
		// through the substring match. Both tests are case-sensitive.
		for (GroupMember f : friends) {
			// 条件：名称包含、拼音以输入开头
			String name = f.getName();

			if (name.contains(filterStr)
					|| pinyinHelper.getPinyin(name).startsWith(filterStr)) {
				filterFriends.add(f);
			}
		}

		if (filterFriends.size() == 0) {
			// 没有筛选到好友，显示相应提示
			noResultView.setVisibility(View.VISIBLE);
		} else {
			noResultView.setVisibility(View.GONE);
		}
		// Swaps the list reference instead of editing the old list. The members are shared with
		// friends, so checked flags stay in step between the two views.
		friendAdapter.friends = filterFriends;

		friendAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取首字母，非字母返回"#"
	 */
	public static String getFirstLetter(String ch) {
		// Takes the pinyin of the name's first character and returns its first letter in upper
		// case. It returns "#" when that letter is not A–Z, and null when the pinyin is null or
		// empty. An empty name makes substring throw. Callers in this class wrap each call in
		// try/catch, so the exception, or a null result that fails in toUpperCase or charAt, just
		// leaves that entry without a letter.
		PinyinHelper pinyinHelper = new PinyinHelper();
		String letter = null;
		String pinyin = pinyinHelper.getPinyin(ch.substring(0, 1));
		if (!(pinyin == null || "".equals(pinyin))) {
			letter = pinyin.substring(0, 1)
					.toUpperCase();
			if (letter.matches("[A-Z]")) {
				letter = letter.toUpperCase();
			} else {
				letter = "#";
			}
		}
		return letter;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backIcon) {
			InputMethodUtils.hideSoftInput(searchEdit,
					TransmitToFriendActivity.this);
			finish();
		} else if (id == R.id.bt_add) {
			InputMethodUtils.hideSoftInput(searchEdit,
					TransmitToFriendActivity.this);
			searchLayout.setVisibility(View.GONE);
		} else if (id == R.id.tv_cancel) {
			// Clearing the text fires the TextWatcher, so filterFriends runs with an empty string
			// and hides the result area before the bar itself is hidden.
			searchEdit.setText("");
			noResultView.setVisibility(View.GONE);
			InputMethodUtils.hideSoftInput(searchEdit,
					TransmitToFriendActivity.this);
			searchLayout.setVisibility(View.GONE);
		} else if (id == R.id.rightTv) {
			// The label is exactly "确定" only when nothing is checked, so a tap with no selection
			// does nothing.
			if (!confirmButton.getText().toString().equals("确定")) {
				for (GroupMember target : friends) {

					if (target.checked) {

						// The session key is built before any "G" prefix is stripped below, so it
						// uses the ID as listed.
						target.setSessionName(ChatConnection.buildSessionKey(
								(byte) 8,
								selfInfo.getId(), target.getId()));

						Packet packet = null;
						// IDs starting with "G" are groups: they get message type 10, a different
						// packet code, and lose the prefix. All other IDs are single users and get
						// type 9. setId changes the member object held in friends itself.
						if (!target.getId().startsWith("G")) {
							messageInfo.setMsgType(9);
							packet = new Packet((byte) 40, (byte) 100,
									selfInfo.getId(), target.getId());
						} else {
							messageInfo.setMsgType(10);
							// 群组ID去掉前缀"G"
							target.setId(target.getId().substring(1));
							packet = new Packet((byte) 44, (byte) 100,
									selfInfo.getId(), target.getId());
						}
						// Local copy marked as sent by self, in SENDING state. It reuses the
						// template's format, receiver name and extra info, and its content is the
						// session key.
						ChatMessage messageInfo2 = new ChatMessage(
								selfInfo.getId(), selfInfo.getName(),
								target.getId(),
								target.getName(),
								messageInfo.getReceiverName(),
								getCurrentTimeString(),
								selfInfo.getId(),
								messageInfo.format);
						messageInfo2.setExtraInfo(messageInfo.getExtraInfo());
						messageInfo2.setSelf(true);
						messageInfo2.setSessionId(target.getId());
						messageInfo2.content = target.getSessionName();
						// setPeerId is given the sender's avatar URL here.
						messageInfo2.setPeerId(
								selfInfo.getAvatarUrl());
						messageInfo2
								.setPriority(ImageOptions
										.randomNum());
						messageInfo2.status = ChatMessage.SendState.SENDING;

						// The packet and the local message carry the same random priority number.
						packet.num = messageInfo2.getPriority();
						// 发送者在该会话中的名称，查不到时用自己的名称
						String name = ChatManager.getInstance()
								.queryName(
										target.getSessionName()
												.substring(
														1,
														target.getSessionName()
																.length()),
										selfInfo.getId(),
										selfInfo.getId());
						// The lookup used the session key without its first character, so a key
						// "K123" is queried as "123".
						if (name == null) {
							name = selfInfo.getName();
						}
						packet.name = name;
						packet.setSubField(messageInfo.getReceiverName());
						packet.subtype = messageInfo.format;
						// The packet goes to the dispatcher queue and the local message to the
						// reporter queue. pendingItems is cleared after each target.
						NetService.connectionManager.dispatcher
								.enqueue(new PacketWrapper(packet));
						NetService.connectionManager.reporter
								.enqueue(messageInfo2);

						NetService.connectionManager.manager
								.pendingItems.clear();
					}
				}
				InputMethodUtils.hideSoftInput(searchEdit,
						TransmitToFriendActivity.this);

				// Result code 1 and the toast follow as soon as the loop has queued everything,
				// before anything is delivered.
				setResult(1, getIntent());
				Toast.makeText(TransmitToFriendActivity.this, "转发成功", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}

	// 以下内容为好友列表部分

	private ChatManager chatManager; // 消息管理类
	private SqliteUserStore contactManager; // 联系人管理类
	private SessionDatabase appContext2; // 全局对象
	private GroupMember selfUser; // 当前用户
	/**
	 * Distinct side-bar letters in list order, rebuilt on each onResume.
	 */
	private ArrayList<Character> letters = new ArrayList<Character>();

	@Override
	protected void onResume() {

		letters.clear();
		// 没有好友时显示提示
		if (friends.size() == 0) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.GONE);
		}

		// 去除当前联系人

		if (!targetId.startsWith("G")) {
			// Removes only the first member whose ID equals targetId. When targetId starts with
			// "G", nothing is removed.
			for (int i = 0; i < friends.size(); i++) {
				if (friends.get(i).getId().equals(targetId)) {
					friends.remove(i);
					break;
				}
			}
		}

		// Sorts friends in place. An exception from the comparator is printed and setup continues.
		try {
			// 2. 对其用户按照拼音首字母进行排序
			Collections.sort(friends, pinyinComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 搜索过滤
		filterFriends(searchEdit.getText().toString());
		// Only now does the search list receive the loaded friends. filterFriends above has
		// already used them with the current search text.
		searchAdapter.friends = friends;
		searchAdapter.notifyDataSetChanged();

		// 4.添加快速索引
		for (int i = 0; i < friends.size(); i++) {

			// Letters are collected in first-seen order, so on the sorted list they follow the
			// comparator's order. Names without an A–Z initial contribute "#".
			try {
				char ch = getFirstLetter(friends.get(i)
						.getName()).toUpperCase()
						.charAt(0);
				if (!letters.contains(ch)) {
					letters.add(ch);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		sideBar.setLetters(letters);
		sideBar.invalidate();
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕尺寸
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		LayoutParams cancelBtnParams = sideBar.getLayoutParams();
		// Side-bar height grows with the letter count against a full height of 80% of the screen
		// for 24 letters. Six letters on a 1920-pixel screen give 1920 × 0.8 × 6/24 = 384 pixels.
		cancelBtnParams.height = (int) (screenHeight * 0.8 * (letters.size() * 1.0 / 24));
		sideBar.setLayoutParams(cancelBtnParams);

		super.onResume();
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById. Both adapters use
	 * it, since they inflate the same row layout.
	 */
	private static final class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView headerView;
		CheckBox checkBox;
	}

	/**
	 * Adapter for search results. It has no header row, so positions index friends directly and
	 * letter headers stay hidden. filterFriends swaps its list.
	 */
	public final class FriendAdapter extends BaseAdapter implements
			SectionIndexer {

		LayoutInflater inflater = null;
		List<GroupMember> friends = null;
		private int initialSize;

		public FriendAdapter(List<GroupMember> friends) {
			inflater = LayoutInflater
					.from(TransmitToFriendActivity.this);
			this.friends = friends;
			initialSize = friends.size();
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(TransmitToFriendActivity.this).inflate(
								R.layout.gp_item_transmit_to_friend, null);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.headerView = (TextView) convertView
						.findViewById(R.id.header);
				// Hidden once when the row is inflated; this adapter never shows it again.
				holder.headerView.setVisibility(View.GONE);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 多选功能
			if (friends.get(position).checked) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			String imgUrl = friends.get(position).getAvatarUrl();
			ImageLoader.getInstance()
					.displayImage(imgUrl, holder.avatarView,
							ImageOptions.avatarOptions, null);
			holder.nameView.setText(friends.get(position).getName());
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * 遍历List中Item字符内容寻找字母相同的项，并选择它
		 * 
		 * @param sectionIndex
		 *            字符
		 * @return select Item index
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {

			// Same first-letter lookup as SearchHeaderAdapter, except that indexes here are the
			// list positions themselves.
			for (int i = 0, len = friends.size(); i < len; i++) {
				try {
					char firstChar = getFirstLetter(friends.get(i)
							.getName()).toUpperCase()
							.charAt(0);
					if (firstChar == sectionIndex) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return -1;
		}

		/**
		 * @param position
		 *            选择项Index
		 * @return 该项名称的首字母
		 */
		@Override
		public int getSectionForPosition(int position) {
			char c = '\0';
			try {
				c = getFirstLetter(friends.get(position)
						.getName()).charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
	}
}
