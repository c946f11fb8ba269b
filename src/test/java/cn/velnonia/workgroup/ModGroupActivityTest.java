/*
 * Exercises the group edit screen in three modes against the seed group: groupName, GroupNotic and
 * nickName. Each edit fills the info box and taps the top-right action, then the test waits for
 * the screen to finish and checks the result code and what ChatManager stores. A second client,
 * logged in as another member, checks that renames and notices reach it, and in one test sets a
 * notice itself that must arrive in the local store.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.GroupInfo;
import bank.userdb.ChatManager;
import server.ImTestClient;

/**
 * The owner 张三 renames the seed group and sets its notice; 李四 is told, and the group is stored.
 * A notice 李四 sets reaches 张三's store; 张三's nickname in the group is stored once the server has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModGroupActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();
	private GroupInfo group;

	@Before
	public void logIn() throws Exception {
		// The group returned here is the one every edit targets; edit carries it in the start
		// intent.
		group = GroupScreens.seedGroup();
	}

	/**
	 * Builds the screen with the mode in "ModG" and an empty "GroupNotic" extra, types the text
	 * and taps the action. It returns without waiting, so callers await the reply or the finish
	 * themselves.
	 */
	private ModGroupActivity edit(String mode, String text) {
		ModGroupActivity screen = Robolectric.buildActivity(ModGroupActivity.class,
				new Intent().putExtra("GroupInfo", group).putExtra("ModG", mode).putExtra("GroupNotic", "")).setup().get();
		((EditText) screen.findViewById(R.id.info)).setText(text);
		screen.findViewById(R.id.rightTv).performClick();
		return screen;
	}

	private static void awaitFinish(final ModGroupActivity screen) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	@Test
	public void renamingReachesTheMembersAndIsStored() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ModGroupActivity screen = edit("groupName", "新项目组");

		// substring(0, 10) keeps the group id, a tab and the four-character new name, so this
		// holds only while GROUP is five characters long (5 + 1 + 4 = 10).
		assertEquals(GroupScreens.GROUP + "\t新项目组", lisi.await((byte) 50, GroupScreens.GROUP, 5000).substring(0, 10));
		awaitFinish(screen);
		// The rename finishes with result code 3, while the nickname edit below finishes with 2.
		assertEquals(3, shadowOf(screen).getResultCode());
		assertEquals("新项目组", ChatManager.getInstance().getGroup(GroupScreens.SELF, GroupScreens.GROUP).getName());
		lisi.close();
	}

	@Test
	public void aNoticeAnotherMemberSetsIsStoredHere() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		// The fields are the group id, a name, the notice and then the local user's id; the local
		// store should end up with the notice field.
		lisi.request((byte) 50, GroupScreens.GROUP + "\t项目组\t下周放假\t" + GroupScreens.SELF);

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下周放假".equals(ChatManager.getInstance().getGroup(GroupScreens.SELF, GroupScreens.GROUP).notice);
			}
		});
		lisi.close();
	}

	@Test
	public void theNoticeReachesTheMembersAndIsStored() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ModGroupActivity screen = edit("GroupNotic", "周五开会");

		// The notice is the third tab-separated field of the message the other member receives.
		assertEquals("周五开会", lisi.await((byte) 50, GroupScreens.GROUP, 5000).split("\t")[2]);
		awaitFinish(screen);
		assertEquals("周五开会", ChatManager.getInstance().getGroup(GroupScreens.SELF, GroupScreens.GROUP).notice);
		lisi.close();
	}

	@Test
	public void myNicknameInTheGroupIsAnsweredAndStored() throws Exception {
		ModGroupActivity screen = edit("nickName", "小张");

		// The nickname is stored only once the server has answered, so the store is read after the
		// screen finishes.
		awaitFinish(screen);
		assertEquals(2, shadowOf(screen).getResultCode());
		assertEquals("小张", ChatManager.getInstance().getNickName(GroupScreens.GROUP, GroupScreens.SELF, GroupScreens.SELF));
	}
}
