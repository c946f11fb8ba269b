package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import bank.service.NetService;
import server.StubServer;

/** The server's search for people by a part of the name; a hit opens a chat with him. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;

	@Before
	public void logIn() throws Exception {
		ContactScreens.forgetContacts();
		server = GroupScreens.startServer();
		service = GroupScreens.login("zhangsan", "zs123456");
		ContactScreens.awaitLoginLoads();
	}

	@After
	public void stop() {
		service.destroy();
		server.stop();
	}

	@Test
	public void theHitsOfAKeywordAreListedAndOneOpensTheChat() throws Exception {
		SearchFriendActivity search = ContactScreens.open(SearchFriendActivity.class, new Intent());
		((EditText) search.findViewById(R.id.editText1)).setText("王");
		search.findViewById(R.id.find).performClick();

		final ListView hits = (ListView) search.findViewById(R.id.friends_list);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ContactScreens.names(hits).contains("王五");
			}
		});
		assertEquals(Arrays.asList("王五"), ContactScreens.names(hits));
		shadowOf(hits).performItemClick(0);
		assertEquals(RtxChatActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}
}
