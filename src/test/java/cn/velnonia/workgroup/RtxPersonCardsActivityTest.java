/*
 * Tests the person card screen from both directions. One test opens a colleague's card from the
 * department member list, checks his name, mobile and "发消息" button, and expects that button to
 * start RtxChatActivity with the one-to-one session. The other tests first make wangwu a friend
 * through befriendWangwu. Then the friendship is removed either from the card's popup menu or by
 * wangwu's own request. In both cases the card's button must read "加好友" and the local contact must
 * be gone.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.data.model.SessionInfo;
import bank.net.AgreeFriendTask;
import server.ImTestClient;

/** Person cards: a colleague's from the department list; a friend's, removed on either side. */
@RunWith(RobolectricTestRunner.class)
public class RtxPersonCardsActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void aColleaguesHeadOpensHisCardWhoseButtonOpensTheChat() throws Exception {
		// The technology department's member list, opened with the "2" and 2, 2 arguments it is
		// built with.
		MemberActivity tech = ContactScreens.openDepartment(
				new Intent().putExtra("Depart", ContactScreens.department("2", "技术部")), "2", 2, 2);
		ListView people = (ListView) tech.findViewById(R.id.dataList);
		// The order of the two people is not fixed, so lisi's row index is looked up rather than
		// assumed.
		int lisi = ((SessionInfo) people.getAdapter().getItem(0)).getId().equals(GroupScreens.LISI) ? 0 : 1;
		people.getAdapter().getView(lisi, null, people).findViewById(R.id.head).performClick();

		RtxPersonCardsActivity card = ContactScreens.open(RtxPersonCardsActivity.class,
				shadowOf(tech).getNextStartedActivity());
		assertEquals("李四", ((TextView) card.findViewById(R.id.titleName)).getText().toString());
		assertEquals("13800000002", ((TextView) card.findViewById(R.id.mobile)).getText().toString());
		Button send = (Button) card.findViewById(R.id.sendMsgBtn);
		assertEquals("发消息", send.getText().toString());
		send.performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(RtxChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat opens on the one-to-one session named from both ids, the smaller id first, as
		// 10001 then 10002.
		assertEquals("F2F_10001_10002", ((SessionInfo) chat.getSerializableExtra("Bean")).getSessionName());
	}

	/** 王五 asks, 张三 agrees as on the request's screen. */
	private static ImTestClient befriendWangwu() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// A type 25 request to 张三 with payload "王五|3|", answered with a frame containing "S".
		wangwu.requestTo((byte) 25, GroupScreens.SELF, "王五|3|");
		assertNotNull(wangwu.await((byte) 25, "S", 5000));
		// The flag is static. It is set before the agree task runs because this is the path the
		// request screen takes on agreeing.
		Gp_AgreeApplysActivity.agreeFlag = true;
		new AgreeFriendTask(GroupScreens.WANGWU, "S\t张三\t").execute();
		// Returns only once 王五 is stored as a contact here.
		ContactScreens.awaitContact(GroupScreens.WANGWU, true);
		return wangwu;
	}

	@Test
	public void removingAFriendEndsItOnBothSides() throws Exception {
		ImTestClient wangwu = befriendWangwu();
		final RtxPersonCardsActivity card = ContactScreens.open(RtxPersonCardsActivity.class,
				new Intent().putExtra("userId", GroupScreens.WANGWU));
		card.findViewById(R.id.rightTv).performClick();
		// The right title button opens a popup whose list's first item is 删除好友.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.title_list);
		assertEquals("删除好友", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
		shadowOf(menu).performItemClick(0);

		// wangwu gets a type 27 frame containing "S". The card's button then turns to "加好友" and
		// the local contact is removed.
		assertNotNull(wangwu.await((byte) 27, "S", 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "加好友".equals(((Button) card.findViewById(R.id.sendMsgBtn)).getText().toString());
			}
		});
		ContactScreens.awaitContact(GroupScreens.WANGWU, false);
		shadowOf(Looper.getMainLooper()).idle();
		wangwu.close();
	}

	@Test
	public void beingRemovedByAFriendMakesHimAStrangerHere() throws Exception {
		ImTestClient wangwu = befriendWangwu();
		// This time wangwu sends the type 27 request himself, with an empty payload.
		wangwu.requestTo((byte) 27, GroupScreens.SELF, "");
		assertNotNull(wangwu.await((byte) 27, "S", 5000));
		ContactScreens.awaitContact(GroupScreens.WANGWU, false);

		RtxPersonCardsActivity card = ContactScreens.open(RtxPersonCardsActivity.class,
				new Intent().putExtra("info", ContactScreens.member(GroupScreens.WANGWU, "王五")));
		assertEquals("加好友", ((Button) card.findViewById(R.id.sendMsgBtn)).getText().toString());
		wangwu.close();
	}
}
