/*
 * Drives a second IM client to create a group and invite the logged-in user, then waits until the
 * invitation lands in the local message store. It opens the notices list and presses the button on
 * the first row. It then checks that the server hears the reply, that the row's label changes to
 * its added state, and that the group is stored locally under its name.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** 张三 agrees to 李四's invitation with the button on its row of the notices: the group is his at once. */
@RunWith(RobolectricTestRunner.class)
public class JoinNoticeAdapterTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void agreeingOnTheRowKeepsTheGroup() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.request((byte) 28, "读书会\tG");
		// The reply that starts with "S\t" carries the new group's id in its second tab-separated
		// field.
		final String groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];
		lisi.request((byte) 30, groupId + "\t" + GroupScreens.SELF + "\tIN");
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		// Polls until the invitation is stored; opening the list earlier would leave no row to
		// click.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.getNotices(GroupScreens.SELF).isEmpty();
			}
		});
		RtxSysmsgActivity list = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		final ListView rows = (ListView) list.findViewById(R.id.systemList);
		// getView with a null convertView builds a fresh row for position 0, and the click goes to
		// that row's lastMsgTime view, which the test uses as the agree button.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.lastMsgTime).performClick();

		assertNotNull(lisi.await((byte) 30, groupId + "\t" + GroupScreens.SELF, 5000));
		// The row is rebuilt on each poll, so the label read reflects the adapter's current data
		// rather than a view built before the reply.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已添加".equals(((TextView) rows.getAdapter().getView(0, null, rows)
						.findViewById(R.id.lastMsgTime)).getText().toString());
			}
		});
		assertEquals("读书会", ChatManager.getInstance().findGroup(GroupScreens.SELF, groupId).getName());
		lisi.close();
	}
}
