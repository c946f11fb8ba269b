/*
 * Passes a user's name in the intent and types his mobile number, then presses search. The test
 * waits for the screen to start a person card whose info extra is a GroupMember with that user's
 * id.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.GroupMember;

/** Finding someone by name and mobile number opens his card. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendByPhoneActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void theNameAndNumberOfAUserOpenHisCard() throws Exception {
		final SearchFriendByPhoneActivity search = ContactScreens.open(SearchFriendByPhoneActivity.class,
				new Intent().putExtra("name", "王五"));
		((EditText) search.findViewById(R.id.et_num)).setText("13800000003");
		search.findViewById(R.id.bt_search).performClick();

		// A one-element array lets the anonymous Callable hand the started intent back to the test
		// after the wait.
		final Intent[] card = new Intent[1];
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the next started intent off the queue, so the first non-null one
				// is kept here.
				card[0] = shadowOf(search).getNextStartedActivity();
				return card[0] != null;
			}
		});
		assertEquals(RtxPersonCardsActivity.class.getName(), card[0].getComponent().getClassName());
		// The card's extra is a serialized GroupMember whose id matches the searched user.
		assertEquals(GroupScreens.WANGWU, ((GroupMember) card[0].getSerializableExtra("info")).getId());
	}
}
