/*
 * Exercises the group list screen against a running test server while a second logged-in client
 * acts as another user. That client creates or edits groups over its own connection. The screen's
 * long-press menu dissolves, quits or extends a group. Each test then waits until the shared
 * ChatManager store, or the other client, reflects the change. groupFrom returns only after the
 * new group is stored locally, so any screen built after it lists that group. longPressAndConfirm
 * depends on menu entry 0 being the removing action and on a confirmation dialog following it.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import bank.custom.ui.ListActionDialog;
import bank.data.model.GroupInfo;
import bank.userdb.ChatManager;
import server.ImTestClient;

/** 张三 dissolves his group 项目组 from his list of groups; the group 李四 put him in stays, until he quits it. */
@RunWith(RobolectricTestRunner.class)
public class Rtx_GroupActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	/**
	 * Process-wide group store; the tests poll it to see the effect of server replies on the local
	 * data the screen lists.
	 */
	private final ChatManager groups = ChatManager.getInstance();

	/** 李四 makes a group with 张三 in it (face to face); its id once 张三 has it stored. */
	private String groupFrom(ImTestClient lisi) throws Exception {
		// Sends request code 30 with NEW, the main user's id and IN, written as tab-separated
		// fields.
		lisi.request((byte) 30, "NEW\t" + GroupScreens.SELF + "\tIN");
		// The reply starts with S and a tab; splitting on tabs puts the new group id at index 1,
		// so "S\t<id>" gives <id>.
		final String id = lisi.await((byte) 30, "S\t", 5000).split("\t")[1];
		// Idles until the group reaches the local store, so a list built afterwards includes it.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getGroup(GroupScreens.SELF, id) != null;
			}
		});
		return id;
	}

	/** Long-presses the row, picks the menu's first entry (dissolve for the owner, quit otherwise) and confirms it. */
	private static void longPressAndConfirm(Rtx_GroupActivity screen, ListView list, int row) {
		// Calls the handler directly, with no row view and the row number as both position and id.
		screen.onItemLongClick(list, null, row, row);
		((ListActionDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
		// Lets the main looper show the confirmation dialog opened by the menu choice before its
		// positive button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dissolvingAGroupDropsThatGroupAndKeepsTheOthers() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		// A group made by the other user, which must still be listed after the dissolve.
		String other = groupFrom(lisi);
		ActivityController<Rtx_GroupActivity> controller = Robolectric.buildActivity(Rtx_GroupActivity.class).setup();
		Rtx_GroupActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.pullrefershlistview);
		// Locates the seeded group's row by its visible name; indexOf gives -1 if the list lacks
		// it.
		int row = ContactScreens.names(list).indexOf("项目组");
		longPressAndConfirm(screen, list, row);
		// the confirmation only: the reply is handled before the main thread runs anything else
		shadowOf(Looper.getMainLooper()).runOneTask();

		// Waits on wall-clock time for at most 10 seconds, sleeping 20 ms per check and leaving
		// the main looper alone. The loop stops as soon as the group leaves the store.
		long end = System.currentTimeMillis() + 10000;
		while (groups.getGroup(GroupScreens.SELF, GroupScreens.GROUP) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The loop can also end by timing out, so the removal is asserted here.
		assertNull(groups.getGroup(GroupScreens.SELF, GroupScreens.GROUP));
		// Runs the queued UI work. The pause and resume then make the list rebuild from the store.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		// Exactly one row is left, and its id is the other user's group.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(other, ((GroupInfo) list.getAdapter().getItem(0)).getId());
		lisi.close();
	}

	@Test
	public void quittingAGroupDropsItFromTheList() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		String other = groupFrom(lisi);
		// The group's stored name is what its row shows, so it is used to find the row.
		String name = groups.getGroup(GroupScreens.SELF, other).getName();
		Rtx_GroupActivity screen = Robolectric.buildActivity(Rtx_GroupActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.pullrefershlistview);
		int row = ContactScreens.names(list).indexOf(name);
		longPressAndConfirm(screen, list, row);
		// The quit counts as done once the store no longer holds the group.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getGroup(GroupScreens.SELF, other) == null;
			}
		});

		// A freshly built screen shows that the removal holds beyond the first screen's adapter;
		// only the seeded group remains listed.
		ListView reopened = (ListView) Robolectric.buildActivity(Rtx_GroupActivity.class).setup().get()
				.findViewById(R.id.pullrefershlistview);
		assertEquals(Arrays.asList("项目组"), ContactScreens.names(reopened));
		lisi.close();
	}

	@Test
	public void theOwnerAddsAFoundUserToHisGroup() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// The third user's client sends request code 31 with the seeded group and its own id, then
		// waits for a reply starting with S before the screen opens.
		wangwu.request((byte) 31, GroupScreens.GROUP + "\t" + GroupScreens.WANGWU);
		assertNotNull(wangwu.await((byte) 31, "S", 5000));
		Rtx_GroupActivity screen = Robolectric.buildActivity(Rtx_GroupActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.pullrefershlistview);
		int row = ContactScreens.names(list).indexOf("项目组");
		// Menu entry 1, unlike the entry 0 used above, leads to the add-user screen; its intent is
		// taken from the group screen below.
		screen.onItemLongClick(list, null, row, row);
		((ListActionDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 1, 1);

		AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.editText1)).setText("王");
		add.findViewById(R.id.find).performClick();
		final ListView hits = (ListView) add.findViewById(R.id.friends_list);
		// The keyword must yield exactly one hit before that row is used.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hits.getAdapter().getCount() == 1;
			}
		});
		// Builds the first hit's row view to press its add control, then confirms the dialog it
		// opens.
		hits.getAdapter().getView(0, null, hits).findViewById(R.id.add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The third user's client receives a code-30 message carrying the group, its own id and
		// IN, so the addition reached the server.
		assertNotNull(wangwu.await((byte) 30, GroupScreens.GROUP + "\t" + GroupScreens.WANGWU + "\tIN", 5000));
		wangwu.close();
	}
}
