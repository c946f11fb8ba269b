/*
 * Pages through one session's messages in the chat database, keeping the loaded window between two
 * version bounds. onCreate loads forward from the session's seq. After a one-second delay,
 * onRefresh asks for messages below the lower bound and prepends them, while onLoadMore asks for
 * messages above the upper bound and appends them. Each handler moves only the bound it queried,
 * and both hand the combined list to the adapter.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;
import bank.database.SessionDatabase;
import bank.custom.adapter.MessageAdapter;
import bank.scroll.layout.XListView;
import bank.tools.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one session's history starting at its seq. Pull-down loads older messages and
 * load-more loads newer ones.
 */
public class Gp_sessionHisAct extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {
	private TextView titleName;
	private ImageView backIcon;
	private Handler handler;
	private XListView history_list;
	private SessionInfo historyBean;
	private MessageAdapter messageAdapter;
	private ChatDatabase messageStore;
	private SessionDatabase sessionManager;
	private GroupMember currentUser;
	private static String TAG = "Gp_sessionHisAct";
	private ArrayList<ChatMessage> messages;
	/**
	 * Version bounds of the loaded messages: onRefresh queries strictly below oldestSeq and
	 * onLoadMore strictly above newestSeq.
	 */
	private int oldestSeq;
	private int newestSeq;
	private List<ChatMessage> receivedPagedQueue = new ArrayList<ChatMessage>();
	private boolean loadingMsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_seshis_layout);

		handler = new Handler();
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText("聊天记录");
		backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this);// 点击事件

		sessionManager = SessionDatabase.getInstance(appContext);
		currentUser = AppContext.CurrentUser;
		messageStore = ChatDatabase.getInstance(appContext);
		// The session must arrive as the "BeanInfo" extra, because its avatar URL, type, id and
		// seq are read straight away.
		historyBean = (SessionInfo) getIntent().getSerializableExtra("BeanInfo");
		messages = new ArrayList<ChatMessage>();
		history_list = (XListView) findViewById(R.id.gp_list_search_his);
		history_list.setXListViewListener(this);
		history_list.setPullLoadEnable(true);
		messageAdapter = new MessageAdapter(Gp_sessionHisAct.this,
				historyBean.getAvatarUrl());

		// Type 9 is a person chat and 10 a group chat. Any other type leaves mode unset.
		if (historyBean.type == 9) {
			GroupMember bean = new GroupMember();
			bean.setId(historyBean.getId());
			bean.setName(historyBean.getName());
			messageAdapter.chatBean = bean;
			messageAdapter.mode = MessageAdapter.Mode.PERSON;
		} else if (historyBean.type == 10) {
			GroupInfo bean = new GroupInfo();
			bean.setId(historyBean.getId());
			bean.name = historyBean.getName();
			messageAdapter.mode = MessageAdapter.Mode.GROUP;
		}
		// The lower bound starts at the session's seq rather than at the first loaded message's
		// version, so the first pull-down asks for messages before that seq.
		oldestSeq = historyBean.seq;
		ArrayList<ChatMessage> msgList = messageStore.loadNewerMessages(
				currentUser.getId(), historyBean.getSessionName(), historyBean.type,
				oldestSeq);
		// The upper bound is taken from the last loaded message, so this expects the initial load
		// to return at least one message in ascending order.
		newestSeq = msgList.get(msgList.size() - 1).version;
		messages.clear();
		messages = msgList;
		messageAdapter.setMessages(messages);
		history_list.setAdapter(messageAdapter);
		history_list.setSelection(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public final void handleMessage2(Message msg) {

	}

	@Override
	public final void onRefresh() {
		// The handler was created on the main thread in onCreate, so the query runs on the UI
		// thread one second after the pull.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
				msgList = messageStore.loadOlderMessages(currentUser.getId(),
						historyBean.getSessionName(), historyBean.type, oldestSeq - 1);
				if (msgList.size() > 0) {
					ArrayList<ChatMessage> sortedMsgList;
					if (msgList.size() > 1) {
						sortedMsgList = new ArrayList<ChatMessage>();
						// Order is judged from the first two messages only: a descending batch
						// such as 39,38,37 is rebuilt in reverse as 37,38,39, while an ascending
						// batch is used as is.
						boolean needSort = msgList.get(0).version > msgList
								.get(1).version;
						if (needSort) {
							int i = msgList.size() - 1;
							while (i >= 0) {
								sortedMsgList.add(msgList.get(i));
								i--;
							}
							msgList.clear();
						} else {
							sortedMsgList = msgList;
						}
					} else {
						sortedMsgList = msgList;
					}
					// After ordering, the first element is the oldest, so 37 in the example
					// becomes the new lower bound.
					oldestSeq = sortedMsgList.get(0).version;
					// Older messages go in front of the current ones, and the combined list
					// replaces messages.
					sortedMsgList.addAll(messages);
					messages.clear();
					messages = sortedMsgList;

					messageAdapter.setMessages(messages);
				}
				// Called whether or not anything loaded, so the pull header always ends its
				// refreshing state.
				history_list.stopRefresh();
			}
		}, 1000);
	}

	@Override
	public final void onLoadMore() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
				msgList = messageStore.loadNewerMessages(currentUser.getId(),
						historyBean.getSessionName(), historyBean.type, newestSeq + 1);
				if (msgList.size() > 0) {
					ArrayList<ChatMessage> sortedMsgList;
					if (msgList.size() > 1) {
						sortedMsgList = new ArrayList<ChatMessage>();
						boolean needSort = msgList.get(0).version > msgList
								.get(1).version;
						if (needSort) {
							int i = msgList.size() - 1;
							while (i >= 0) {
								sortedMsgList.add(msgList.get(i));
								i--;
							}
							msgList.clear();
						} else {
							sortedMsgList = msgList;
						}
					} else {
						sortedMsgList = msgList;
					}
					// After ordering, the last element is the newest, so its version becomes the
					// new upper bound before the batch is appended.
					newestSeq = sortedMsgList.get(sortedMsgList.size() - 1).version;
					messages.addAll(sortedMsgList);

					messageAdapter.setMessages(messages);
				}
				history_list.stopLoadMore();
			}
		}, 1000);
	}
}
