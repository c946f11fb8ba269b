/*
 * Checks the paged chat history for the session F2F_10001_10002. Fifteen rows are written straight
 * into the chat database, and the screen is opened with TARGET_ID set to that session and
 * CHAT_TYPE set to 9. The test reads the page number, the page total and the list count as it
 * moves to the next page. It then confirms deletion and expects both labels to reset to zero.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.net.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The paged history of zhangsan's (10001) chat with lisi (10002): ten records a page. */
@RunWith(RobolectricTestRunner.class)
public class RtxHistoryActivityTest {
	private static final String SESSION = "F2F_10001_10002";

	@Test
	public void pagesThroughTheHistoryAndDeletesIt() throws Exception {
		// A fresh process state comes first, so the user id set next and the rows written after it
		// start from an empty store.
		ChatLogin.freshProcess();
		AppContext.CurrentUser.setId("10001");
		for (int i = 1; i <= 15; i++) {
			ChatMessage stored = new ChatMessage("10002", "李四", "10001", "张三", "第" + i + "条",
					"2026-12-01 09:30", "10001", (byte) 0);
			// Each row's content is set to the session key, the same value passed as TARGET_ID.
			// Its version runs from 1 to 15.
			stored.content = SESSION;
			stored.version = i;
			AppContext.chatDatabase.insertHistory(stored);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxHistoryActivity.class);
		intent.putExtra("TARGET_ID", SESSION);
		intent.putExtra("CHAT_TYPE", 9);
		RtxHistoryActivity history = Robolectric.buildActivity(RtxHistoryActivity.class, intent).setup().get();
		TextView page = (TextView) history.findViewById(R.id.pnum);
		TextView pages = (TextView) history.findViewById(R.id.prev_next);
		ListView list = (ListView) history.findViewById(R.id.chat_history_list);
		assertEquals("1", page.getText().toString());
		// 15 rows at ten per page gives two pages.
		assertEquals("/2", pages.getText().toString());
		assertEquals(10, list.getAdapter().getCount());

		history.findViewById(R.id.next_page_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", page.getText().toString());
		// The second page holds the remaining 15 − 10 = 5 rows.
		assertEquals(5, list.getAdapter().getCount());

		history.findViewById(R.id.delete_history_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the delete is confirmed, no rows remain, and both labels show 0.
		assertEquals("0", page.getText().toString());
		assertEquals("/0", pages.getText().toString());
	}
}
