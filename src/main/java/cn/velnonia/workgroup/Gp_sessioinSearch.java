/*
 * Searches groups, users and conversation summaries by the typed keyword and shows each result set
 * in its own list section, hiding a section and its header when it has no matches. A search runs
 * after every text change and again on a send or Enter action from the keyboard. onTextChanged
 * first hides and clears all three sections, and afterTextChanged then queries and refills them.
 * Tapping a user opens a person card, tapping a group opens the group chat after comparing two
 * stored seq values, and tapping a history entry opens its record list. The search-more row opens
 * a web view whose query carries the encoded user id and the keyword.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatConnection;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.database.SessionDatabase;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.custom.adapter.ContactSearchAdapter;
import bank.custom.adapter.GroupSearchAdapter;
import bank.custom.adapter.MessageSearchAdapter;
import bank.custom.adapter.MyListView;
import bank.tools.SessionEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the click listener for the add button, the cancel text and the search-more
 * row, as the text watcher of the search box, and as the item listener of the history list; the
 * friend and group lists use their own anonymous listeners.
 */
public class Gp_sessioinSearch extends BaseActivity implements
		View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
	EditText search_history;
	MyListView group_list, history_list, friend_list;

	TextView group_head, header2, head3;
	private ScrollView scrollView;
	private Button addIB;
	private TextView gp_tv_cancel;
	SessionDatabase sessionManager;
	GroupSearchAdapter groupAdapter;
	MessageSearchAdapter historyAdapter;
	ContactSearchAdapter friendAdapter;
	List<GroupInfo> groupList;
	List<SessionInfo> historyList;
	List<GroupMember> friendList;
	ChatManager service;
	SqliteUserStore dao22;
	/**
	 * Read once in onCreate; its id is passed to every search and goes into every session key
	 * built here.
	 */
	GroupMember currUser;
	private RelativeLayout searchMore;
	/**
	 * Used only to encode the current user id inside the search-more link.
	 */
	private SessionEncoder encoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_search_layout);

		sessionManager = SessionDatabase.getInstance(this);

		encoder = new SessionEncoder();
		addIB = (Button) findViewById(R.id.bt_add);
		addIB.setOnClickListener(this);// 点击事件

		scrollView = (ScrollView) findViewById(R.id.scrollView);

		// 群组服务
		service = ChatManager.getInstance();
		// 好友服务
		dao22 = SqliteUserStore
				.getInstance(appContext);

		currUser = AppContext.CurrentUser;

		search_history = (EditText) findViewById(R.id.gp_name_search);
		search_history.addTextChangedListener(this);// 添加监听事件
		// The listener reads group_head, the lists and the adapters, which are assigned further
		// down in onCreate; this works because it only runs on a later keyboard action, after
		// onCreate has returned.
		search_history.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Reacts to the IME send action, or to any key event carrying Enter, since some
				// keyboards deliver Enter as a key event with no action id.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String key = search_history.getText().toString().trim();
					List<GroupInfo> rs = new ArrayList<GroupInfo>();
					// An empty or all-space key skips the query, so rs stays empty and the group
					// section is hidden.
					if (!"".equals(key)) {
						rs = service.searchGroups(key, currUser.getId());
					}

					if (rs.size() == 0) {
						group_head.setVisibility(View.GONE);
						group_list.setVisibility(View.GONE);
						groupList.clear();
					} else {
						group_head.setVisibility(View.VISIBLE);
						group_list.setVisibility(View.VISIBLE);
						groupList.clear();

						// Drops later groups whose id was already seen and keeps the first
						// occurrence in order; i-- re-examines the element that shifted into slot
						// i. For ids A,B,A,C, removing at i=2 leaves A,B,C, and i returns to 2 to
						// check C.
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < rs.size(); i++) {
							if (!map.containsKey(rs.get(i).getId()))
								map.put(rs.get(i).getId(), "1");
							else {
								rs.remove(i);
								i--;
							}
						}

						groupList.addAll(rs);
						groupAdapter.notifyDataSetChanged();
					}

					List<GroupMember> l = new ArrayList<GroupMember>();
					if (!"".equals(key)) {
						l = dao22.searchUsersByName(key, currUser.getId());
					}

					if (l.size() == 0) {
						friend_list.setVisibility(View.GONE);
						header2.setVisibility(View.GONE);
						friendList.clear();
					} else {
						friend_list.setVisibility(View.VISIBLE);
						header2.setVisibility(View.VISIBLE);
						friendList.clear();
						friendList.addAll(l);
						friendAdapter.notifyDataSetChanged();
					}

					List<SessionInfo> rs1 = new ArrayList<SessionInfo>();
					if (!"".equals(key)) {
						rs1 = AppContext.chatDatabase.loadConversationSummaries(key,
								currUser.getId());
					}

					if (rs1.size() == 0) {
						head3.setVisibility(View.GONE);
						history_list.setVisibility(View.GONE);
						historyList.clear();
					} else {
						head3.setVisibility(View.VISIBLE);
						history_list.setVisibility(View.VISIBLE);
						historyList.clear();
						historyList.addAll(rs1);
						historyAdapter.notifyDataSetChanged();
					}
					// Returning true consumes the action, so the key or IME event is not handled
					// again.
					return true;
				}
				return false;
			}
		});

		// These headers are assigned after the text watcher and editor listener are attached, so
		// no text change may happen before this point in onCreate.
		group_head = (TextView) findViewById(R.id.textView1);
		head3 = (TextView) findViewById(R.id.textView3);
		header2 = (TextView) findViewById(R.id.textView1111);
		gp_tv_cancel = (TextView) findViewById(R.id.gp_tv_cancel);
		gp_tv_cancel.setOnClickListener(this);

		// 好友列表
		friend_list = (MyListView) findViewById(R.id.gp_seafriend_list);
		friendList = new ArrayList<GroupMember>();
		friendAdapter = new ContactSearchAdapter(this, friendList);
		friend_list.setAdapter(friendAdapter);
		friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 点击好友列表中的某一项时的回调，即打开个人名片界面
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SessionInfo bean = friendAdapter.getItemAt(position);
				bean.unreadCount = 0;
				bean.top = 0;
				// The key is built from the type byte, the current user id and the tapped item's
				// id. It is stored both in preferences under "sessionName" and as the bean's name,
				// and the bean is then handed to the person card as "info".
				String name = ChatConnection.buildSessionKey(
						(byte) 8, currUser.getId(), bean.getId());
				bean.setName(name);
				AppContext.preferences.put("sessionName", name);
				try {
					Intent intent = new Intent(Gp_sessioinSearch.this,
							RtxPersonCardsActivity.class);
					sessionManager.getLastSeq(currUser.getId(),
							bean.getName());
					intent.putExtra("info", bean);
					intent.putExtra("needzhuan", "no");
					// The friend and group lists both start their screens with request code 5.
					startActivityForResult(intent, 5);

				} catch (Exception e) {
				}

			}
		});

		// 最近聊天的群组
		group_list = (MyListView) findViewById(R.id.gp_seagroup_list);
		groupList = new ArrayList<GroupInfo>();
		groupAdapter = new GroupSearchAdapter(this, groupList);
		group_list.setAdapter(groupAdapter);
		// 历史记录
		history_list = (MyListView) findViewById(R.id.gp_seahis_list);
		historyList = new ArrayList<SessionInfo>();
		historyAdapter = new MessageSearchAdapter(this, historyList);
		history_list.setAdapter(historyAdapter);
		history_list.setOnItemClickListener(this);
		// 群组列表
		group_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 点击群组列表中的某一项时的回调，即启动群组聊天界面
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SessionInfo bean = groupAdapter.getItemAt(position);
				// The session key is built from the id before any leading "G" is stripped below,
				// so the key keeps the prefix while the bean passed on does not.
				String name = ChatConnection.buildSessionKey(
						(byte) 12, currUser.getId(), bean.getId());
				AppContext.preferences.put("sessionName", name);
				bean.setName(name);
				try {

					Intent intent = new Intent(Gp_sessioinSearch.this,
							RtxGroupActivity.class);
					// Because the id starts with "G", indexOf returns 0 and the substring begins
					// at 1, so "G42" becomes "42".
					if (bean.getId().startsWith("G")) {
						bean.setId(bean.getId().substring(
								bean.getId().indexOf("G") + 1));
					}
					int lastSeq = sessionManager.getLastSeq(
							currUser.getId(), bean.getName());
					int lastSeq2 = AppContext.chatDatabase.getLastNearSeq(
							currUser.getId(), bean.getName());
					// When the seq from the session store matches the nearest seq in the chat
					// database, a MessageSyncTask is launched from that seq before the chat opens
					// with needzhuan=no. Otherwise needRefresh is cleared, the chat opens first,
					// and a SessionSyncTask is launched from the same seq.
					if (lastSeq == lastSeq2) {
						// Both tasks take the session name and the seq as their two string
						// parameters.
						String[] params = new String[2];
						params[0] = bean.getName();
						params[1] = String.valueOf(lastSeq);
						new MessageSyncTask().execute(params);
						intent.putExtra("Bean", bean);
						intent.putExtra("needzhuan", "no");
						startActivityForResult(intent, 5);
					} else {
						AppContext.needRefresh = false;
						intent.putExtra("Bean", bean);
						startActivityForResult(intent, 5);
						String[] params = new String[2];
						params[0] = bean.getName();
						params[1] = String.valueOf(lastSeq);
						new SessionSyncTask().execute(params);
					}

				} catch (Exception e) {
				}

			}
		});

		searchMore = (RelativeLayout) findViewById(R.id.searchmore);
		searchMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The cancel text and the add button both close the screen.
		switch (v.getId()) {
		case R.id.gp_tv_cancel:
			this.finish();
			break;
		case R.id.searchmore:
			Intent mIntent = new Intent(Gp_sessioinSearch.this,
					UrlWebViewActivity.class);
			// The user id goes through the encoder and is appended after acc=php. The keyword is
			// the untrimmed box text passed through Uri.encode, so spaces and characters such as &
			// or ? do not break the query string.
			mIntent.putExtra(
					"webview",
					"http://" + AppContext.serverHost("203.0.113.10") + ":8080/sjzb/index.php/Home/Index/searchDataReport.html?"
							+ "acc=php"
							+ encoder.encode(currUser.getId())
							+ "&keyword="
							+ Uri.encode(search_history
							.getText().toString()));
			new StringBuilder()
					.append("http://" + AppContext.serverHost("203.0.113.10") + ":8080/sjzb/index.php/Home/Index/searchDataReport.html?")
					.append("acc=php"
							+ encoder.encode(currUser.getId())
							+ "&keyword="
							+ search_history.getText().toString());
			mIntent.putExtra("title", "图文推送");
			startActivity(mIntent);
			break;
		case R.id.bt_add:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = search_history.getText().toString().trim();
		// An empty key hides the whole result scroll view and shows the add button; any text shows
		// the results and hides the button.
		if (key.length() == 0) {
			scrollView.setVisibility(View.GONE);
			addIB.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.VISIBLE);
			addIB.setVisibility(View.GONE);
		}

		// Repeats the three queries of the editor action, so every keystroke runs all three
		// searches on the main thread.
		List<GroupInfo> rs = new ArrayList<GroupInfo>();
		if (!"".equals(key)) {
			rs = service.searchGroups(key, currUser.getId());
		}

		if (rs.size() == 0) {
			group_head.setVisibility(View.GONE);
			group_list.setVisibility(View.GONE);
			groupList.clear();
		} else {
			group_head.setVisibility(View.VISIBLE);
			group_list.setVisibility(View.VISIBLE);
			groupList.clear();

			// Same duplicate-id filter as the editor action, keeping the first group with each id.
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < rs.size(); i++) {
				if (!map.containsKey(rs.get(i).getId()))
					map.put(rs.get(i).getId(), "1");
				else {
					rs.remove(i);
					i--;
				}
			}

			groupList.addAll(rs);
			groupAdapter.notifyDataSetChanged();
		}

		// Fills the friend section from the user store, searching by name within the current
		// user's scope.
		List<GroupMember> l = new ArrayList<GroupMember>();
		if (!"".equals(key)) {
			l = dao22.searchUsersByName(key, currUser.getId());
		}

		if (l.size() == 0) {
			header2.setVisibility(View.GONE);
			friend_list.setVisibility(View.GONE);
			friendList.clear();
		} else {
			header2.setVisibility(View.VISIBLE);
			friend_list.setVisibility(View.VISIBLE);
			friendList.clear();
			friendList.addAll(l);
			friendAdapter.notifyDataSetChanged();
		}

		// Fills the history section from the chat database's conversation summaries that match the
		// key.
		List<SessionInfo> rs1 = new ArrayList<SessionInfo>();
		if (!"".equals(key)) {
			rs1 = AppContext.chatDatabase.loadConversationSummaries(key, currUser.getId());
		}

		if (rs1.size() == 0) {
			head3.setVisibility(View.GONE);
			history_list.setVisibility(View.GONE);
			historyList.clear();
		} else {
			head3.setVisibility(View.VISIBLE);
			history_list.setVisibility(View.VISIBLE);
			historyList.clear();
			historyList.addAll(rs1);
			historyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Android calls this before afterTextChanged for each edit, so the clearing here always
	 * happens first and afterTextChanged then refills whatever matches.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 输入变化时先隐藏并清空所有结果
		group_head.setVisibility(View.GONE);
		group_list.setVisibility(View.GONE);
		head3.setVisibility(View.GONE);
		history_list.setVisibility(View.GONE);
		header2.setVisibility(View.GONE);
		friend_list.setVisibility(View.GONE);
		// The adapters are not notified here; the sections stay hidden until afterTextChanged
		// refills the lists and calls notifyDataSetChanged.
		groupList.clear();
		historyList.clear();
		friendList.clear();
	}

	@Override
	public final void handleMessage2(Message msg) {

	}

	/**
	 * Opens the record list for the tapped conversation, passing it as "hisgp" and the trimmed
	 * keyword as "seatext".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 跳转至聊天历史页面
		SessionInfo sBean = historyAdapter.getItemAt(position);
		Intent i = new Intent(Gp_sessioinSearch.this, Gp_hisrecordlist.class);
		i.putExtra("hisgp", sBean);
		i.putExtra("seatext", search_history.getText().toString().trim());
		startActivity(i);
	}
}
