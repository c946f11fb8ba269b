package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.net.ChatMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Forwarding a message 王五 (10003) sent 张三 (10001) to one of 张三's groups, 项目组 (20001), where
 * 李四 (10002) is logged in as a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitToGroupActivityTest {
	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aMessageForwardedToAPickedGroupArrivesThere() throws Exception {
		GroupScreens.seedGroup();

		// the login reply carries no name; the packet names its sender
		AppContext.CurrentUser.setName("张三");
		ChatMessage received = new ChatMessage("10003", "王五", "10001", "张三", "明天出差",
				"2026-12-01 09:30", "10001", (byte) 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransmitToGroupActivity.class)
				.putExtra("messageInfo", received).putExtra("id", "10003");
		TransmitToGroupActivity screen = Robolectric.buildActivity(TransmitToGroupActivity.class, intent).setup().get();
		ListView groups = (ListView) screen.findViewById(R.id.lv_group);
		// row 0 is the search row
		assertEquals("20001", ((GroupInfo) groups.getAdapter().getItem(1)).getId());
		// a tap on the search row forwards nothing
		shadowOf(groups).performItemClick(0);
		shadowOf(groups).performItemClick(1);

		assertEquals("明天出差", session.lisi.await((byte) 100, "明天", 5000));
	}
}
