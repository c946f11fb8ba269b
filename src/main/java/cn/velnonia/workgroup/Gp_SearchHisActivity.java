/*
 * Shows a chat session's stored history from ChatDatabase and lets the user page through it and
 * search it. The loaded window is held in messages, ordered by ascending version, with minSeq and
 * maxSeq as its lowest and highest versions. Pull-to-refresh puts older rows below minSeq at the
 * front, and load-more appends rows above maxSeq; each runs after a one-second delay on handler. A
 * keyword search replaces the window with rows from the first hit onward, so later paging
 * continues from there. The search button also acts as cancel: with an empty box it closes the
 * screen.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;
import bank.custom.adapter.MessageAdapter;
import bank.scroll.layout.XListView;
import bank.scroll.layout.XListView.XListViewListener;
import bank.tools.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 群搜索聊天记录
 */
public class Gp_SearchHisActivity extends BaseActivity implements
		TextWatcher, OnClickListener, XListViewListener {

	/** 搜索输入框**/
	private EditText searchInput;
	/** 搜索按钮**/
	private Button searchButton;
	/** 无搜索结果显示**/
	private TextView noResultText;
	/** 没有聊天记录显示**/
	private TextView noHistoryText;
	/** xlist控件**/
	private XListView historyList;
	/** 聊天信息适配器**/
	private MessageAdapter historyAdapter;
	/** 延时任务处理**/
	private Handler handler;
	/** 消息集合**/
	private ArrayList<ChatMessage> messages;
	/**  当前用户信息对象 **/
	private GroupMember selfMember;
	/** 拉取最新消息起始值**/
	private int maxSeq;
	/** 查看历史消息起始值**/
	private int minSeq;
	/** 会话信息对象**/
	private SessionInfo chatTarget;
	/**
	 * historyManager and messageStore both come from ChatDatabase.getInstance(appContext). The
	 * history queries in this class all go through messageStore.
	 */
	private ChatDatabase historyManager;
	/** 消息数据库操作对象**/
	private ChatDatabase messageStore;
	private List<ChatMessage> pendingMessages = new ArrayList<ChatMessage>();
	/** 是否处于搜索状态**/
	private boolean searching = false;

	private static String TAG = "Gp_SearchHisActivity";
	
	/** 初始化视图 **/
	private void initView() {
		// The Handler is created on the main thread during onCreate, so the delayed Runnables in
		// onRefresh and onLoadMore run there and can update the views.
		handler = new Handler();

		searchButton = (Button) findViewById(R.id.gp_find_his);
		searchButton.setOnClickListener(this);
		
		noResultText = (TextView) findViewById(R.id.tv_noresult);
		noHistoryText = (TextView) findViewById(R.id.tv_nohis);
		
		searchInput = (EditText) findViewById(R.id.gp_name_search_his);
		//监听文本内容变化
		searchInput.addTextChangedListener(this);

		historyManager = ChatDatabase.getInstance(appContext);
		//获取当前用户信息
		selfMember = AppContext.CurrentUser;
		//获取消息数据库对象
		messageStore = ChatDatabase.getInstance(appContext);
		
		//获取会话信息对象
		chatTarget = (SessionInfo) getIntent().getSerializableExtra("GroupInfo");
		messages = new ArrayList<ChatMessage>();

		// loadHistory runs last, because it needs chatTarget, selfMember and messageStore to be
		// set.
		loadHistory();
	}

	/** 加载聊天记录**/
	private void loadHistory() {
		historyList = (XListView) findViewById(R.id.gp_list_search_his);
		historyList.setXListViewListener(this);
		historyList.setPullLoadEnable(true);
		//初始化适配器
		historyAdapter = new MessageAdapter(this, chatTarget.getAvatarUrl());
		
		// Type 10 marks a group chat, and type 9 reads the "GroupInfo" extra as the GroupMember
		// chatted with. Any other type leaves mode unset.
		if (chatTarget.type == 10) {
			historyAdapter.mode = MessageAdapter.Mode.GROUP;
		} else if (chatTarget.type == 9) {
			historyAdapter.mode = MessageAdapter.Mode.PERSON;
			historyAdapter.chatBean = (GroupMember) getIntent().getSerializableExtra("GroupInfo");
		}
		//获取最大起始值
		maxSeq = messageStore.getMaxSeq(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type);
		new StringBuilder().append(TAG).append(" maxSeq:");
		String.valueOf(maxSeq);
		// maxSeq+1 is passed as the bound, one above the highest version getMaxSeq reported for
		// this user, target and type.
		messages = messageStore.loadOlderMessages(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type, maxSeq+1);
		if (messages.size() > 0) {
			noHistoryText.setVisibility(View.GONE);
			// Rows may arrive newest first. Comparing the first two versions detects this, and the
			// list is then reversed so it ascends. Example: versions 30, 29, 28 become 28, 29, 30,
			// giving minSeq 28 and putting the newest row at the last index. A single row skips
			// the check.
			if (messages.size() > 1) {
				ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
				if (messages.get(0).version > messages.get(1).version) {
					for (int i = messages.size()-1; i >= 0 ; i--) {
						mList.add(messages.get(i));
					}
					messages.clear();
					messages = mList;
				}
			}
			minSeq = messages.get(0).version;
			for (int i = 0; i < messages.size(); i++) {
				new StringBuilder().append(TAG).append(" Seq:");
				String.valueOf(messages.get(i).version);
			}
			new StringBuilder().append(TAG).append(" minSeq:");
			String.valueOf(minSeq);
			
			// The adapter is attached only when history exists. With no history, noHistoryText is
			// shown and the list gets no adapter.
			historyList.setAdapter(historyAdapter);
			historyAdapter.setMessages(messages);
			// Scrolls to the last index, which after the reversal above holds the highest version.
			historyList.setSelection(messages.size()-1);
		} else {
			noHistoryText.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public final void onRefresh() {
		// After one second this fetches rows below the window, using minSeq-1 as the bound, and
		// orders them ascending. It puts them ahead of the current window and lowers minSeq to
		// their first version. stopRefresh runs even when nothing came back, so the pull indicator
		// always ends.
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				ArrayList<ChatMessage> messagesList = new ArrayList<ChatMessage>();
				messagesList = messageStore.loadOlderMessages(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type,  minSeq-1);
				if (messagesList.size() > 0) {
					if (messagesList.size() > 1) {
						ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
						if (messagesList.get(0).version > messagesList.get(1).version) {
							for (int i = messagesList.size()-1; i >= 0 ; i--) {
								mList.add(messagesList.get(i));
							}
							messagesList.clear();
							messagesList = mList;
						}
					}
					minSeq = messagesList.get(0).version;
					// The older batch comes first and the previous window follows, so the combined
					// list still ascends by version.
					messagesList.addAll(messages);
					messages.clear();;
					messages = messagesList;
					for (int i = 0; i < messages.size(); i++) {
						new StringBuilder().append(TAG).append(" gp_msg: ");
						messages.get(i);
					}
			    	historyAdapter.setMessages(messages);
				}
				historyList.stopRefresh();
			}
		}, 1000);
	}

	@Override
	public final void handleMessage2(Message msg) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// An empty box means not searching: the button reads "取消" and a click finishes the screen.
		// Any text switches it to "确定", so a click runs the search. Clearing the box also hides
		// the no-result text and shows the list again.
		if (s.length() ==0) {
			searching = false;
			searchButton.setText("取消");
			noResultText.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
		} else {
			searching = true;
			searchButton.setText("确定");
		}
		// Only when the box is cleared and the window is empty are rows from minSeq upward
		// reloaded and appended, with maxSeq moved to the last version. This happens, for example,
		// after a search whose follow-up load returned no rows.
		if (s.length() == 0 && messages.size() == 0) {
			ArrayList<ChatMessage> messagesList = messageStore.loadNewerMessages(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type,  minSeq);
			if (messagesList.size() > 0) {
				if (messagesList.size() > 1) {
					ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
					if (messagesList.get(0).version > messagesList.get(1).version) {
						for (int i = messagesList.size()-1; i >= 0 ; i--) {
							mList.add(messagesList.get(i));
						}
						messagesList.clear();
						messagesList = mList;
					}
				}
				maxSeq = messagesList.get(messagesList.size()-1).version;
				messages.addAll(messagesList);
				for(int i = 0; i<messages.size();i++) {
					new StringBuilder().append(TAG).append(" gp_msg: ");
					messages.get(i);
				}

				historyAdapter.setMessages(messages);
			}
			historyList.stopLoadMore();
		}
	}
	
	@Override
	public final void onLoadMore() {
		// Works like onRefresh in the other direction. The bound is maxSeq+1, the batch is
		// appended after the window, and maxSeq becomes the batch's last version.
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				String tag = TAG;
				ArrayList<ChatMessage> messagesList = new ArrayList<ChatMessage>();
				messagesList = messageStore.loadNewerMessages(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type,  maxSeq+1);
				if (messagesList.size() > 0) {
					if (messagesList.size() > 1) {
						ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
						if (messagesList.get(0).version > messagesList.get(1).version) {
							for (int i = messagesList.size()-1; i >= 0 ; i--) {
								mList.add(messagesList.get(i));
							}
							messagesList.clear();
							messagesList = mList;
						}
					}
					maxSeq = messagesList.get(messagesList.size()-1).version;
					messages.addAll(messagesList);
					for(int i = 0; i<messages.size();i++) {
						new StringBuilder().append(TAG).append(" gp_msg: ");
						messages.get(i);
					}
					historyAdapter.setMessages(messages);
				}
				historyList.stopLoadMore();
			}
		}, 1000);
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gp_find_his: //搜索
			if (searching) {
				// The search uses AppContext.chatDatabase with the trimmed input, filtered by the
				// current user and the session target.
				List<ChatMessage> msgList = AppContext.chatDatabase.searchMessages(selfMember.getUserId(),
						chatTarget.getTargetId(), searchInput.getText().toString().trim());
				if (msgList.size() > 0 ) {
					historyList.setVisibility(View.VISIBLE);
					noResultText.setVisibility(View.GONE);
					// The first hit's version becomes minSeq, and rows are loaded upward from it.
					// The window then starts at that hit, and setSelection(0) scrolls to it.
					minSeq = msgList.get(0).version;
					ArrayList<ChatMessage> messagesList = messageStore.loadNewerMessages(selfMember.getUserId(), chatTarget.getTargetId(), chatTarget.type,  minSeq);
					if (messagesList.size() > 1) {
						ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
						if (messagesList.get(0).version > messagesList.get(1).version) {
							for (int i = messagesList.size()-1; i >= 0 ; i--) {
								mList.add(messagesList.get(i));
							}
							messagesList.clear();
							messagesList = mList;
						}
					}
					// maxSeq changes only if rows came back; otherwise the earlier value stays.
					if (messagesList.size() > 0 ) {
						maxSeq = messagesList.get(messagesList.size()-1).version;
					}
					
					messages.clear();
					// messages is replaced, so onRefresh and onLoadMore page outward from this new
					// window.
					messages = messagesList;
					
					historyAdapter.setMessages(messages);
					historyList.setSelection(0);
					
				} else {
					// The no-result text is shown only when history exists. An empty session keeps
					// its no-history message instead.
					if (noHistoryText.getVisibility() == View.GONE) {
						noResultText.setVisibility(View.VISIBLE);
						historyList.setVisibility(View.GONE);
					}
				}
			} else {
				this.finish();
			}
			break;
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_searchhistory);
		initView();
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}



}
