package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;
import bank.service.NetService;

import java.util.concurrent.Callable;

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
 * Forwarding a message 王五 (10003) sent 张三 (10001) to one of 张三's recent conversations, 李四
 * (10002), who is logged in as a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitActivityTest {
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
	public void aMessageForwardedToARecentChatArrivesThere() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10001", "李四", 0, "在吗");
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppContext.chatDatabase.getMaxSeq("10001", "F2F_10001_10002", 9) == 1;
			}
		}, 5000);

		// the login reply carries no name; the packet names its sender
		AppContext.CurrentUser.setName("张三");
		ChatMessage received = new ChatMessage("10003", "王五", "10001", "张三", "明天出差",
				"2026-12-01 09:30", "10001", (byte) 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransmitActivity.class)
				.putExtra("msgInfo", received).putExtra("id", "10003");
		TransmitActivity screen = Robolectric.buildActivity(TransmitActivity.class, intent).setup().get();
		ListView recent = (ListView) screen.findViewById(R.id.lv_recent);
		// the search row, the group/friend row, then the conversations
		assertEquals("李四", ((SessionInfo) recent.getAdapter().getItem(2)).getName());
		shadowOf(recent).performItemClick(2);

		assertEquals("明天出差", lisi.await((byte) 100, "明天", 5000));
	}
}
