package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Forwarding a message 王五 (10003) sent 张三 (10001) to one of 张三's recent conversations, 李四
 * (10002), who is logged in as a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitActivityTest {
	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aMessageForwardedToARecentChatArrivesThere() throws Exception {
		session.lisi.chatToUser("10001", "李四", 0, "在吗");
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

		assertEquals("明天出差", session.lisi.await((byte) 100, "明天", 5000));
	}
}
