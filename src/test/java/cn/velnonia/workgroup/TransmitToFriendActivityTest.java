package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;
import bank.service.NetService;
import bank.userdb.SqliteUserStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.ImTestClient;
import server.StubServer;

/**
 * Forwarding a message 王五 (10003) sent 张三 (10001) to a friend picked from 张三's contacts, 李四
 * (10002), who is logged in as a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitToFriendActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi;

	@Before
	public void startServer() throws Exception {
		ChatLogin.freshProcess();
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() throws Exception {
		if (lisi != null) {
			lisi.close();
		}
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	@Test
	public void aMessageForwardedToAPickedFriendArrivesThere() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		GroupMember friend = new GroupMember();
		friend.setId("10002");
		friend.setName("李四");
		SqliteUserStore.getInstance(RuntimeEnvironment.getApplication()).saveUser(friend, "10001");

		// the login reply carries no name; the packet names its sender
		AppContext.CurrentUser.setName("张三");
		ChatMessage received = new ChatMessage("10003", "王五", "10001", "张三", "明天出差",
				"2026-12-01 09:30", "10001", (byte) 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransmitToFriendActivity.class)
				.putExtra("messageInfo", received).putExtra("id", "10003");
		TransmitToFriendActivity screen = Robolectric.buildActivity(TransmitToFriendActivity.class, intent).setup().get();
		ListView friends = (ListView) screen.findViewById(R.id.lv_group);
		// row 0 is the search row
		int row = 1;
		while (!"10002".equals(((GroupMember) friends.getAdapter().getItem(row)).getId())) {
			row++;
		}
		shadowOf(friends).performItemClick(row);
		screen.findViewById(R.id.rightTv).performClick();

		assertEquals("明天出差", lisi.await((byte) 100, "明天", 5000));
	}
}
