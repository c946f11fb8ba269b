/*
 * Runs group discovery end to end. A second client creates a group over its own connection, and
 * the search screen finds it by part of its name. The info screen's apply button leads to a reason
 * form, and the owner's client receives the application. The group enters the applicant's local
 * store only after the owner adds him. The results list still opens the group after the info
 * screen closes.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.userdb.ChatManager;
import server.ImTestClient;

/** 张三 finds 李四's group by its name, asks to join with a reason; 李四 agrees and 张三 is in. */
@RunWith(RobolectricTestRunner.class)
public class SearchGroupNameActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	@Test
	public void theGroupFoundByNameTakesTheApplicantOnceItsOwnerAgrees() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		// Request code 28 with a name and G, as tab-separated fields; the reply's second tab field
		// is the new group's id.
		lisi.request((byte) 28, "读书会\tG");
		final String groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];

		final SearchGroupNameActivity search = ContactScreens.open(SearchGroupNameActivity.class, new Intent());
		((EditText) search.findViewById(R.id.gp_name_search)).setText("读书");
		// The view with id gp_tv_cancel is the control that runs the search on this screen.
		search.findViewById(R.id.gp_tv_cancel).performClick();
		final ListView results = (ListView) search.findViewById(R.id.gp_search_list);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return results.getAdapter().getCount() == 1;
			}
		});
		results.performItemClick(null, 0, 0);

		final Gp_GroupInfometionsActivity info = ContactScreens.open(Gp_GroupInfometionsActivity.class,
				shadowOf(search).getNextStartedActivity());
		final Button apply = (Button) info.findViewById(R.id.gp_apply_to_join);
		// Waits until the apply button is enabled before reading the title and pressing it.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return apply.isEnabled();
			}
		});
		assertEquals("读书会", ((TextView) info.findViewById(R.id.titleName)).getText().toString());
		apply.performClick();

		AdviseActivity advise = ContactScreens.open(AdviseActivity.class, shadowOf(info).getNextStartedActivity());
		((EditText) advise.findViewById(R.id.advise_content)).setText("想一起读书");
		// Pressing the right-hand title button sends the application with the typed reason.
		advise.findViewById(R.id.rightTv).performClick();
		// The owner receives a code-55 message: the group id and a tab, then the applicant's name
		// and reason each followed by a bar, and a final tab.
		assertEquals(groupId + "\t张三|想一起读书|\t", lisi.await((byte) 55, groupId, 5000));

		// Applying alone does not put the group into the applicant's store.
		assertNull(ChatManager.getInstance().findGroup(GroupScreens.SELF, groupId));
		// The owner uses the same code-30 form seen elsewhere, with the group id, the main user's
		// id and IN.
		lisi.request((byte) 30, groupId + "\t" + GroupScreens.SELF + "\tIN");
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatManager.getInstance().findGroup(GroupScreens.SELF, groupId) != null;
			}
		});
		// The owner's own reply starts with S, a tab and the group id.
		assertNotNull(lisi.await((byte) 30, "S\t" + groupId, 5000));
		// back on the results, the group opens again
		info.finish();
		// After the info screen finishes, tapping the same result must start another screen.
		results.performItemClick(null, 0, 0);
		assertNotNull(shadowOf(search).getNextStartedActivity());
		lisi.close();
	}
}
