/*
 * lisi makes a group and invites the current user over an ImTestClient. The test waits until
 * MessageDao has stored a notice, then opens the first row of RtxSysmsgActivity, which starts
 * Gp_AgreeApplysActivity. Agreeing there is checked three ways: by the message lisi receives, by
 * the screen's response text, and by the group and notice stored afterwards.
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
import bank.userdb.ChatManager;
import bank.userdb.MessageDao;
import server.ImTestClient;

/** 李四 invites 张三 to his new group; 张三 opens the invitation from the notices, agrees and is in. */
@RunWith(RobolectricTestRunner.class)
public class Gp_AgreeApplysActivityInviteTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void agreeingToAnInvitationJoinsTheGroup() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		// A type-28 request names the group 读书会, and its id is field 1 of the reply awaited with
		// filter "S\t".
		lisi.request((byte) 28, "读书会\tG");
		final String groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];
		// The invitation goes out before the test waits for notices, so the notice must come from
		// it.
		lisi.request((byte) 30, groupId + "\t" + GroupScreens.SELF + "\tIN");
		assertNotNull(lisi.await((byte) 30, "S\t" + groupId, 5000));
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		// The notice is stored asynchronously, so the list screen is opened only once one exists.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.getNotices(GroupScreens.SELF).isEmpty();
			}
		});
		RtxSysmsgActivity list = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.systemList);
		// The first row's relativeItem is clicked; the started intent carries the notice into
		// Gp_AgreeApplysActivity.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.relativeItem).performClick();

		final Gp_AgreeApplysActivity invitation = ContactScreens.open(Gp_AgreeApplysActivity.class,
				shadowOf(list).getNextStartedActivity());
		assertEquals("读书会", ((TextView) invitation.findViewById(R.id.gp_group_name)).getText().toString());
		assertEquals("李四", ((TextView) invitation.findViewById(R.id.gp_inviter)).getText().toString());
		invitation.findViewById(R.id.gp_agree).performClick();

		// The agreement reaches lisi as a type-30 message matched by groupId and SELF.
		assertNotNull(lisi.await((byte) 30, groupId + "\t" + GroupScreens.SELF, 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已同意该要求".equals(((TextView) invitation.findViewById(R.id.gp_has_response_invitation)).getText().toString());
			}
		});
		// After agreeing, the group is known locally under its name, and the notice's joinType has
		// become "N".
		assertEquals("读书会", ChatManager.getInstance().findGroup(GroupScreens.SELF, groupId).getName());
		assertEquals("N", notices.getNotices(GroupScreens.SELF).get(0).joinType);
		lisi.close();
	}
}
