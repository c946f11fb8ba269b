package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's search for people by a part of the name; a hit opens a chat with him. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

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
