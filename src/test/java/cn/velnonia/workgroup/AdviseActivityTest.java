/*
 * Has user 10001 ask a user outside the contacts to be friends, with a second IM client logged in
 * as that user. The card's button must read 加好友. Clicking it starts AdviseActivity, and the typed
 * text must reach the other client. That client's reply then has to make him a stored contact who
 * appears in ContactsActivity.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ImTestClient;

/** 张三 asks 王五 (another department) to be friends from his card; 王五 agrees. */
@RunWith(RobolectricTestRunner.class)
public class AdviseActivityTest {
	/**
	 * Before each test: earlier contacts are dropped, the login runs, and the root departments it
	 * loads are awaited.
	 */
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void theRequestReachesTheOtherWhoseAgreementMakesHimAContact() throws Exception {
		// A separate client lets the test see what the server forwards and answer as the other
		// user.
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		RtxPersonCardsActivity card = ContactScreens.open(RtxPersonCardsActivity.class,
				new Intent().putExtra("info", ContactScreens.member(GroupScreens.WANGWU, "王五")));
		Button add = (Button) card.findViewById(R.id.sendMsgBtn);
		// The add label shows because forgetContacts left him out of the stored contacts.
		assertEquals("加好友", add.getText().toString());
		add.performClick();

		// Opening the very intent the card started passes on the extras the card put in.
		AdviseActivity advise = ContactScreens.open(AdviseActivity.class, shadowOf(card).getNextStartedActivity());
		((EditText) advise.findViewById(R.id.advise_content)).setText("一起做项目");
		advise.findViewById(R.id.rightTv).performClick();
		// Waits up to 5000 ms for a type-25 message. Its body is sender name, login name and typed
		// text joined by '|', with a trailing tab.
		assertEquals("张三|zhangsan|一起做项目\t", wangwu.await((byte) 25, "", 5000));

		wangwu.requestTo((byte) 26, GroupScreens.SELF, "S\t王五\t");
		// The reply is handled off the test's thread, so this waits until the store holds him
		// before the list is opened.
		ContactScreens.awaitContact(GroupScreens.WANGWU, true);
		ContactsActivity contacts = ContactScreens.open(ContactsActivity.class, new Intent());
		assertTrue(ContactScreens.names((ListView) contacts.findViewById(R.id.lv_group)).contains("王五"));
		wangwu.close();
	}
}
