/*
 * wangwu leaves the seeded group and then asks to rejoin it through an ImTestClient. The test
 * waits for MessageDao to store a notice, opens it from RtxSysmsgActivity, and agrees in
 * Gp_AgreeApplysActivity. It then checks the message wangwu receives, the response text and the
 * stored joinType.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** 王五 left 张三's group and asks to come back; 张三 opens the request from the notices and agrees. */
@RunWith(RobolectricTestRunner.class)
public class Gp_AgreeApplysActivityJoinTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void agreeingToARequestPutsTheApplicantInTheGroup() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// A type-31 request with SRMG, DGCANNEL and the group id, awaited with filter "S", comes
		// before the request to rejoin.
		wangwu.request((byte) 31, "SRMG\tDGCANNEL\t" + GroupScreens.GROUP);
		assertNotNull(wangwu.await((byte) 31, "S", 5000));
		// The body is the group id, then name|id|reason; the reason 想回来 is what the screen shows
		// after 申请理由：.
		wangwu.request((byte) 55, GroupScreens.GROUP + "\t王五|" + GroupScreens.WANGWU + "|想回来");
		assertNotNull(wangwu.await((byte) 55, "S", 5000));
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.getNotices(GroupScreens.SELF).isEmpty();
			}
		});
		RtxSysmsgActivity list = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.systemList);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.relativeItem).performClick();

		final Gp_AgreeApplysActivity request = ContactScreens.open(Gp_AgreeApplysActivity.class,
				shadowOf(list).getNextStartedActivity());
		assertEquals("申请理由：想回来", ((TextView) request.findViewById(R.id.gp_selected)).getText().toString());
		request.findViewById(R.id.gp_agree).performClick();

		// Agreeing sends wangwu a type-30 message matched by the group id and his id.
		assertNotNull(wangwu.await((byte) 30, GroupScreens.GROUP + "\t" + GroupScreens.WANGWU, 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已同意该要求".equals(((TextView) request.findViewById(R.id.gp_has_response_invitation)).getText().toString());
			}
		});
		// After agreeing, the stored notice's joinType is "IJ".
		assertEquals("IJ", notices.getNotices(GroupScreens.SELF).get(0).joinType);
		wangwu.close();
	}
}
