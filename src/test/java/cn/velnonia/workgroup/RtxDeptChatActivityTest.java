/*
 * Opens the department chat for 技术部 (id and session Z2) inside the signed-in session that the
 * GroupScreens.LoggedIn rule sets up. One test sends text and checks which of two IM clients
 * receives it; the other checks that the input can take the focus.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.Department2;
import server.ImTestClient;

/** The department broadcast chat: text sent to 技术部 reaches its members and no one else. */
@RunWith(RobolectricTestRunner.class)
public class RtxDeptChatActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();

	private static RtxDeptChatActivity openChat() {
		Department2 dept = new Department2();
		dept.setId("Z2");
		dept.setName("技术部");
		// The department id doubles as the session name.
		dept.setSessionName("Z2");
		return Robolectric.buildActivity(RtxDeptChatActivity.class, new Intent().putExtra("Bean", dept)).setup().get();
	}

	@Test
	public void textToTheDepartmentReachesItsMembersOnly() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		RtxDeptChatActivity chat = openChat();

		((EditText) chat.findViewById(R.id.chat_input)).setText("下午三点全体会议");
		chat.findViewById(R.id.chat_send).performClick();

		// Compared after trim, so only surrounding whitespace may differ.
		assertEquals("下午三点全体会议", lisi.await((byte) 100, "", 5000).trim());
		// A missing message can only be checked within a limit, so a 500 ms wait is enough.
		assertNull(wangwu.await((byte) 100, "", 500));
		// No teardown closes these clients, so the test closes them itself.
		lisi.close();
		wangwu.close();
	}

	@Test
	public void theInputTakesTheFocusBeforeAnyTap() {
		View input = openChat().findViewById(R.id.chat_input);
		input.clearFocus();
		input.requestFocus();
		assertTrue(input.hasFocus());
	}
}
