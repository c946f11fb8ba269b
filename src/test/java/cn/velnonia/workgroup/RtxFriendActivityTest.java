/*
 * Checks the details screen of zhangsan's chat with lisi: pin, do-not-disturb and clear. Before
 * the test, a recent-contact row, one history message and sequence 1 are stored for the session,
 * so the screen has data to change without a server. The test clicks each switch and reads the
 * contact back from chatDatabase, confirms the clear dialog and checks that history, contact and
 * last sequence are gone, then presses back and reads the result code.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The details of zhangsan's (10001) chat with lisi (10002): pin, do-not-disturb and clear the chat. */
@RunWith(RobolectricTestRunner.class)
public class RtxFriendActivityTest {
	private static final String SESSION = "F2F_10001_10002";

	@Before
	public void storeTheChat() throws Exception {
		ChatLogin.freshProcess();
		AppContext.CurrentUser.setId("10001");
		SessionInfo near = new SessionInfo();
		near.setNearId("10002");
		near.setNearName("李四");
		near.setSessionName(SESSION);
		near.type = 9;
		near.time = "1765000000";
		AppContext.chatDatabase.saveNearContact(near, "10001", "你好", 0);
		ChatMessage stored = new ChatMessage("10002", "李四", "10001", "张三", "你好", "2026-12-01 09:30", "10001", (byte) 0);
		stored.content = SESSION;
		stored.version = 1;
		AppContext.chatDatabase.insertHistory(stored);
		// Starting at last sequence 1 shows that the 0 checked later comes from the clear.
		SessionDatabase.getInstance(RuntimeEnvironment.getApplication()).recordSeq("10001", SESSION, 1, 1);
	}

	@Test
	public void pinsSilencesAndClearsTheChat() {
		GroupMember friend = new GroupMember();
		friend.setId("10002");
		friend.setName("李四");
		friend.setSessionName(SESSION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxFriendActivity.class);
		intent.putExtra("userInfo", friend);
		RtxFriendActivity details = Robolectric.buildActivity(RtxFriendActivity.class, intent).setup().get();

		// Each setting is an included row; the click goes to its switch_layout.
		details.findViewById(R.id.gp_firstChatSwitch).findViewById(R.id.switch_layout).performClick();
		// Each switch is saved at once: the stored contact has top set to 1 before any other step.
		assertEquals(1, AppContext.chatDatabase.loadNearContacts("10001").get(0).top);
		details.findViewById(R.id.gp_noDisturbe).findViewById(R.id.switch_layout).performClick();
		assertEquals(1, AppContext.chatDatabase.loadNearContacts("10001").get(0).noDisturb);

		details.findViewById(R.id.clearChatLayout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm click posted before the stores are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// No history is left in the range 1..1, where the stored message was.
		assertEquals(0, AppContext.chatDatabase.loadMessagesBySeqRange("10001", SESSION, 9, 1, 1).size());
		assertEquals(0, AppContext.chatDatabase.loadNearContacts("10001").size());
		assertEquals(0, SessionDatabase.getInstance(details).getLastSeq("10001", SESSION));

		// The back key ends the screen with result code 10, read from its shadow.
		details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(10, shadowOf(details).getResultCode());
	}
}
