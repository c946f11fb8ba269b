/*
 * Lists the user's groups sorted by pinyin, with a letter side bar, a search box and section
 * headers. onCreate loads the groups from the chat store, sorts them and hands that same list to
 * GroupAdapter; typing filters by a substring of the name or a prefix of its pinyin into a list
 * that replaces the adapter's items. Tapping a group resets its unread counts and prefixes its
 * session id with "G". For type 10 it also picks a sync task by comparing two stored sequence
 * numbers and opens the group chat for result 5. GroupAdapter gets each row's letter from
 * sectionOf and shows a header only on the first row with that letter.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.ui.ListActionDialog;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.tools.ChatDatabase;
import bank.tools.DialogFactory;
import bank.tools.ImageOptions;
import bank.tools.PinyinComparator;

import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyGroupActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	private static String TAG = "ContactsActivity";
	private ArrayList<GroupInfo> groups;
	ListView listView;
	GroupAdapter adapter;
	private GroupMember currentUser;
	private SqliteUserStore repository;
	private ChatManager dao;
	private ChatDatabase groupManager;
	private TextView titleText;
	private TextView rightTv;
	private ImageView backIcon;
	private SessionDatabase groupDao;
	private ListActionDialog quitDialog;
	private PinyinHelper searchWidget;
	private PinyinComparator pinyinComparator;
	private EditText searchEdit;
	private SideBar sideBar;
	private TextView dialogText;

	/**
	 * Converts only the first character of the title to pinyin and returns that pinyin's first
	 * letter in upper case, or "#" when the letter is not A to Z; a pinyin of "zhang" gives "Z",
	 * one of "1" gives "#". Returns null when the pinyin is null or empty, and callers wrap it in
	 * try blocks, so a row that cannot be mapped is skipped.
	 */
	public static String sectionOf(String title) {
		PinyinHelper convertor = new PinyinHelper();
		String firstword = title.substring(0, 1);
		String result = convertor.toPinyin(firstword);
		if (result == null || "".equals(result))
			return null;
		result = result.substring(0, 1).toUpperCase();
		if (!result.matches("[A-Z]"))
			result = "#";
		else
			result = result.toUpperCase();
		return result;
	}

	@Override
	public final void handleMessage2(Message message) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_my_group);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 跳到该字母对应分组的第一项
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no group has that letter, so the list stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		listView = (ListView) findViewById(R.id.country_lvcountry);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		rightTv = (TextView) findViewById(R.id.rightTv);
		rightTv.setVisibility(View.GONE);
		searchEdit = (EditText) findViewById(R.id.et_search);
		titleText.setText("我的群组");
		rightTv.setBackgroundResource(R.drawable.gp_fzz);
		backIcon.setOnClickListener(this);
		rightTv.setOnClickListener(this);
		searchWidget = PinyinHelper.getInstance();
		pinyinComparator = new PinyinComparator();
		groupDao = SessionDatabase.getInstance(this);
		quitDialog = DialogFactory.createDialog(this,
				R.array.gp_group_quit);
		dao = ChatManager.getInstance();
		repository = SqliteUserStore.getInstance(appContext);
		groupManager = ChatDatabase.getInstance(appContext);
		currentUser = AppContext.CurrentUser;
		// The store's list is cast to ArrayList and sorted in place; a failed sort is printed and
		// the list is shown in store order.
		groups = (ArrayList<GroupInfo>) dao.getGroups(currentUser.getId());
		try {
			Collections.sort(groups, pinyinComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new GroupAdapter(groups);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 按群名或群名拼音过滤
				String nickName = s.toString();
				List<GroupInfo> groupsList = new ArrayList<GroupInfo>();
				if (TextUtils.isEmpty(nickName)) {
					// The full list is reused, not copied, so the sort below reorders groups
					// itself.
					groupsList = groups;
				} else {
					groupsList.clear();
					for (GroupInfo mName : groups) {
						String GroupName = mName.getName();
						if (GroupName.indexOf(s.toString()) != -1
								|| searchWidget.toPinyin(GroupName)
										.startsWith(s.toString())) {
							groupsList.add(mName);
						}
					}
				}
				try {
					Collections.sort(groupsList, pinyinComparator);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The adapter's items field is replaced directly, and getView and the section
				// lookups then index the filtered list.
				adapter.items = groupsList;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every non-null row gets its counts reset, its session id set and the preference written,
		// but only type 10 opens a chat.
		if (parent.getAdapter().getItem(position) != null) {
			SessionInfo bean = (SessionInfo) parent.getAdapter().getItem(
					position);
			bean.unreadCount = 0;
			bean.atCount = 0;
			String gid = null;
			// The session id carries a "G" prefix: "G15" stays as it is and "15" becomes "G15".
			String param = bean.getId().startsWith("G") ? bean.getId() : "G" + bean.getId();
			bean.setSessionId(param);
			AppContext.preferences.put("sessionName", bean.getSessionId());
			if (bean.type == 10) {
				int lastSeq;
				int lastNearSeq;
				try {
					Intent intent = new Intent(this, RtxGroupActivity.class);
					String beanId = bean.getId();
					// The bean's own id loses its leading "G" before the chat screen receives it,
					// so "G15" becomes "15" while the session id stays "G15".
					if (beanId.startsWith("G")) {
						int index = beanId.indexOf("G") + 1;
						gid = beanId.substring(index);
						bean.setId(gid);
					}
					// Both sequence numbers are looked up by user id and prefixed session id. When
					// the session store's last seq equals the chat store's last near seq,
					// MessageSyncTask runs, otherwise SessionSyncTask; both receive the session id
					// and the session store's seq as strings, for example {"G15", "120"}.
					lastSeq = groupDao.getLastSeq(currentUser.getId(),
							bean.getSessionId());
					lastNearSeq = AppContext.chatDatabase.getLastNearSeq(
							currentUser.getId(), bean.getSessionId());
					String[] tasks = { bean.getSessionId(),
							String.valueOf(lastSeq) };
					if (lastSeq == lastNearSeq) {
						new MessageSyncTask().execute(tasks);
						intent.putExtra("Bean", bean);
						startActivityForResult(intent, 5);
					} else {
						new SessionSyncTask().execute(tasks);
						intent.putExtra("Bean", bean);
						startActivityForResult(intent, 5);
					}
				} catch (Exception e) {
					// Any exception in the block above falls back to the highest stored seq for
					// the group id (without its "G") with type 10, followed by a message sync.
					Intent intent = new Intent(this, RtxGroupActivity.class);
					String beanId = bean.getId();
					if (beanId.startsWith("G")) {
						int index = beanId.indexOf("G") + 1;
						gid = beanId.substring(index);
						bean.setId(gid);
					}
					// Unlike the lookups above, getMaxSeq takes the stripped id and the type 10.
					lastSeq = AppContext.chatDatabase.getMaxSeq(currentUser.getId(), bean.getId(),
							10);
					String[] tasks = { bean.getSessionId(),
							String.valueOf(lastSeq) };
					new MessageSyncTask().execute(tasks);
					intent.putExtra("Bean", bean);
					startActivityForResult(intent, 5);
				}
			}
		}
	}

	/**
	 * Sections are keyed by the character code of the letter from sectionOf. The side bar passes
	 * the touched letter's character and getView passes the row's own section, so both lookups use
	 * the same key.
	 */
	public final class GroupAdapter extends BaseAdapter implements
			SectionIndexer {
		/**
		 * Read directly, and replaced by the search watcher; positions refer to whichever list is
		 * currently assigned.
		 */
		List<GroupInfo> items = null;
		private DisplayImageOptions displayOptions;

		public GroupAdapter(List<GroupInfo> items) {
			this.items = items;
			// Group heads show the default group drawable while loading, for an empty URI and on
			// failure, with corners rounded by a radius of 10 and caching in memory and on disk.
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.gp_grouphead)
					.showImageForEmptyUri(R.drawable.gp_grouphead)
					.showImageOnFail(R.drawable.gp_grouphead)
					.displayer(new RoundedBitmapDisplayer(10))
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).build();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Scans the rows in order and returns the first one whose letter equals the requested
		 * character, so section 'Z' (90) gives the index of the first Z row. Rows whose name
		 * cannot be mapped are skipped, and -1 is returned when nothing matches.
		 */
		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				try {
					String l = sectionOf(items.get(i).getName())
							.toUpperCase();
					char firstChar = l.toUpperCase().charAt(0);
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
		public int getSectionForPosition(int position) {
			// Returns the character code of the row's letter, for example 65 for 'A', or 0 when
			// the name cannot be mapped.
			try {
				return sectionOf(items.get(position).getName())
						.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MyGroupActivity.this)
						.inflate(R.layout.gp_item_contacts_listview, null);
				holder.headIcon = (ImageView) convertView
						.findViewById(R.id.iv_head);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name_contacts);
				holder.catalogText = (TextView) convertView
						.findViewById(R.id.catalog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The header shows only when this row is the first row with its letter. Recycled views
			// must be hidden explicitly, or they would keep an earlier row's header.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				holder.catalogText.setVisibility(View.VISIBLE);
				try {
					holder.catalogText.setText(sectionOf(items.get(position)
							.getName()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				holder.catalogText.setVisibility(View.GONE);
			}
			String headUrl = items.get(position).getHeadUrl();
			// The marker "IMAGE_GROUP_DEFAULT" becomes null so that the loader shows the default
			// group drawable set for empty URIs.
			if (headUrl.equals("IMAGE_GROUP_DEFAULT")) {
				headUrl = null;
			}
			ImageLoader.getInstance().displayImage(headUrl, holder.headIcon,
					displayOptions, null);
			holder.nameText.setText(items.get(position).getName());
			return convertView;
		}
	}

	/**
	 * Holds a row's three views in the row's tag, so recycled rows skip findViewById.
	 */
	private static final class ViewHolder {
		ImageView headIcon;
		TextView nameText;
		TextView catalogText;
	}
}
