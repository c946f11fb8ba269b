/*
 * Opens the knowledge screen with a notice of type KNOWLEDGE and content id 40001. It waits for
 * the unread count to drop by one, then checks the question and answer filled from the content
 * server. Pressing back must hand the item back with its flag changed to "1".
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.core.userdb.UnreadCountStore;
import bank.data.model.Notice;

/** A knowledge item's question and answer load from the content server; reading it marks it read. */
@RunWith(RobolectricTestRunner.class)
public class KnowInfoActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();

	@Test
	public void theQuestionAndAnswerLoadAndTheItemIsMarkedRead() throws Exception {
		final UnreadCountStore unread = UnreadCountStore.getInstance(RuntimeEnvironment.getApplication());
		// Two unread items are seeded so the decrement can be seen: 2 becomes 1 once this item is
		// opened.
		unread.setCount(GroupScreens.SELF, "KNOWLEDGE", 2);
		Notice item = new Notice();
		item.type = "KNOWLEDGE";
		item.contentId = "40001";
		// "0" marks the item as not yet read; the result checked after back should carry "1".
		item.alreadyFlag = "0";
		KnowInfoActivity screen = Robolectric.buildActivity(KnowInfoActivity.class,
				new Intent().putExtra("GeneralInit", item)).setup().get();
		final TextView answer = (TextView) screen.findViewById(R.id.knowA);
		// The wait is on the unread count, not the text views, so the assertions below rely on the
		// texts being set by the time the count has changed.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return unread.getCount(GroupScreens.SELF, "KNOWLEDGE") == 1;
			}
		});
		assertEquals("新员工入职第一周要完成哪些手续？", ((TextView) screen.findViewById(R.id.knowQ)).getText().toString());
		assertEquals("领取工牌、开通邮箱、参加安全培训。", answer.getText().toString());

		// Back is delivered straight through onKeyDown; the result code and extra checked next are
		// read from the shadow after it.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("AlreadyFlag"));
	}
}
