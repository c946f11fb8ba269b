/*
 * Runs the one-to-one chat screen against a local StubServer, with lisi logged in as a second IM
 * client wherever a reply or delivery is checked. Each test signs zhangsan in through ChatLogin,
 * builds RtxChatActivity from the same GroupMember intent the list uses, and drives it through the
 * input, the send button, the long-press menu or the pull-down refresh. Results are read from what
 * lisi's client receives, or from the activity's message adapter, whose rows are rendered through
 * getView. Tests share only the static app state that ChatLogin.freshProcess resets and the clock
 * offset that teardown puts back.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.database.SessionDatabase;
import bank.net.ChatMessage;
import bank.service.NetService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ImTestClient;
import server.StubServer;

/**
 * The one-to-one chat of zhangsan (10001) with lisi (10002), opened as the conversation list
 * opens it, against the IM stand-in; lisi is a second client on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtxChatActivityTest {
	/**
	 * Key for the chat in the preferences, the history table and the sequence store, built from
	 * the ids of the two users.
	 */
	private static final String SESSION = "F2F_10001_10002";

	/**
	 * Assigned only by the tests that need it, so each may still be null at teardown.
	 */
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi;

	@Before
	public void startServer() throws Exception {
		// Runs before the server starts, so the IM login of every test begins from ChatLogin's
		// fresh state.
		ChatLogin.freshProcess();
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() throws Exception {
		// The try and finally make sure the server port is freed even if closing the client or the
		// service throws.
		try {
			// One test moves the app clock two minutes ahead; if the offset stayed, later tests
			// would see their messages as overdue.
			BaseActivity.timeOffset = 0;
			if (lisi != null) {
				lisi.close();
			}
			if (service != null) {
				service.destroy();
			}
		} finally {
			// Null when a test has already stopped the server itself.
			if (server != null) {
				server.stop();
			}
		}
	}

	private RtxChatActivity openChat() {
		return openChat("10002", SESSION);
	}

	private RtxChatActivity openChat(String userId, String session) {
		return chatController(userId, session).get();
	}

	/**
	 * Stores the session name in the preferences before setup(), because setup() creates and
	 * resumes the activity, which reads the chat from the intent right away.
	 */
	private ActivityController<RtxChatActivity> chatController(String userId, String session) {
		GroupMember bean = new GroupMember();
		bean.setId(userId);
		bean.setName("李四");
		bean.setSessionName(session);
		bean.type = 9;
		AppContext.preferences.put("sessionName", session);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxChatActivity.class);
		intent.putExtra("Bean", bean);
		intent.putExtra("needzhuan", "no");
		return Robolectric.buildActivity(RtxChatActivity.class, intent).setup();
	}

	/** The text of the bubble shown in row position. */
	private static String shown(RtxChatActivity chat, int position) {
		// A null convertView makes the adapter inflate a new row, so no recycled view hides what
		// it really shows.
		View row = chat.messageAdapter.getView(position, null, chat.chatList);
		// Own messages render on the right and the other side's on the left, so the sender decides
		// which text view holds the bubble.
		boolean self = chat.messageAdapter.getMessage(position).isSelf();
		return ((TextView) row.findViewById(self ? R.id.chat_right_text : R.id.chat_left_text)).getText().toString();
	}

	/**
	 * Polled by ChatLogin.waitFor; true only when the count is exactly equal, so an extra row
	 * keeps it false.
	 */
	private static Callable<Boolean> rows(final RtxChatActivity chat, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.messageAdapter.getCount() == count;
			}
		};
	}

	private void send(RtxChatActivity chat, String text) {
		// Filling the input and clicking send goes through the same path as a user's tap.
		chat.inputEdit.setText(text);
		chat.sendButton.performClick();
	}

	@Test
	public void sendsATextToAnotherUserAndShowsTheReply() throws Exception {
		// zhangsan's service is started first so his connection exists before lisi sends anything
		// back.
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		RtxChatActivity chat = openChat();

		send(chat, "你好");
		// Waits up to 5 s for the body of lisi's next chat message; a null result fails the
		// comparison.
		assertEquals("你好", lisi.await((byte) 100, "", 5000));
		lisi.chatToUser("10001", "李四", 0, "收到");

		// Row 0 is the message sent, row 1 the reply, in arrival order.
		ChatLogin.waitFor(rows(chat, 2), 5000);
		assertEquals(ChatMessage.SendState.SUCC, chat.messageAdapter.getMessage(0).status);
		// Once acknowledged, the first message of this session is SUCC with version 1.
		assertEquals(1, chat.messageAdapter.getMessage(0).version);
		assertEquals("你好", shown(chat, 0));
		assertEquals("收到", shown(chat, 1));
	}

	@Test
	public void punctuationArrivesAsTypedAndRepliesShowAfterTheChatWasLeftAndResumed() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		ActivityController<RtxChatActivity> controller = chatController("10002", SESSION);
		RtxChatActivity chat = controller.get();

		// The ampersand and semicolon must reach lisi unchanged, not escaped.
		send(chat, "A&B; C");
		assertEquals("A&B; C", lisi.await((byte) 100, "", 5000));
		// the album or the camera covers the chat, then it comes back
		controller.pause().stop().restart().start().resume();
		// The reply is sent after the activity went through pause, stop, restart, start and
		// resume, so it must still be shown after that cycle.
		lisi.chatToUser("10001", "李四", 0, "收到");
		ChatLogin.waitFor(rows(chat, 2), 5000);
		assertEquals("收到", shown(chat, 1));
	}

	@Test
	public void anEmojiPickedFromThePanelIsSentAsItsCode() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		RtxChatActivity chat = openChat();

		ViewPager pager = (ViewPager) chat.findViewById(R.id.emotionviewpager);
		// Instantiating page 0 of the emoji pager gives its grid without swiping to it.
		GridView firstPage = (GridView) pager.getAdapter().instantiateItem(pager, 0);
		// Position 4 is the fifth emoji, which is sent as the code 005 below.
		firstPage.performItemClick(null, 4, 4);
		// append keeps the emoji already placed in the input; setText would replace it.
		chat.inputEdit.append("好");
		chat.sendButton.performClick();

		assertEquals("<img src='005'>好", lisi.await((byte) 100, "", 5000));
	}

	@Test
	public void aMessageTheServerRefusesShowsAsFailed() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		// User 10009 and its session are not lisi's, and no client is logged in for them; the send
		// ends as FAILED.
		final RtxChatActivity chat = openChat("10009", "F2F_10001_10009");
		send(chat, "发不出去");

		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.messageAdapter.getMessage(0).status == ChatMessage.SendState.FAILED;
			}
		}, 5000);
		// A fresh row, so the failed mark reflects the current status.
		View row = chat.messageAdapter.getView(0, null, chat.chatList);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_right_failed).getVisibility());
	}

	@Test
	public void aMessageWithoutAnswerIsMarkedFailedAndCanBeSentAgain() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		final RtxChatActivity chat = openChat();
		// the server goes away: no answer comes
		server.stop();
		// Nulled so teardown does not stop the server a second time.
		server = null;
		send(chat, "稍后重发");
		// two minutes later by the app's clock, the 6-second check finds the message overdue
		long offset = BaseActivity.timeOffset;
		// 120000 ms is the two minutes; the wait below lasts 10 s so at least one 6-second check
		// runs.
		BaseActivity.timeOffset = offset + 120000;
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.messageAdapter.getMessage(0).status == ChatMessage.SendState.FAILED;
			}
		}, 10000);
		// Restored before the resend so the new attempt is not at once judged overdue.
		BaseActivity.timeOffset = offset;
		View row = chat.messageAdapter.getView(0, null, chat.chatList);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_right_failed).getVisibility());

		// Long-pressing row 0 and picking resend opens a confirmation dialog; its positive button
		// starts the resend.
		chat.onItemLongClick(chat.chatList, null, 0, 0);
		chat.onContextItemSelected(new RoboMenuItem(R.string.gp_menu_resend));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// sending again: queued for the connection, shown as sending
		assertEquals(1, chat.messageAdapter.getCount());
		assertEquals(ChatMessage.SendState.SENDING, chat.messageAdapter.getMessage(0).status);
		row = chat.messageAdapter.getView(0, null, chat.chatList);
		assertEquals(View.GONE, row.findViewById(R.id.chat_right_failed).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_right_sending).getVisibility());
	}

	@Test
	public void copiesTheTextOfAMessage() throws Exception {
		// No login here: the chat is loaded only from the local history and sequence stores.
		AppContext.CurrentUser.setId("10001");
		AppContext.CurrentUser.setName("张三");
		ChatMessage stored = new ChatMessage("10002", "李四", "10001", "张三", "请复制<br>这两行",
				"2026-12-01 09:30", "10001", (byte) 0);
		// The session name goes in content, and version 1 matches the range 1..1 recorded below,
		// so the chat finds the message on open.
		stored.content = SESSION;
		stored.version = 1;
		AppContext.chatDatabase.insertHistory(stored);
		SessionDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRange("10001", SESSION, 1, 1);

		RtxChatActivity chat = openChat();
		chat.onItemLongClick(chat.chatList, null, 0, 0);
		chat.onContextItemSelected(new RoboMenuItem(R.string.gp_menu_copy));

		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The <br> of the stored text arrives as a line break on the clipboard.
		assertEquals("请复制\n这两行", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pullingDownFetchesTheOlderMessagesFromTheServer() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		// 25 messages from lisi give the session sequence numbers 1 to 25, waited for in the store
		// below.
		for (int i = 1; i <= 25; i++) {
			lisi.chatToUser("10001", "李四", 0, "第" + i + "条");
		}
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppContext.chatDatabase.getMaxSeq("10001", SESSION, 9) == 25;
			}
		}, 10000);
		// this phone kept only the last five
		AppContext.chatDatabase.getWritableDatabase().execSQL("delete from rtx_history where uin = ? and seq < ?",
				new Object[] { SESSION, 21 });
		SessionDatabase seqs = SessionDatabase.getInstance(RuntimeEnvironment.getApplication());
		seqs.deleteBySession("10001", SESSION);
		seqs.insertRange("10001", SESSION, 21, 25);

		RtxChatActivity chat = openChat();
		// Opening shows only the five that are stored.
		assertEquals(5, chat.messageAdapter.getCount());
		// The pull-down asks the server for the messages older than the oldest one held.
		chat.onRefresh();
		// the screen loads the batch once the store has it
		waitQuietly(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppContext.chatDatabase.loadMessagesBySeqRange("10001", SESSION, 9, 1, 20).size() == 20;
			}
		});
		// 5 held plus 20 fetched make 25 rows, oldest first.
		ChatLogin.waitFor(rows(chat, 25), 5000);
		assertEquals("第1条", shown(chat, 0));
		assertEquals("第25条", shown(chat, 24));
	}

	@Test
	public void aMessageForAChatThatIsNotOpenCountsAsUnreadInTheListUntilTheChatIsOpened() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		// The list screen is open and no chat is, so the incoming message can only be counted as
		// unread.
		ActivityController<RtxActivity> controller = Robolectric.buildActivity(RtxActivity.class).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.recent_list);

		lisi.chatToUser("10001", "李四", 0, "在吗");

		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Also checks the type of row 0, because the list may hold rows other than
				// SessionInfo.
				return list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof SessionInfo
						&& ((SessionInfo) list.getAdapter().getItem(0)).unreadCount == 1;
			}
		}, 5000);
		SessionInfo session = (SessionInfo) list.getAdapter().getItem(0);
		assertEquals(SESSION, session.getSessionName());
		assertEquals("在吗", session.content);

		// the row opens the chat; back on the list the count is gone
		shadowOf(list).performItemClick(0);
		// Paused as it would be when the chat starts over it.
		controller.pause();
		// The chat is built from the intent the row click started, so it opens exactly as the list
		// opens it.
		RtxChatActivity chat = Robolectric.buildActivity(RtxChatActivity.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		assertEquals("在吗", shown(chat, 0));
		// Leaving through the back icon, then resuming the list, should reload the row with no
		// unread messages.
		chat.findViewById(R.id.backIcon).performClick();
		controller.resume();
		assertEquals(0, ((SessionInfo) list.getAdapter().getItem(0)).unreadCount);

		// one more word counts one, whatever the session's sequence number
		lisi.chatToUser("10001", "李四", 0, "还在吗");
		// Waiting for the new content first makes sure the row was refreshed before its count is
		// read.
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "还在吗".equals(((SessionInfo) list.getAdapter().getItem(0)).content);
			}
		}, 5000);
		assertEquals(1, ((SessionInfo) list.getAdapter().getItem(0)).unreadCount);
	}

	/** Waits without running the main looper, so what the program posts to it waits too. */
	private static void waitQuietly(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 s; assertFalse fails the test once that time has passed, and the poll
		// sleeps 50 ms between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertFalse("timed out", System.currentTimeMillis() > end);
			Thread.sleep(50);
		}
	}
}
