/*
 * Tests 张三's system notices screen. ImTestClient peers send the requests, refusals, dissolutions
 * and removals that must each appear as a row. Each test waits for the stored notice count before
 * reading the screen. awaitNotices waits for an exact count, so counts grow by one per expected
 * notice within a test. newestRow opens a new screen each time and returns the row at position 0,
 * which holds the newest notice. joinedGroup has lisi create a group and invite 张三. 张三 then agrees
 * on the newest row, and the helper waits until the group is stored locally.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import bank.userdb.MessageDao;
import server.ImTestClient;

/**
 * 张三's system notices: 王五 asks to be friends, 张三 agrees, 王五 removes him again; 李四 refuses
 * 张三's application to his group, dissolves one of his groups and removes 张三 from another; 王五
 * refuses 张三's invitation.
 */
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
		// In a request's row, the lastMsgTime view is the "同意" (agree) button.
		TextView agree = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lastMsgTime);
		assertEquals("同意", agree.getText().toString());
		agree.performClick();

		// wangwu gets a type 26 frame starting with "S", a tab and 张三's name.
		assertNotNull(wangwu.await((byte) 26, "S\t张三", 5000));
		ContactScreens.awaitContact(GroupScreens.WANGWU, true);
		ContactsActivity contacts = ContactScreens.open(ContactsActivity.class, new Intent());
		assertTrue(ContactScreens.names((ListView) contacts.findViewById(R.id.lv_group)).contains("王五"));
		wangwu.close();
	}

	private static void awaitNotices(final int count) throws Exception {
		final MessageDao notices = MessageDao.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The condition is an exact size, so it waits for this many notices, no more and
				// no fewer.
				return notices.getNotices(GroupScreens.SELF).size() == count;
			}
		});
	}

	/** The newest notice's row as the list shows it. */
	private static View newestRow() {
		// A new screen is opened on each call, so the row reflects the store as it is now.
		ListView list = (ListView) ContactScreens.open(RtxSysmsgActivity.class, new Intent()).findViewById(R.id.systemList);
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aRequestsRowNamesTheApplicantAndItsPageGivesTheReason() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		wangwu.requestTo((byte) 25, GroupScreens.SELF, "王五|3|一起做项目");
		awaitNotices(1);
		RtxSysmsgActivity screen = ContactScreens.open(RtxSysmsgActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.systemList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("王五", text(row, android.R.id.text1));
		// Clicking the row body opens the request's own page, unlike the agree button.
		row.findViewById(R.id.relativeItem).performClick();

		Gp_AgreeApplysActivity request = ContactScreens.open(Gp_AgreeApplysActivity.class,
				shadowOf(screen).getNextStartedActivity());
		// The reason given in the request follows the "申请理由：" prefix.
		assertEquals("申请理由：一起做项目", ((TextView) request.findViewById(R.id.gp_selected)).getText().toString());
		wangwu.close();
	}

	@Test
	public void aFriendsRemovalIsListed() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		wangwu.requestTo((byte) 25, GroupScreens.SELF, "王五|3|");
		awaitNotices(1);
		newestRow().findViewById(R.id.lastMsgTime).performClick();
		ContactScreens.awaitContact(GroupScreens.WANGWU, true);
		wangwu.requestTo((byte) 27, GroupScreens.SELF, "");
		// Two notices: the earlier request, then the removal.
		awaitNotices(2);

		View row = newestRow();
		assertEquals("王五", text(row, android.R.id.text1));
		assertEquals("已将您从好友中移除", text(row, android.R.id.text2));
		// The near-contact summary for "Notic" joins the name and the row text.
		assertEquals("王五已将您从好友中移除", AppContext.chatDatabase.getNearGpMsg(GroupScreens.SELF, "Notic"));
		wangwu.close();
	}

	@Test
	public void aRefusedApplicationIsToldToTheApplicant() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.request((byte) 28, "读书会\tG");
		// The type 28 reply is "S", a tab and the new group id, so index 1 of the tab split is the
		// id.
		String groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];
		Gp_GroupInfometionsActivity info = ContactScreens.open(Gp_GroupInfometionsActivity.class,
				new Intent().putExtra("group", new GroupInfo(groupId, "读书会", "", "1")).putExtra("GP_HEADID", ""));
		final Button apply = (Button) info.findViewById(R.id.gp_apply_to_join);
		// The apply button is enabled only after the screen's own loading, so the test waits
		// before clicking.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return apply.isEnabled();
			}
		});
		apply.performClick();
		AdviseActivity advise = ContactScreens.open(AdviseActivity.class, shadowOf(info).getNextStartedActivity());
		((EditText) advise.findViewById(R.id.advise_content)).setText("想一起读书");
		advise.findViewById(R.id.rightTv).performClick();
		// The group owner lisi gets a type 55 frame for the application. He then answers with type
		// 30 ending in "R".
		assertNotNull(lisi.await((byte) 55, groupId, 5000));
		lisi.request((byte) 30, groupId + "\t" + GroupScreens.SELF + "\tR");
		awaitNotices(1);

		View row = newestRow();
		assertEquals("读书会", text(row, android.R.id.text1));
		assertEquals("拒绝您加入", text(row, android.R.id.text2));
		lisi.close();
	}

	/** 李四 makes a group and invites 张三, who agrees on the invitation's row, the notices' count-th. */
	private static String joinedGroup(ImTestClient lisi, String name, int count) throws Exception {
		lisi.request((byte) 28, name + "\tG");
		final String groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];
		// The type 30 invitation ends in "IN". Each one adds one notice, so the caller passes the
		// running count.
		lisi.request((byte) 30, groupId + "\t" + GroupScreens.SELF + "\tIN");
		awaitNotices(count);
		newestRow().findViewById(R.id.lastMsgTime).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatManager.getInstance().findGroup(GroupScreens.SELF, groupId) != null;
			}
		});
		return groupId;
	}

	@Test
	public void aDissolvedGroupAndARemovalAreListedWithTheirText() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		String yoga = joinedGroup(lisi, "瑜伽班", 1);
		// 1 and 2 are the notice counts after the first and second invitation.
		String calligraphy = joinedGroup(lisi, "书法社", 2);
		// A type 29 request for the yoga group, followed by a type 31 removal of 张三 from the
		// calligraphy group. Each adds one notice, for 3 and then 4.
		lisi.request((byte) 29, "SRDG\tCMGDTG\t" + yoga);
		awaitNotices(3);
		lisi.request((byte) 31, calligraphy + "\t" + GroupScreens.SELF);
		awaitNotices(4);

		ListView list = (ListView) ContactScreens.open(RtxSysmsgActivity.class, new Intent()).findViewById(R.id.systemList);
		// The list is newest first: the removal at position 0 and the dissolution at position 1.
		View removed = list.getAdapter().getView(0, null, list);
		assertEquals("书法社", text(removed, android.R.id.text1));
		assertEquals("您已被移出群聊：书法社", text(removed, android.R.id.text2));
		View dissolved = list.getAdapter().getView(1, null, list);
		assertEquals("瑜伽班", text(dissolved, android.R.id.text1));
		assertEquals("群主解散了群聊：瑜伽班", text(dissolved, android.R.id.text2));
		lisi.close();
	}

	@Test
	public void aRefusedInvitationNamesWhoRefusedAndTheGroup() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		final UploadGroupHeadActivity naming = ContactScreens.open(UploadGroupHeadActivity.class,
				new Intent().putExtra("groupName", "读书会"));
		// Confirming the name creates the group. The screen then finishes and starts the next one
		// with the new GroupInfo under "Bean".
		naming.findViewById(R.id.rightTv).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return naming.isFinishing();
			}
		});
		final GroupInfo group = (GroupInfo) shadowOf(naming).getNextStartedActivity().getSerializableExtra("Bean");
		RtxGroupCardActivity card = ContactScreens.open(RtxGroupCardActivity.class, new Intent().putExtra("GROUP_CARD", group));
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// the owner alone, then the add tile
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_add).performClick();
		CreatChatRoomActivity pick = ContactScreens.open(CreatChatRoomActivity.class, shadowOf(card).getNextStartedActivity());
		ListView people = (ListView) pick.findViewById(R.id.lv_group);
		// Null items are skipped. The loop clicks only the item whose member id is wangwu's.
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			Object item = people.getAdapter().getItem(i);
			if (item != null && GroupScreens.WANGWU.equals(((GroupMember) item).getId())) {
				people.performItemClick(null, i, i);
			}
		}
		pick.findViewById(R.id.rightTv).performClick();
		// wangwu gets a type 30 frame with the group id, his id and "IN", separated by tabs. The
		// test waits for him to be stored as a member before he refuses.
		assertNotNull(wangwu.await((byte) 30, group.getId() + "\t" + GroupScreens.WANGWU + "\tIN", 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatManager.getInstance().getMember(group.getId(), GroupScreens.SELF, GroupScreens.WANGWU) != null;
			}
		});
		// The refusal is a type 30 request ending in "IR". It gives 张三 one notice that names
		// wangwu and the group.
		wangwu.request((byte) 30, group.getId() + "\t" + GroupScreens.WANGWU + "\tIR");
		awaitNotices(1);

		View row = newestRow();
		assertEquals("王五", text(row, android.R.id.text1));
		assertEquals("拒绝加入：读书会", text(row, android.R.id.text2));
		wangwu.close();
	}
}
