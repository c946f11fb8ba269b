/*
 * Drives the group-creation screens under Robolectric inside a logged-in session, with
 * ImTestClient logins for lisi and wangwu capturing what reaches them. Each test taps through an
 * activity, then uses GroupScreens.idleUntil to wait until the screen finishes or queues its next
 * activity. It then checks the type-30 messages the clients received, the GroupInfo "Bean" extra
 * of the started chat, and the records ChatManager holds. The pick and row helpers find list rows
 * by member id or by name, and awaitRow polls until a named row appears.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.custom.adapter.CheckableContactAdapter;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import server.ImTestClient;

/**
 * 张三 creates groups: from 李四's card with 王五 picked too, from the organisation with 李四 picked,
 * by name alone, and adds 王五 to a group 李四 made with him.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {
	/**
	 * JUnit applies this rule around each test, so its setup runs before logIn and its teardown
	 * runs after the test body.
	 */
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	/**
	 * JUnit makes a new instance for each test, so this ChatManager.getInstance() lookup happens
	 * once per test; the tests read stored groups and members through it after the screens have
	 * acted.
	 */
	private final ChatManager groups = ChatManager.getInstance();

	@Before
	public void logIn() throws Exception {
		// Runs before every test, after the rule's setup, so each test starts from the group state
		// seedGroup puts in place.
		GroupScreens.seedGroup();
	}

	/**
	 * Only id and name are set, which is all the friend card reads from its friendInfo extra in
	 * the first test.
	 */
	private static GroupMember user(String id, String name) {
		GroupMember m = new GroupMember();
		m.setId(id);
		m.setName(name);
		return m;
	}

	/** Taps the row of the user with this id. */
	private static void pick(ListView list, String id) {
		// Does not stop at the first match, so each row whose GroupMember id equals id gets a
		// click; null items are skipped, and any other non-null item type would throw
		// ClassCastException.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && id.equals(((GroupMember) item).getId())) {
				// No row view is passed, and the position doubles as the row id.
				list.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void aGroupFromAFriendsCardReachesItsMembersAndOpensItsChat() throws Exception {
		// Both clients log in before the screen acts, so the messages the group creation produces
		// can be awaited on them below.
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		CreateChatFromFriendCardActivity screen = Robolectric.buildActivity(CreateChatFromFriendCardActivity.class,
				new Intent().putExtra("friendInfo", user(GroupScreens.LISI, "李四"))).setup().get();
		// 李四 arrives through the friendInfo extra, and 王五 is the one extra member picked in the
		// list.
		pick((ListView) screen.findViewById(R.id.lv_group), GroupScreens.WANGWU);
		screen.findViewById(R.id.rightTv).performClick();

		// Field 0 is the group id, used again below, and field 1 is a '|'-joined member list; for
		// example "G\tA|B" gives told[1] = "A|B" and the set {A, B}, so the order of the members
		// does not matter.
		String[] told = lisi.await((byte) 30, "", 5000).split("\t");
		assertEquals(new HashSet<String>(Arrays.asList(GroupScreens.LISI, GroupScreens.WANGWU)),
				new HashSet<String>(Arrays.asList(told[1].split("\\|"))));
		// wangwu must also receive a type-30 message, awaited with the new group id as its filter.
		assertNotNull(wangwu.await((byte) 30, told[0], 5000));
		// The chat intent is read only after the screen has finished, so by then the start must
		// already be queued.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call
		// would not return it again.
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(RtxGroupActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(told[0], ((GroupInfo) chat.getSerializableExtra("Bean")).getId());
		// The role stored for the creator in the new group must be "2".
		assertEquals("2", groups.getMember(told[0], GroupScreens.SELF, GroupScreens.SELF).role);
		// its card lists the three members, then the add and delete tiles; my groups lists it
		RtxGroupCardActivity card = Robolectric.buildActivity(RtxGroupCardActivity.class,
				new Intent().putExtra("GROUP_CARD", chat.getSerializableExtra("Bean"))).setup().get();
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// Three members plus the two tiles give 5 adapter positions.
		assertEquals(3 + 2, grid.getAdapter().getCount());
		HashSet<String> names = new HashSet<String>();
		// Only positions 0 to 2 are member tiles, and their names are compared as a set.
		for (int i = 0; i < 3; i++) {
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name)).getText().toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("张三", "李四", "王五")), names);
		// A freshly built CreateGroupActivity lists groups from what is stored, so the new group's
		// name must already have been saved.
		ListView mine = (ListView) Robolectric.buildActivity(CreateGroupActivity.class).setup().get().findViewById(R.id.lv_group);
		assertTrue(ContactScreens.names(mine).contains(((GroupInfo) chat.getSerializableExtra("Bean")).getName()));
		lisi.close();
		wangwu.close();
	}

	/** The row of the list named name, or -1. */
	private static int row(ListView list, String name) {
		// Assumes a CheckableContactAdapter, and the scan returns the first position whose item
		// has this name; the -1 result is what awaitRow and the retry loop below treat as "not
		// there yet".
		CheckableContactAdapter rows = (CheckableContactAdapter) list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (name.equals(rows.getItemAt(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Blocks through idleUntil until row finds the name.
	 */
	private static void awaitRow(final ListView list, final String name) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(list, name) >= 0;
			}
		});
	}

	@Test
	public void aGroupPickedFromTheOrganisationInvitesItsMembersAndOpensItsChat() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		final FastCreateGroupActivity screen = Robolectric.buildActivity(FastCreateGroupActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.dataList);
		// The root list loads 总部 asynchronously, so the test waits for the row before clicking it
		// and then waits for its child 技术部.
		awaitRow(list, "总部");
		list.performItemClick(null, row(list, "总部"), 0);
		awaitRow(list, "技术部");
		// a department's people are stored off the main thread: open it again until they are there
		for (int i = 0; i < 5 && row(list, "李四") < 0; i++) {
			if (row(list, "技术部") < 0) {
				screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
			list.performItemClick(null, row(list, "技术部"), 0);
			GroupScreens.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return row(list, "技术部") < 0;
				}
			});
		}
		int lisiRow = row(list, "李四");
		// Unlike pick, this passes a freshly built row view as the clicked view.
		list.performItemClick(list.getAdapter().getView(lisiRow, null, list), lisiRow, 0);
		screen.findViewById(R.id.rightTv).performClick();

		// the group is made (317), then its members are invited (2001) and its chat opens
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so getNextStartedActivity can still read it
				// below.
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		});
		// For example, "id\tLISI\tIN\t张三" splits so that subList(1, 4) is [LISI, IN, 张三], and
		// field 0 must equal the id of the chat that was opened.
		String[] invitation = lisi.await((byte) 30, "", 5000).split("\t");
		assertEquals(Arrays.asList(GroupScreens.LISI, "IN", "张三"), Arrays.asList(invitation).subList(1, 4));
		assertEquals(invitation[0], ((GroupInfo) shadowOf(screen).getNextStartedActivity().getSerializableExtra("Bean")).getId());
		lisi.close();
	}

	@Test
	public void aGroupByNameAloneIsMadeWithItsOwnerAndOpened() throws Exception {
		// Only a groupName extra is given, so the group is made with no member but its owner.
		final UploadGroupHeadActivity screen = Robolectric.buildActivity(UploadGroupHeadActivity.class,
				new Intent().putExtra("groupName", "测试群")).setup().get();
		screen.findViewById(R.id.rightTv).performClick();

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		GroupInfo made = (GroupInfo) shadowOf(screen).getNextStartedActivity().getSerializableExtra("Bean");
		// The group is stored under the current user with the name that was typed in.
		assertEquals("测试群", groups.getGroup(GroupScreens.SELF, made.getId()).getName());
		// its card lists the owner, then the add and delete tiles
		RtxGroupCardActivity card = Robolectric.buildActivity(RtxGroupCardActivity.class,
				new Intent().putExtra("GROUP_CARD", made)).setup().get();
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// One member, the owner, plus the two tiles gives 3.
		assertEquals(1 + 2, grid.getAdapter().getCount());
		assertEquals("张三", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void addingSomeoneToAGroupInvitesHim() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// lisi makes the group itself, and the group id is field 1 of the reply awaited with
		// filter "S\t"; for example "S\tX" gives X.
		lisi.request((byte) 30, "NEW\t" + GroupScreens.SELF + "\tIN");
		final String groupId = lisi.await((byte) 30, "S\t", 5000).split("\t")[1];
		GroupInfo group = new GroupInfo(groupId, "李四、张三", "", "1");
		// The Member extra lists the group's current members, LISI and SELF; 王五 is then picked as
		// the new member.
		final CreatChatRoomActivity screen = Robolectric.buildActivity(CreatChatRoomActivity.class, new Intent()
				.putExtra("Group", group)
				.putExtra("Member", new ArrayList<String>(Arrays.asList(GroupScreens.LISI, GroupScreens.SELF))))
				.setup().get();
		pick((ListView) screen.findViewById(R.id.lv_group), GroupScreens.WANGWU);
		screen.findViewById(R.id.rightTv).performClick();

		String invitation = wangwu.await((byte) 30, groupId, 5000);
		// The received text is passed as the assertion message, so a failure prints what actually
		// arrived.
		assertTrue(invitation, invitation.startsWith(groupId + "\t" + GroupScreens.WANGWU + "\tIN\t张三\t"));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// A result code of 1 equals Activity.RESULT_FIRST_USER.
		assertEquals(1, shadowOf(screen).getResultCode());
		lisi.close();
		wangwu.close();
	}
}
