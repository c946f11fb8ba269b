package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;
import bank.userdb.SqliteUserStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Forwarding a message 王五 (10003) sent 张三 (10001) to a friend picked from 张三's contacts, 李四
 * (10002), who is logged in as a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitToFriendActivityTest {
	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aMessageForwardedToAPickedFriendArrivesThere() throws Exception {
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

		assertEquals("明天出差", session.lisi.await((byte) 100, "明天", 5000));
	}
}
