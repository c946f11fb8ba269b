package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** 王五 asks 张三 to be friends; 张三 agrees in the system notices. */
@RunWith(RobolectricTestRunner.class)
public class RtxSysmsgActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void agreeingToARequestMakesBothFriends() throws Exception {
		// as after a refusal on a request's own screen earlier in this run
		Gp_AgreeApplysActivity.agreeFlag = false;
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		wangwu.requestTo((byte) 25, GroupScreens.SELF, "王五|3|一起做项目");
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.getNotices(GroupScreens.SELF).isEmpty();
			}
		});

		RtxSysmsgActivity screen = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.systemList);
		TextView agree = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lastMsgTime);
		assertEquals("同意", agree.getText().toString());
		agree.performClick();

		assertNotNull(wangwu.await((byte) 26, "S\t张三", 5000));
		ContactScreens.awaitContact(GroupScreens.WANGWU, true);
		ContactsActivity contacts = ContactScreens.open(ContactsActivity.class, new Intent());
		assertTrue(ContactScreens.names((ListView) contacts.findViewById(R.id.lv_group)).contains("王五"));
		wangwu.close();
	}
}
