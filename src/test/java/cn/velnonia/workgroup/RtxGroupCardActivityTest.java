/*
 * Tests the group card screen as seen by the owner 张三. The LoggedIn rule provides the session, and
 * a freshly seeded three-member group is used in each test. openCard builds the card with that
 * group under "GROUP_CARD". confirm presses the positive button of the latest dialog and then
 * drains the main looper. Server round trips are awaited with idleUntil on the local store, read
 * through ChatManager or the chat database. removeWangwu is shared by two tests and returns the
 * card so callers can check it afterwards.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.data.model.GroupInfo;
import bank.userdb.ChatManager;
import server.ImTestClient;

/** The group card of the owner 张三: members grid, pin, do-not-disturb, the head, remove a member, add members, clear, dissolve. */
@RunWith(RobolectricTestRunner.class)
public class RtxGroupCardActivityTest {
	/**
	 * The rule handles login and logout around every test in this class.
	 */
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	private GroupInfo group;
	/**
	 * The store singleton the assertions read groups and members from.
	 */
	private final ChatManager members = ChatManager.getInstance();

	@Before
	public void logIn() throws Exception {
		group = GroupScreens.seedGroup();
	}

	private RtxGroupCardActivity openCard() {
		return Robolectric.buildActivity(RtxGroupCardActivity.class, new Intent().putExtra("GROUP_CARD", group)).setup().get();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so a test can check its effects right after
		// confirm.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theGridShowsTheMembersAndTheOwnersAddAndDeleteTiles() {
		RtxGroupCardActivity card = openCard();
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// Three members plus the owner's add tile and delete tile, 3 + 2 = 5.
		assertEquals(3 + 2, grid.getAdapter().getCount());
	}

	@Test
	public void pinningIsConfirmedByTheServerAndStored() throws Exception {
		RtxGroupCardActivity card = openCard();
		// The switch is found inside its included row. Its click counts only once the stored
		// near-contact row has top set to 1.
		card.findViewById(R.id.gp_firstChatSwitch).findViewById(R.id.switch_layout).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.chatDatabase.loadNearContact(GroupScreens.SELF, "G" + GroupScreens.GROUP).top == 1;
			}
		});
	}

	@Test
	public void doNotDisturbIsConfirmedByTheServerAndStored() throws Exception {
		RtxGroupCardActivity card = openCard();
		card.findViewById(R.id.gp_noDisturbe).findViewById(R.id.switch_layout).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.chatDatabase.loadNearContact(GroupScreens.SELF, "G" + GroupScreens.GROUP).noDisturb == 1;
			}
		});
	}

	@Test
	public void aPhotoFromTheCameraBecomesTheGroupsHead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RtxGroupCardActivity card = openCard();
		card.findViewById(R.id.gp_head_image).performClick();
		// Item 1 of the head dialog starts the camera, whose intent is read next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(card).getNextStartedActivity();
		// The test writes a JPEG to the path the camera intent asks for, as a camera would.
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
		// The camera's result leads the card to start another activity. That one is answered too,
		// with null data.
		shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivity(), Activity.RESULT_OK, null);

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The group's stored head URL points at the local stub server, so the upload went
				// through.
				return members.getGroup(GroupScreens.SELF, GroupScreens.GROUP).getHeadUrl().startsWith("http://127.0.0.1:8080/");
			}
		});
	}

	/** Removes 王五 with the delete tile as the owner does; he is told and dropped here. */
	private RtxGroupCardActivity removeWangwu() throws Exception {
		// wangwu must be online to receive the removal frame below.
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		RtxGroupCardActivity card = openCard();
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// the delete tile, then 王五's head (the third member)
		grid.getAdapter().getView(4, null, grid).findViewById(R.id.iv_delete1).performClick();
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_head).performClick();

		// The removed member receives a type 31 frame with the group id and his own id, separated
		// by a tab.
		assertEquals(GroupScreens.GROUP + "\t" + GroupScreens.WANGWU, wangwu.await((byte) 31, GroupScreens.GROUP, 5000).trim());
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return members.getMember(GroupScreens.GROUP, GroupScreens.SELF, GroupScreens.WANGWU) == null;
			}
		});
		// Closed here because this class has no teardown for him.
		wangwu.close();
		return card;
	}

	@Test
	public void removingAMemberTellsTheMemberAndDropsHimHere() throws Exception {
		removeWangwu();
	}

	@Test
	public void removingAMemberOfAFaceToFaceGroupLeavesTheOwnerInIt() throws Exception {
		// The normal group is replaced by one seeded as "C", so the same removal runs on that kind
		// of group.
		members.deleteGroup(GroupScreens.SELF, GroupScreens.GROUP);
		group = GroupScreens.seedGroup("C");
		RtxGroupCardActivity card = removeWangwu();
		// Removing a member here neither closes the card nor deletes the group for the owner.
		assertFalse(card.isFinishing());
		assertNotNull(members.getGroup(GroupScreens.SELF, GroupScreens.GROUP));
	}

	@Test
	public void theAddTileOpensTheMemberPickerWithTheCurrentMembers() {
		RtxGroupCardActivity card = openCard();
		GridView grid = (GridView) card.findViewById(R.id.gv_group_card);
		// Position 3 is the add tile, after the three members.
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.iv_add).performClick();

		Intent pick = shadowOf(card).getNextStartedActivity();
		assertEquals(CreatChatRoomActivity.class.getName(), pick.getComponent().getClassName());
		// The picker gets the three current member ids under "Member" and the group under "Group".
		assertEquals(3, pick.getStringArrayListExtra("Member").size());
		assertNotNull(pick.getSerializableExtra("Group"));
	}

	@Test
	public void clearingTheHistoryForgetsItsSeqsAndBackReportsIt() {
		SessionDatabase seqs = SessionDatabase.getInstance(AppContext.getInstance().context);
		// Seqs 1 to 3 are stored for the session, so clearing has something to forget.
		seqs.insertRange(GroupScreens.SELF, "G" + GroupScreens.GROUP, 1, 3);
		RtxGroupCardActivity card = openCard();
		card.findViewById(R.id.clearChatLayout).performClick();
		confirm();

		// After the clear is confirmed, the session's last seq reads 0.
		assertEquals(0, seqs.getLastSeq(GroupScreens.SELF, "G" + GroupScreens.GROUP));
		card.findViewById(R.id.backIcon).performClick();
		// Going back after a clear gives result code 10.
		assertEquals(10, shadowOf(card).getResultCode());
	}

	@Test
	public void theOwnerLeavingDissolvesTheGroupAndClosesTheCard() throws Exception {
		// lisi must be online to receive the dissolve notice.
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		final RtxGroupCardActivity card = openCard();
		card.findViewById(R.id.exitBtn).performClick();
		confirm();

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return card.isFinishing();
			}
		});
		// The owner leaving ends with result code 1. lisi then gets a type 31 frame naming the
		// group, and the group is gone from the local store.
		assertEquals(1, shadowOf(card).getResultCode());
		assertNotNull(lisi.await((byte) 31, GroupScreens.GROUP, 5000));
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return members.getGroup(GroupScreens.SELF, GroupScreens.GROUP) == null;
			}
		});
		lisi.close();
	}
}
