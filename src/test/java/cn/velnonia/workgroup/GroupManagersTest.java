/*
 * Checks the two manager screens. The owner 张三 picks 李四 on Gp_AddMenagerActivity, and the delete
 * icon on Gp_SetMenagerActivity makes him a member again. A second client, wangwu, must receive
 * the type-51 ROLE broadcast for each change, and the local store must show the new role.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import server.ImTestClient;

/** Managers of the seed group: the owner 张三 makes 李四 one, then a member again. */
@RunWith(RobolectricTestRunner.class)
public class GroupManagersTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	private GroupInfo group;
	private final ChatManager members = ChatManager.getInstance();

	@Before
	public void logIn() throws Exception {
		group = GroupScreens.seedGroup();
	}

	/**
	 * Polls the main looper until the stored role of member id in the seed group equals the role
	 * given. In these tests "1" is manager and "0" is member.
	 */
	private void awaitRole(final String id, final String role) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return role.equals(members.getMember(GroupScreens.GROUP, GroupScreens.SELF, id).role);
			}
		});
	}

	@Test
	public void pickingAMemberMakesHimAManagerForEveryone() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		final Gp_AddMenagerActivity screen = Robolectric.buildActivity(Gp_AddMenagerActivity.class,
				new Intent().putExtra("GroupInfo", group)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.school_friend_member);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (GroupScreens.LISI.equals(((GroupMember) list.getAdapter().getItem(i)).getId())) {
				list.performItemClick(null, i, i);
			}
		}

		// The broadcast is "ROLE", the group, the member and the new role, tab-separated and
		// trimmed before comparing.
		assertEquals("ROLE\t" + GroupScreens.GROUP + "\t" + GroupScreens.LISI + "\t1",
				wangwu.await((byte) 51, "ROLE", 5000).trim());
		awaitRole(GroupScreens.LISI, "1");
		// The add screen's result code after a pick is 7.
		assertEquals(7, shadowOf(screen).getResultCode());
		wangwu.close();
	}

	@Test
	public void theDeleteIconMakesAManagerAMemberAgainForEveryone() throws Exception {
		// 李四 is made a manager locally first, so the set screen has a manager to remove.
		members.updateMemberRole(GroupScreens.GROUP, GroupScreens.LISI, "1");
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		Gp_SetMenagerActivity screen = Robolectric.buildActivity(Gp_SetMenagerActivity.class,
				new Intent().putExtra("GroupInfo", group)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.school_friend_member);
		// rightTv is clicked before row 0's view is built, so that row is built in the state the
		// click sets.
		screen.findViewById(R.id.rightTv).performClick();
		// The row at position 0 is taken as 李四's; the broadcast expected below names him.
		list.getAdapter().getView(0, null, list).findViewById(R.id.gp_iv_del).performClick();

		assertEquals("ROLE\t" + GroupScreens.GROUP + "\t" + GroupScreens.LISI + "\t0",
				wangwu.await((byte) 51, "ROLE", 5000).trim());
		awaitRole(GroupScreens.LISI, "0");
		wangwu.close();
	}
}
