package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.data.model.GroupInfo;
import bank.service.NetService;
import server.ImTestClient;
import server.StubServer;

/**
 * The group chat: text to the group reaches every other member, members' messages show, stored
 * messages show on opening, @mention.
 */
@RunWith(RobolectricTestRunner.class)
public class RtxGroupActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi, wangwu;
	private GroupInfo group;

	@Before
	public void logInThreeMembers() throws Exception {
		server = GroupScreens.startServer();
		service = GroupScreens.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		wangwu = ImTestClient.login("wangwu", "ww123456");
		group = GroupScreens.seedGroup();
		AppContext.preferences.put("sessionName", "G" + GroupScreens.GROUP);
	}

	@After
	public void stop() throws Exception {
		lisi.close();
		wangwu.close();
		service.destroy();
		server.stop();
	}

	@Test
	public void textSentToTheGroupReachesTheOtherMembers() throws Exception {
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		((EditText) chat.findViewById(R.id.chat_input)).setText("明天上午开会");
		chat.findViewById(R.id.chat_send).performClick();

		assertEquals("明天上午开会", lisi.await((byte) 100, "明天", 5000).trim());
		assertEquals("明天上午开会", wangwu.await((byte) 100, "明天", 5000).trim());
		assertEquals(1, chat.messageAdapter.getCount());
	}

	@Test
	public void aMembersMessageShowsInTheOpenChat() throws Exception {
		final RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		lisi.chatToGroup(GroupScreens.GROUP, "李四", 0, "收到");

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return chat.messageAdapter.getCount() == 1;
			}
		});
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void typingAtPicksAMemberAndTheMentionGoesOutTagged() throws Exception {
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.setText("请");
		input.append("@");

		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertNotNull(pick);
		assertEquals(Gp_MemberListAcitvity.class.getName(), pick.getComponent().getClassName());
		shadowOf(chat).receiveResult(pick, 8, new Intent().putExtra("userId", GroupScreens.LISI).putExtra("userName", "李四"));
		assertEquals("请@李四 ", input.getText().toString());

		input.append("看一下");
		chat.findViewById(R.id.chat_send).performClick();
		String body = wangwu.await((byte) 100, "请", 5000);
		assertTrue(body, body.contains("@李四") && body.contains("<@" + GroupScreens.LISI + ">"));
	}
}
