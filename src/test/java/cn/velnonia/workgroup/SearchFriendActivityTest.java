/*
 * Searches for people by part of a name on the friend-search screen. It then checks what a hit
 * does: tapping the row starts a chat screen, and tapping the head opens a person card. An empty
 * keyword leaves the list with no rows once it is laid out. The search helper types the keyword,
 * presses find and waits for the expected name.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's search for people by a part of the name; a hit opens a chat with him. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	/**
	 * Sets the keyword and presses find. It returns only when the hits contain the sought name, so
	 * callers can read rows straight away.
	 */
	private static ListView search(SearchFriendActivity search, String keyword) throws Exception {
		((EditText) search.findViewById(R.id.editText1)).setText(keyword);
		search.findViewById(R.id.find).performClick();

		final ListView hits = (ListView) search.findViewById(R.id.friends_list);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ContactScreens.names(hits).contains("王五");
			}
		});
		return hits;
	}

	@Test
	public void theHitsOfAKeywordAreListedAndOneOpensTheChat() throws Exception {
		SearchFriendActivity search = ContactScreens.open(SearchFriendActivity.class, new Intent());
		ListView hits = search(search, "王");
		// This keyword matches one person only.
		assertEquals(Arrays.asList("王五"), ContactScreens.names(hits));
		shadowOf(hits).performItemClick(0);
		assertEquals(RtxChatActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aHitsHeadOpensHisCardAndAnEmptyKeywordClearsTheHits() throws Exception {
		SearchFriendActivity search = ContactScreens.open(SearchFriendActivity.class, new Intent());
		ListView hits = search(search, "王");

		// 王五 is no contact of 张三's: his card shows what the search found
		hits.getAdapter().getView(0, null, hits).findViewById(R.id.head).performClick();
		// The card is built from the intent started by the head tap; its title shows the hit's
		// name.
		RtxPersonCardsActivity card = Robolectric.buildActivity(RtxPersonCardsActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("王五", ((TextView) card.findViewById(R.id.titleName)).getText().toString());

		((EditText) search.findViewById(R.id.editText1)).setText("");
		search.findViewById(R.id.find).performClick();
		// Measures and lays out the list at a fixed 480 by 800. Child views exist only after a
		// layout pass, so this makes the child count reflect the emptied adapter.
		hits.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		hits.layout(0, 0, 480, 800);
		assertEquals(0, hits.getChildCount());
	}
}
