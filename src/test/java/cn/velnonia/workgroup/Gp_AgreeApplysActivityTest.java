/*
 * wangwu sends the current user a type-25 request, and the test waits until MessageDao stores a
 * notice. The notice is opened from RtxSysmsgActivity and refused in Gp_AgreeApplysActivity. The
 * test then checks the type-26 reply wangwu receives, the response text, the notice's joinType,
 * and that no user detail for wangwu is stored.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.app.AppContext;
import bank.userdb.MessageDao;
import server.ImTestClient;

/** 王五 asks 张三 to be friends; 张三 opens the request from the system notices and refuses. */
@RunWith(RobolectricTestRunner.class)
public class Gp_AgreeApplysActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void refusingARequestTellsTheOtherAndMakesNoFriend() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// requestTo addresses SELF directly, with a '|'-separated body of name, a number and the
		// request's text.
		wangwu.requestTo((byte) 25, GroupScreens.SELF, "王五|3|一起做项目");
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Notices arrive asynchronously, so the list is opened only once one is stored.
				return !notices.getNotices(GroupScreens.SELF).isEmpty();
			}
		});
		RtxSysmsgActivity list = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.systemList);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.relativeItem).performClick();

		final Gp_AgreeApplysActivity request = ContactScreens.open(Gp_AgreeApplysActivity.class,
				shadowOf(list).getNextStartedActivity());
		request.findViewById(R.id.gp_refuse).performClick();

		// The refusal reaches wangwu as a type-26 message matched by "F\t张三".
		assertNotNull(wangwu.await((byte) 26, "F\t张三", 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已拒绝该要求".equals(((TextView) request.findViewById(R.id.gp_has_response_invitation)).getText().toString());
			}
		});
		// The refused notice's joinType becomes "FFF", and no user detail for WANGWU exists under
		// SELF afterwards.
		assertEquals("FFF", notices.getNotices(GroupScreens.SELF).get(0).joinType);
		assertNull(ContactScreens.users().getUserDetail(GroupScreens.SELF, GroupScreens.WANGWU));
		wangwu.close();
	}
}
