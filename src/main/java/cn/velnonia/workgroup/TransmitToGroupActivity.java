/*
 * Lets the user pick one of their group chats and forward a message to it. onCreate binds the
 * search box, the alphabet side bar and two lists. onResume then reloads the user's groups and
 * sorts them by pinyin, pinning any type "C" group first, and rebuilds the side bar letters.
 * GroupListAdapter shows a search header row followed by the groups, drawing letter headers and
 * composing multi-image avatars through the image loader caches. Typing filters groups into a
 * second list. Tapping a group in either list builds a packet and a ChatMessage from the
 * "messageInfo" extra, queues both on NetService and closes the screen.
 */
package cn.velnonia.workgroup;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import android.widget.Toast;

import bank.tools.ChatDatabase;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.custom.adapter.ContactAdapter;
import bank.service.NetService;
import bank.tools.BitmapUtils;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;
import bank.tools.PinyinComparator;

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

/** * 转发至群聊
 *  */
public class TransmitToGroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private PinyinHelper pinyinHelper;
	private PinyinComparator sortComparator;
	private ArrayList<GroupInfo> groups;
	/**
	 * letterHeaderShown is set once a type "C" row has been drawn. letterHeaderPending is armed in
	 * onResume and consumed by the first ordinary row drawn after that, which then shows its
	 * letter header.
	 */
	private boolean letterHeaderShown;
	private boolean letterHeaderPending;
	/**
	 * Distinct first letters of the current groups in list order, with '*' for a type "C" group;
	 * onResume hands them to the side bar.
	 */
	private ArrayList<Character> sectionLetters = new ArrayList();
	private EditText searchEdit;
	private SideBar sideBar;
	private TextView dialogView;
	private ListView searchListView;
	private TextView titleView;
	private ImageView backIcon;
	ListView groupListView;
	GroupListAdapter listAdapter;
	private SqliteUserStore sessionManager;
	private GroupMember loginInfo;
	private RelativeLayout addLayout;
	private Button addButton;
	/**
	 * Message to forward and the "id" extra, both read from the launching intent in onCreate; a
	 * "G" prefix on targetId makes onResume hide the group with that id.
	 */
	private ChatMessage messageInfo;
	private String targetId;
	private GroupMember selfInfo;
	private ContactAdapter searchAdapter;
	private TextView noGroupView,noResultView,cancelView;
	private ChatManager contactManager;
	private ChatDatabase chatHelper;

	/** 取名称的首字母（大写），非英文字母返回#
	 * @param input
	 *            名称
	 * @return 首字母
	 */
	public static String getSortLetter(String input) {
		// Null and empty names both give "#"; "".equals tolerates null, so the two tests work in
		// either order.
		if ("".equals(input) || input == null)
			return "#";
		// Only the first character is converted: if it yields "zhang" the result is "Z", while one
		// yielding a digit or symbol gives "#". If the helper returns null or empty the method
		// returns null, and a caller's charAt(0) then throws into its catch block.
		input = new PinyinHelper().getPinyin(input.substring(0,1));
		String sortString = null;
		// 正则表达式，判断首字母是否是英文字母
		if (input != null && !"".equals(input)) {
			sortString = input.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortString = sortString.toUpperCase();
			} else {
				sortString ="#";
			}
		}
		return sortString;
	}
	// 根据输入框内容搜索
		final void filterList(String search) {
			// An empty query restores the idle state: search results hidden, add button shown,
			// search adapter cleared. Otherwise a group matches when the query occurs anywhere in
			// its name or is a prefix of the name's pinyin, both tested with the query exactly as
			// typed.
			List<GroupInfo> mFilterList = new ArrayList<GroupInfo>();
			if (TextUtils.isEmpty(search)) {
				noResultView.setVisibility(View.GONE);
				searchListView.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				searchAdapter.setContacts(null);
			} else {
				// The results list is only switched in while the add button is still up, so later
				// keystrokes leave the visibility as it is.
				if (addButton.getVisibility() == View.VISIBLE) {
					addButton.setVisibility(View.GONE);
					searchListView.setVisibility(View.VISIBLE);
				}
				mFilterList.clear();
					for (GroupInfo group : groups) {
						String name = group.getName();
						if ((name.indexOf(search.toString()) != -1) || (pinyinHelper.getPinyin(name).startsWith(search.toString()))) {
							mFilterList.add(group);
						}
					}
				// A sort failure is printed and the matches keep whatever order the sort left them
				// in.
				try {
					Collections.sort(mFilterList, sortComparator);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Matches are copied into a SessionInfo list because that is what the search
				// adapter takes; GroupInfo values fit it as SessionInfo.
				ArrayList<SessionInfo> list = new ArrayList();
				for (int i = 0; i < mFilterList.size(); i++) {
					list.add(mFilterList.get(i));
				}
				if (list.size() == 0) {
					noResultView.setVisibility(View.VISIBLE);
				} else {
					noResultView.setVisibility(View.GONE);
				}
				searchAdapter.setContacts(list);
			}
		}
		
	/**
	 * Empty override: messages delivered through this hook are ignored on this screen.
	 */
	@Override
	public void handleMessage2(Message msg) {
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The add button and cancel both close the overlay opened from the header row. Cancel also
		// clears the query, which fires afterTextChanged and so filterList with an empty string.
		if (id == R.id.bt_add) {
			// 点击添加按钮，收回键盘,隐藏添加按钮
			InputMethodUtils.hideSoftInput(searchEdit, TransmitToGroupActivity.this);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.tv_cancel) {
			searchEdit.setText("");
			noResultView.setVisibility(View.GONE);
			// 点击取消按钮，收回键盘,隐藏添加按钮
			InputMethodUtils.hideSoftInput(searchEdit, TransmitToGroupActivity.this);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.backIcon) {
			InputMethodUtils.hideSoftInput(searchEdit, TransmitToGroupActivity.this);
			finish();
		}	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound first, then listeners, then singletons and intent extras. The adapter
		// starts on an empty list and only gets real groups in onResume, which runs after this.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_creategroup);
		noResultView = (TextView) this.findViewById(R.id.tv_noresult);
		noGroupView = (TextView) this.findViewById(R.id.tv_havenogroup);
		addLayout = (RelativeLayout) this.findViewById(R.id.ll_Add);
		addButton = (Button) this.findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		cancelView = (TextView) this.findViewById(R.id.tv_cancel);
		cancelView.setOnClickListener(this);
		searchListView = (ListView) this.findViewById(R.id.lv_searched);
		searchListView.setOnItemClickListener(this);

		searchAdapter = new ContactAdapter(this);
		searchAdapter.displayMode = 10;
		searchListView.setAdapter(searchAdapter);
		
		backIcon = (ImageView) this.findViewById(R.id.backIcon);
		titleView = (TextView) this.findViewById(R.id.titleName);
		titleView.setText("选择群聊");
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogView = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogView);
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = listAdapter.getPositionForSection(s.charAt(0));
				// The adapter returns an index into groups while list row 0 is the search header,
				// so the row to select is one further on; -1 means no group has that letter.
				if (position != -1) {
					groupListView.setSelection(position + 1);
				}
			}
		});
		groupListView = (ListView) this.findViewById(R.id.lv_group);
		// The group list fills its frame with no margins.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		fl.setMargins(0, 0, 0, 0);
		groupListView.setLayoutParams(fl);
		searchListView = (ListView) this.findViewById(R.id.lv_searched);
		searchEdit = (EditText) this.findViewById(R.id.gp_group_name_search);
		// Only afterTextChanged reacts, re-running filterList on the trimmed query after every
		// edit, including the reset done by the cancel button.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String search = searchEdit.getText().toString().trim();
				filterList(search);
			}
		});

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int w = displayMetrics.widthPixels;
		int h = displayMetrics.heightPixels;
		ViewGroup.LayoutParams params = searchEdit.getLayoutParams();
		// Search box and cancel label split the screen width 81.25% to 18.75%; on a 1080 px screen
		// that is 877 and 202 px after truncation.
		int x = (int) (w * 0.8125);
		params.width = x;
		searchEdit.setLayoutParams(params);

		ViewGroup.LayoutParams params2 = cancelView.getLayoutParams();
		int dp156 = (int) (w * 0.1875);
		params2.width = dp156;
		cancelView.setLayoutParams(params2);
		
		backIcon.setOnClickListener(this);
		this.pinyinHelper = PinyinHelper.getInstance();
		this.sortComparator = new PinyinComparator();
		chatHelper = ChatDatabase.getInstance(this);
		contactManager = ChatManager.getInstance();
		sessionManager = SqliteUserStore.getInstance(appContext);
		loginInfo = bank.app.AppContext.CurrentUser;
		groups = new ArrayList();
		listAdapter = new GroupListAdapter(groups);
		groupListView.setAdapter(listAdapter);
		groupListView.setOnItemClickListener(this);
		messageInfo = (ChatMessage) getIntent().getSerializableExtra("messageInfo");
		targetId = getIntent().getStringExtra("id");
		// selfInfo and loginInfo both reference the current user: selfInfo supplies the sender
		// fields in onItemClick and loginInfo the owner id for loading groups.
		selfInfo = bank.app.AppContext.CurrentUser;
		
	}

	/**
	 * Row 0 is always a search header and row n shows groups.get(n - 1). The SectionIndexer
	 * lookups work on group indexes, not row positions, so callers add or subtract one.
	 */
	public class GroupListAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * onResume reassigns this directly before notifyDataSetChanged, so the adapter shows
		 * whatever list the activity last loaded.
		 */
		List<GroupInfo> groups = null;
		LayoutInflater inflater = LayoutInflater
				.from(TransmitToGroupActivity.this);
		private int count;

		public GroupListAdapter(List<GroupInfo> list) {
			this.groups = list;
			count = list.size();
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.gp_grouphead)
					.showImageForEmptyUri(R.drawable.gp_grouphead)
					.showImageOnFail(R.drawable.gp_grouphead)
					.displayer(new RoundedBitmapDisplayer(10)).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
		}

		@Override
		public int getCount() {
			// A null list still yields the header row alone.
			return groups == null ? 1 : groups.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			// Position 0 yields null, which onItemClick uses to ignore header taps.
			return i == 0 ? null : groups.get(i - 1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private static final int VIEW_TYPE_COUNT = 2;
		private static final int VIEW_HEADER = 0;
		private static final int VIEW_ROW = 1;

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep header and group rows from being recycled into each other.
			return position == 0 ? VIEW_HEADER : VIEW_ROW;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == VIEW_HEADER) {
				// The header is inflated afresh on every call, not recycled. Tapping its search
				// field opens the overlay only while the overlay is hidden, and moves focus and
				// the keyboard to the real searchEdit.
				convertView = inflater.inflate(R.layout.gp_item_search, null);
				EditText searchName = (EditText) convertView
						.findViewById(R.id.gp_group_name_search);
				searchName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (addLayout.getVisibility() == View.GONE) {
							addLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.VISIBLE);
							searchListView.setVisibility(View.GONE);
							searchEdit.requestFocus();
							InputMethodUtils.showSoftInput(searchEdit,TransmitToGroupActivity.this);
						}
					}
				});

			} else if (getItemViewType(position) == VIEW_ROW) {
				int group_position = position - 1;
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(TransmitToGroupActivity.this)
						.inflate(R.layout.gp_item_contacts_listview,null);
					holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_head);
					holder.nameView = (TextView) convertView.findViewById(R.id.tv_name_contacts);
					holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
					holder.recommendLayout = (RelativeLayout) convertView.findViewById(R.id.rl_recommend);
					holder.recommendAvatarView = (ImageView) convertView.findViewById(R.id.iv_head1);
					holder.recommendNameView = (TextView) convertView.findViewById(R.id.tv_name_contacts1);
					holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Type "C" rows always carry the '*' header, because the second setText replaces
				// the first, and they arm letterHeaderShown for the next ordinary row.
				if (groups.get(group_position).groupType.equals("C")) { // 智能添加群
					holder.catalogView.setVisibility(View.VISIBLE);
					holder.catalogView.setText("智能建群");
					holder.catalogView.setText("*");
					letterHeaderShown = true;
				} else {
					// After a "C" row, the first ordinary row drawn shows its header once,
					// whatever its position. Later rows show one only when they are the first
					// group with their letter: with sort letters C, A, A, B, the row at index 2
					// differs from the section start 1 and hides its header.
					int section = getSectionForPosition(group_position);
					new StringBuilder().append(groups.get(group_position).getName())
							.append(" ").append(String.valueOf(group_position))
							.append(" ")
							.append(String.valueOf(getPositionForSection(section)));
					// 判断显示
					if (letterHeaderShown && letterHeaderPending) {
						letterHeaderPending = false;
						holder.catalogView.setVisibility(View.VISIBLE);
						try {
							holder.catalogView.setText(getSortLetter(groups
									.get(group_position).getName()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (group_position == getPositionForSection(section)) {
						holder.catalogView.setVisibility(View.VISIBLE);
						try {
							holder.catalogView.setText(getSortLetter(groups
									.get(group_position).getName()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						holder.catalogView.setVisibility(View.GONE);
					}
				}
								
				//头像
				String avatar = groups.get(group_position).getAvatar();
				// The tag is cleared first so a composite still loading for this recycled view's
				// previous group cannot land on it.
				holder.avatarView.setTag(null);
				if (groups.get(group_position).groupType.equals("C")) {
					// 智能添加群
					ImageLoader.getInstance().displayImage(null,
							holder.avatarView, ImageOptions.defaultAvatarOptions);
				} else {
					final String groupId = groups.get(group_position).getId();
					// Avatars containing "http" load directly. The others are composed from member
					// images, looked up in order: memory cache, a disk cache file of non-zero
					// length, then a fresh merge via loadAvatar. The gp_groups drawable is shown
					// meanwhile, or kept when no member images exist.
					if (avatar.contains("http")) {
						// 服务器头像
						ImageLoader.getInstance().displayImage(avatar,
								holder.avatarView, ImageOptions.groupAvatarOptions);
					} else {
						// 本地头像
						holder.avatarView.setImageBitmap(BitmapFactory
								.decodeResource(TransmitToGroupActivity.this.getResources(),
										R.drawable.gp_groups));
						// The key comes from the group id, so the composite that loadAvatar saves
						// is found again here on later draws.
						String key = BitmapUtils.getCacheKey(groupId);
						Bitmap tmpCacheForBitmap = ImageLoader.getInstance()
								.getMemoryCache().get(key);
						// 在内存缓存中读取
						if (tmpCacheForBitmap != null) {
							holder.avatarView.setImageBitmap(tmpCacheForBitmap);
						} else {
							File f = ImageLoader.getInstance().getDiskCache()
									.get(key);
							if (f != null && f.exists() && f.length() > 0) {
								new StringBuilder("测试=====file:").append(f.getPath());
								Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
								holder.avatarView.setImageBitmap(bmp);
							} else {
								ArrayList<String> imgs = BitmapUtils.listImages(groupId);
								if (imgs.size() == 0) {
									holder.avatarView.setImageBitmap(BitmapFactory
													.decodeResource(
															TransmitToGroupActivity.this.getResources(),
															R.drawable.gp_groups));
								} else {
									ArrayList<Bitmap> bitmapArrayList = new ArrayList();
									// The key tag ties the view to this group until loadAvatar
									// finishes.
									holder.avatarView.setTag(key);
									loadAvatar(imgs, holder.avatarView, 0, bitmapArrayList,key);
								}
							}
						}
					}
				}				
				// 群名
				holder.nameView.setText(groups.get(group_position).getName());

				// Groups flagged quit swap the normal content for the recommend layout, showing a
				// default avatar and the group name.
				if (groups.get(group_position).quit) {
					holder.contentLayout.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage(null,
							holder.recommendAvatarView, ImageOptions.defaultAvatarOptions);
					holder.recommendNameView.setText(groups.get(group_position)
							.getName());
					holder.recommendLayout.setVisibility(View.VISIBLE);
				} else {
					holder.recommendLayout.setVisibility(View.GONE);
					holder.contentLayout.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		/** * 拼合群头像 */
		public void loadAvatar(final List<String> urlArray, final ImageView viewToSet, final int deep, final ArrayList<Bitmap> bitmapArrayList,final String cacheKey) {
			new StringBuilder("getArrayImage deep:").append(deep).append(",urlArray:").append(urlArray.size());
			// Images load one at a time: each success appends to bitmapArrayList and starts the
			// next index, and the last one triggers a merge of all collected bitmaps, so three
			// URLs run deep 0, 1, 2 and merge three. A null bitmap ends the chain with no merge,
			// and failures leave the placeholder since only completion is handled.
			ImageLoader.getInstance().loadImage(urlArray.get(deep), ImageOptions.memberAvatarOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,View view, final Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							if (null != loadedImage) {
								bitmapArrayList.add(loadedImage);
								if (deep == urlArray.size() - 1) {// 完成
									Bitmap bitmap = BitmapUtils.mergeBitmap(viewToSet, bitmapArrayList);
									try {
										// The merged bitmap is put into both caches under cacheKey
										// so later draws need no loading. A disk write error is
										// printed and the bitmap is still shown.
										ImageLoader.getInstance().getMemoryCache().put(cacheKey,bitmap);
										ImageLoader.getInstance().getDiskCache().save(cacheKey,bitmap);
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Shown only if the view still carries this key; a recycled
									// view has a different or null tag by now.
									if (cacheKey.equals(viewToSet.getTag())) {
										viewToSet.setImageBitmap(bitmap);
									}
								} else {
									loadAvatar(urlArray, viewToSet, deep + 1,bitmapArrayList,cacheKey);
								}
							}
						}
					});
		}
		
		@Override
		public int getPositionForSection(int section) {// 根据字母获取位置
			// Linear scan returning the first group index whose sort letter equals section ('*'
			// for type "C"), or -1; a group whose letter can't be computed is skipped.
			int count = groups.size();
			for (int i = 0; i < count; i++) {
				new StringBuilder().append(groups.get(i).getName()).append(" ")
						.append(String.valueOf(i));
				try {
					char firstChar = groups.get(i).groupType.equals("C") ? '*' : getSortLetter(groups.get(i).getName())
							.toUpperCase().charAt(0);
					if (firstChar == section) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {// 根据当前位置获取分类的首字母的Char
															// ascii值
			char firstChar = 0;
			// Returns the sort letter as an int, or 0 if it can't be computed; type "C" groups get
			// their name's letter here, not '*'.
			try {
				firstChar = getSortLetter(groups.get(position).getName()).charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return firstChar;
		}

		@Override
		public Object[] getSections() {
			// No section labels are supplied; the side bar gets its letters from sectionLetters
			// instead.
			return null;
		}

		private DisplayImageOptions displayOptions;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Forwarding only happens when the message has a non-empty receiver name and the row is a
		// group, not the search header; otherwise the click does nothing.
		final SessionInfo target = (SessionInfo) parent.getAdapter().getItem(position);
		if(!"".equals(messageInfo.getReceiverName()) && target != null){
			// 标识G代表群组
			target.setSessionName("G" + target.getId());
			target.setId("G" + target.getId());
			Packet p;
			if (target.getId().startsWith("G")) {// 发送群消息
				messageInfo.setMsgType(10);
				target.setId(target.getId().substring(1));// 对方id
				// 消息发送号码，即自己号码，接收号码
				p = new Packet((byte) 44, (byte) 100, selfInfo.getId(), target.getId());
			} else {// 个人消息
				messageInfo.setMsgType(9);
				p = new Packet((byte) 40, (byte) 100, selfInfo.getId(), target.getId());
			}
			new StringBuilder("info.getSubType():").append(messageInfo.format);
			// The forwarded copy has the current user as sender and the group as receiver, keeps
			// the original format, and stores the "G"-prefixed session name as content.
			final ChatMessage chatMessage = new ChatMessage(selfInfo.getId(),
					selfInfo.getName(), target.getId(), target.getName(),messageInfo.getReceiverName(),
					getCurrentTimeString(), selfInfo.getId(),messageInfo.format);
			chatMessage.setMsgType(messageInfo.getMsgType());
			chatMessage.setSelf(true);
			chatMessage.setSessionId(target.getId());
			chatMessage.content = target.getSessionName();
			chatMessage.setPeerId(selfInfo.getPeerId());
			chatMessage.setPriority(ImageOptions
					.randomNum());
			chatMessage.status = ChatMessage.SendState.SENDING;
			// The packet number and the saved message share one random priority value.
			p.num = chatMessage.getPriority();
			// The nickname lookup uses the session name without its "G", that is, the plain group
			// id; when none is found the user's own name is sent.
			String userNickName = ChatManager.getInstance().getNickName(target.getSessionName()
					.substring(1, target.getSessionName().length()), selfInfo.getId(),selfInfo.getId());
			if (userNickName == null) {
				userNickName = selfInfo.getName();
			}
			p.name = userNickName;
			p.setSubField(messageInfo.getReceiverName());
			p.subtype = messageInfo.format;
			new StringBuilder("====发送的：receiveID").append(target.getId());
			new StringBuilder("====发送的：selfInfo.getName()").append(selfInfo.getName());
			new StringBuilder("====发送的：target.getSessionName()").append(target.getSessionName());
			// The packet goes to the dispatcher and the message to the reporter, then the
			// manager's pending items are cleared. Result code 1 with the launching intent is
			// returned to the caller.
			NetService.connectionManager.dispatcher
					.enqueue(new PacketWrapper(p));// 发送packet信息
			NetService.connectionManager.reporter
					.enqueue(chatMessage);// 保存发送信息
			NetService.connectionManager.manager.pendingItems
					.clear();
			InputMethodUtils.hideSoftInput(searchEdit, this);
			setResult(1,getIntent());
			Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onResume() {		
		// Header flags and letters are reset before reloading, so the first ordinary row drawn
		// after the "C" row shows its header again.
		this.letterHeaderShown = false;
		this.letterHeaderPending = true;
		sectionLetters.clear();
		this.groups = (ArrayList) contactManager.getGroups(loginInfo.getId());
		// Each type "C" group is removed and kept in gp, so the last one found wins. When targetId
		// is "G"-prefixed, the group with that id minus the prefix is removed too. The i-- keeps
		// the loop from skipping the element shifted into the freed slot.
		GroupInfo gp= new GroupInfo();
		// 分别判断集合里面有没有“智能群”和发送至目标的群
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).groupType.equals("C")) {
				gp = groups.get(i);
				groups.remove(i);
				i--;
				continue;
			}
			if(targetId.startsWith("G")){//判断是否是群
				if(groups.get(i).getId().equals(targetId.substring(1))){//判断群是否是发送给它的群
					groups.remove(i);
					i--;
				}				
			}
		}
		// The no-group notice is only hidden here, when groups remain after the removals; its
		// starting visibility comes from the layout.
		if(groups.size()!=0){
			noGroupView.setVisibility(View.GONE);
		}
		try {
			Collections.sort(this.groups, this.sortComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//智能群默认排在第0位
		if(gp.getId()!=null){
			// Pinned at index 0 after sorting, so it stays first and its '*' leads sectionLetters.
			groups.add(0, gp);
		}
		
		// 根据输入框输入值的改变来过滤搜索
		filterList(searchEdit.getText().toString());
		// Re-filtering applies any query left in the box to the new list before the adapter is
		// pointed at it.
		listAdapter.groups = groups;
		listAdapter.notifyDataSetChanged();
		// Letters are collected in list order without duplicates, so the side bar shows them in
		// sorted order.
		for (int i = 0; i < groups.size(); i++) {
			try {
				char firstChar = 0;

				// 判断是否智能添加群
				if (groups.get(i).groupType.equals("C")){
					firstChar = '*';
					
					
				} else {
					firstChar = getSortLetter(groups.get(i).getName()).toUpperCase().charAt(0);
				}
					if (!this.sectionLetters.contains(Character.valueOf(firstChar))) {
						this.sectionLetters.add(firstChar);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.sideBar.setB(this.sectionLetters);
		this.sideBar.invalidate();

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int H = mDisplayMetrics.heightPixels;
		ViewGroup.LayoutParams localLayoutParams = this.sideBar
				.getLayoutParams();
		// Side bar height grows with letter count, as 80% of screen height times count/24: 1920 px
		// and 6 letters give 384 px, and 24 letters fill the whole 80%.
		double size = (float) sectionLetters.size();
		localLayoutParams.height = (int) (H * 0.8 * (size * 1 / 24));

		this.sideBar.setLayoutParams(localLayoutParams);

		super.onResume();
	}

		
	/**
	 * Sub-views of a group row, stored as the row's tag so recycled rows skip findViewById.
	 */
	private static final class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView catalogView;
		RelativeLayout recommendLayout;
		ImageView recommendAvatarView;
		TextView recommendNameView;
		LinearLayout contentLayout;
	}
}
