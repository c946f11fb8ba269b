/*
 * Checks three of 张三's lists over the seed group. The first is the my-groups list, whose row opens
 * the group chat. The second is the member search, where the local filter answers first and the
 * server's reply then replaces it. The third is the profile's member count and the admin list
 * reached from it.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;

/** 张三's lists of the seed group: my groups, the members searched on the server, the group's admins. */
@RunWith(RobolectricTestRunner.class)
public class GroupListsTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	private GroupInfo group;

	@Before
	public void logIn() throws Exception {
		group = GroupScreens.seedGroup();
	}

	@Test
	public void aGroupInMyGroupsOpensItsChat() {
		CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_group);
		// Row 1 holds the seed group, and the click below uses the same position.
		assertEquals("项目组", ((GroupInfo) list.getAdapter().getItem(1)).getName());
		list.performItemClick(null, 1, 1);

		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(RtxGroupActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(GroupScreens.GROUP, ((GroupInfo) chat.getSerializableExtra("Bean")).getId());
		// Opening the chat stores "G" plus the group id as the open session, the same sessionName
		// that seedGroup gives the group.
		assertEquals("G" + GroupScreens.GROUP, AppContext.preferences.get("sessionName", "NO"));
	}

	@Test
	public void theMemberSearchIsAnsweredByTheServer() throws Exception {
		Gp_memberlistActivity screen = Robolectric.buildActivity(Gp_memberlistActivity.class,
				new Intent().putExtra("GroupInfo", group)).setup().get();
		// the search box over the list (the list's first row has one of the same id)
		((EditText) screen.findViewById(R.id.ll_Add).findViewById(R.id.gp_group_name_search)).setText("李");
		// Clicking tv_cancel sends the typed text as the server search.
		screen.findViewById(R.id.tv_cancel).performClick();

		// the local filter lists 李四 at once; the server's answer carries his mail
		final ListView results = (ListView) screen.findViewById(R.id.lv_searched);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the server's record carries a mail address, so this waits past the local
				// filter's result.
				return "lisi@example.com".equals(((GroupMember) results.getAdapter().getItem(0)).mail);
			}
		});
		// "李" matches only 李四 among the three members.
		assertEquals(1, results.getAdapter().getCount());
		// 李四's role "0" is shown as 成员.
		assertEquals("成员", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.tv_come)).getText().toString());
	}

	@Test
	public void theProfileCountsTheMembersAndListsTheOwnerAsAdmin() throws Exception {
		final Gp_GroupInfometionsActivity info = Robolectric.buildActivity(Gp_GroupInfometionsActivity.class,
				new Intent().putExtra("group", group).putExtra("GP_HEADID", "")).setup().get();
		final TextView count = (TextView) info.findViewById(R.id.gp_lookfor_members);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count.getText().length() > 0;
			}
		});
		// three members, the owner counted among the admins
		assertEquals("2人", count.getText().toString());
		info.findViewById(R.id.gp_group_owners).performClick();

		Gp_AdminUser admins = Robolectric.buildActivity(Gp_AdminUser.class, shadowOf(info).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) admins.findViewById(R.id.admin_user_list);
		// No member has role "1", so only the owner, with role "2", is listed; the label 群主 marks
		// that role.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张三", ((GroupMember) list.getAdapter().getItem(0)).getName());
		assertEquals("群主", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_come)).getText().toString());
	}
}
