package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import bank.app.AppContext;
import bank.data.model.SessionInfo;
import bank.model.Page;
import bank.net.ChatMessage;
import bank.tools.FileUtils;
import server.ImTestClient;

/** The organisation tree from the server: 总部, its departments, 技术部's people. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	private static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		};
	}

	/** A department row opens its card; the card's 成员 opens its members. */
	private static Intent members(Activity list) {
		DepartmentCardActivity card = ContactScreens.open(DepartmentCardActivity.class,
				shadowOf(list).getNextStartedActivity());
		card.findViewById(R.id.member).performClick();
		return shadowOf(card).getNextStartedActivity();
	}

	/** Where the avatar channel leaves a user's head. */
	private static File head(String id) {
		return new File(FileUtils.externalRoot + "workgroup" + File.separator + "head" + File.separator + id + ".jpeg");
	}

	/** From 总部 down to 技术部's people; 李四's head, which that list fetches over the avatar channel, shows on his row. */
	@Test
	public void theTreeOpensFromTheRootToADepartmentsPeople() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		head(GroupScreens.LISI).delete();
		DepartmentActivity tree = ContactScreens.open(DepartmentActivity.class, new Intent());
		ListView roots = (ListView) tree.findViewById(R.id.dataList);
		GroupScreens.idleUntil(rows(roots, 1));
		assertEquals(Arrays.asList("总部"), ContactScreens.names(roots));

		shadowOf(roots).performItemClick(0);
		MemberActivity head = ContactScreens.openDepartment(members(tree), "1", 0, 2);
		ListView departments = (ListView) head.findViewById(R.id.dataList);
		assertEquals(Arrays.asList("技术部", "市场部"), ContactScreens.names(departments));

		shadowOf(departments).performItemClick(0);
		MemberActivity tech = ContactScreens.openDepartment(members(head), "2", 2, 2);
		assertEquals(new HashSet<String>(Arrays.asList("张三", "李四")),
				new HashSet<String>(ContactScreens.names((ListView) tech.findViewById(R.id.dataList))));

		final File picture = new File("stubs/server/head_10002.jpg");
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return head(GroupScreens.LISI).length() == picture.length();
			}
		});
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(head(GroupScreens.LISI).toPath()));
		ListView people = (ListView) tech.findViewById(R.id.dataList);
		int row = ContactScreens.names(people).indexOf("李四");
		ImageView avatar = (ImageView) people.getAdapter().getView(row, null, people).findViewById(R.id.head);
		assertEquals(BitmapFactory.decodeFile(picture.getPath()).getWidth(),
				((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	/** 技术部's card, reached through the tree: 群发's two texts reach 李四, 李四's word shows; 聊天记录 lists the three once each. */
	@Test
	public void theCardOpensTheDepartmentsChatAndItsHistory() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		MemberActivity head = headOffice();
		shadowOf((ListView) head.findViewById(R.id.dataList)).performItemClick(0);
		DepartmentCardActivity card = ContactScreens.open(DepartmentCardActivity.class, shadowOf(head).getNextStartedActivity());
		card.findViewById(R.id.sendAll).performClick();
		RtxDeptChatActivity chat = ContactScreens.open(RtxDeptChatActivity.class, shadowOf(card).getNextStartedActivity());
		for (String text : new String[] { "下午开会", "三点开始" }) {
			((EditText) chat.findViewById(R.id.chat_input)).setText(text);
			chat.findViewById(R.id.chat_send).performClick();
			assertEquals(text, lisi.await((byte) 100, "", 5000).trim());
		}
		lisi.chatToGroup("Z2", "李四", 0, "收到");
		GroupScreens.idleUntil(rows((ListView) chat.findViewById(R.id.chat_list), 3));
		GroupScreens.idleUntil(stored(3));
		chat.finish();

		card.findViewById(R.id.chatNotes).performClick();
		RtxHistoryActivity history = ContactScreens.open(RtxHistoryActivity.class, shadowOf(card).getNextStartedActivity());
		assertEquals(3, ((ListView) history.findViewById(R.id.chat_history_list)).getAdapter().getCount());
		departmentRowOpensItsChat();
		lisi.close();
	}

	/** 李四's two words to 技术部 reach 张三 once each; his list shows 技术部's row, which opens its chat. */
	@Test
	public void wordsToTheDepartmentAreListedUnderItsName() throws Exception {
		headOffice();
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToGroup("Z2", "李四", 0, "明天放假");
		lisi.chatToGroup("Z2", "李四", 0, "后天上班");
		GroupScreens.idleUntil(stored(2));
		departmentRowOpensItsChat();
		assertEquals(2, AppContext.chatDatabase.fillHistoryPage(new Page<ChatMessage>(), GroupScreens.SELF, "Z2", "16")
				.getItems().size());
		lisi.close();
	}

	/** 李四's word to 技术部 before 张三 opened the tree: once the tree brings 技术部's name, its row bears it through the next word. */
	@Test
	public void aDepartmentsRowIsNamedOnceItsNameIsKnown() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToGroup("Z2", "李四", 0, "明天放假");
		GroupScreens.idleUntil(stored(1));
		headOffice();
		lisi.chatToGroup("Z2", "李四", 0, "后天上班");
		GroupScreens.idleUntil(stored(2));
		departmentRowOpensItsChat();
		lisi.close();
	}

	/** From the root to 总部's members, as the tree opens them: the department store then holds 技术部 and 市场部. */
	private static MemberActivity headOffice() throws Exception {
		DepartmentActivity tree = ContactScreens.open(DepartmentActivity.class, new Intent());
		ListView roots = (ListView) tree.findViewById(R.id.dataList);
		GroupScreens.idleUntil(rows(roots, 1));
		shadowOf(roots).performItemClick(0);
		return ContactScreens.openDepartment(members(tree), "1", 0, 2);
	}

	private static Callable<Boolean> stored(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.chatDatabase.fillHistoryPage(new Page<ChatMessage>(), GroupScreens.SELF, "Z2", "16")
						.getItems().size() == count;
			}
		};
	}

	/** 技术部's row on the conversation list: named for the department, and its tap opens the department's chat. */
	private static void departmentRowOpensItsChat() throws Exception {
		RtxActivity home = ContactScreens.open(RtxActivity.class, new Intent());
		final ListView list = (ListView) home.findViewById(R.id.recent_list);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ContactScreens.names(list).contains("技术部");
			}
		});
		shadowOf(list).performItemClick(ContactScreens.names(list).indexOf("技术部"));
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(RtxDeptChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Z2", ((SessionInfo) opened.getSerializableExtra("Bean")).getSessionName());
	}
}
