package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The owner 张三 hands the seed group over to 李四. */
@RunWith(RobolectricTestRunner.class)
public class Gp_RemoveOwnerActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	private GroupInfo group;
	/**
	 * The local member store, read after the hand-over to confirm the roles changed on this device
	 * as well.
	 */
	private final ChatManager members = ChatManager.getInstance();

	@Before
	public void logIn() throws Exception {
		group = GroupScreens.seedGroup();
	}

	@Test
	public void handingOverTellsTheMembersAndSwapsTheRoles() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		final Gp_RemoveOwnerActivity screen = Robolectric.buildActivity(Gp_RemoveOwnerActivity.class,
				new Intent().putExtra("GroupInfo", group)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.school_friend_member);
		// 李四's row is found by member id, so the test does not depend on the adapter's order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (GroupScreens.LISI.equals(((GroupMember) list.getAdapter().getItem(i)).getId())) {
				list.performItemClick(null, i, i);
			}
		}

		// Each prefix ends with the role, so each await matches only its own broadcast: 李四 becomes
		// "2" and 张三 becomes "0".
		assertNotNull(wangwu.await((byte) 51, "ROLE\t" + GroupScreens.GROUP + "\t" + GroupScreens.LISI + "\t2", 5000));
		assertNotNull(wangwu.await((byte) 51, "ROLE\t" + GroupScreens.GROUP + "\t" + GroupScreens.SELF + "\t0", 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals("2", members.getMember(GroupScreens.GROUP, GroupScreens.SELF, GroupScreens.LISI).role);
		assertEquals("0", members.getMember(GroupScreens.GROUP, GroupScreens.SELF, GroupScreens.SELF).role);
		wangwu.close();
	}
}
