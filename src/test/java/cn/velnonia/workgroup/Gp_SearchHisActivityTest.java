/*
 * Checks the keyword search on Gp_SearchHisActivity for a one-to-one chat. 李四 sends three
 * messages, and the test waits until the local database holds the third. It then opens the screen
 * with a GroupMember that carries the chat's session name and type. Searching "开会" leaves only the
 * matching message and the messages after it.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The history search of 张三's (10001) chat with 李四 (10002), opened from the chat's details as
 * RtxFriendActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Gp_SearchHisActivityTest {
	/**
	 * The session name stored for the chat between 10001 and 10002. It must match both the extra
	 * passed to the screen and the database query.
	 */
	private static final String SESSION = "F2F_10001_10002";

	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aWordOfTheChatShowsTheHistoryFromItsMessageOn() throws Exception {
		session.lisi.chatToUser("10001", "李四", 0, "早上好");
		session.lisi.chatToUser("10001", "李四", 0, "下午三点开会");
		session.lisi.chatToUser("10001", "李四", 0, "带上电脑");
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for max seq 3 ensures all three messages are stored before the screen
				// reads them. Type 9 is the same as friend.type below.
				return AppContext.chatDatabase.getMaxSeq("10001", SESSION, 9) == 3;
			}
		}, 5000);

		GroupMember friend = new GroupMember();
		friend.setId("10002");
		friend.setName("李四");
		friend.setSessionName(SESSION);
		// Type 9 must agree with the type used in getMaxSeq above, or the screen would look in a
		// different table of records.
		friend.type = 9;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gp_SearchHisActivity.class)
				.putExtra("GroupInfo", friend);
		Gp_SearchHisActivity screen = Robolectric.buildActivity(Gp_SearchHisActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.gp_list_search_his);
		// the pull-down header and the three messages
		assertEquals(4, list.getCount() - list.getFooterViewsCount());

		((EditText) screen.findViewById(R.id.gp_name_search_his)).setText("开会");
		screen.findViewById(R.id.gp_find_his).performClick();

		// After the search: the header plus "下午三点开会" and "带上电脑", 1 + 2 = 3 rows. The earlier "早上好"
		// drops out.
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		// Row 1, the first row after the header, holds the message that matched.
		assertEquals("下午三点开会", ((ChatMessage) list.getItemAtPosition(1)).getReceiverName());
	}
}
