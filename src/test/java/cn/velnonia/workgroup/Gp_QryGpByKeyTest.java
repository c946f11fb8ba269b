/*
 * Checks that typing or pasting a group's code on Gp_QryGpByKey starts that group's profile.
 * Before each test a second IM client, logged in as lisi, creates a group with a type-28 request
 * and reads the new id from the reply; after the test that client is closed. Each test feeds "0"
 * plus the id into the code box and runs the main looper until the screen queues a started
 * activity. It then builds the profile from that intent.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ImTestClient;

/** 张三 types the invite code of 李四's group and its profile opens, ready to apply. */
@RunWith(RobolectricTestRunner.class)
public class Gp_QryGpByKeyTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();

	private ImTestClient lisi;
	private String groupId;

	@Before
	public void lisiMakesAGroup() throws Exception {
		lisi = ImTestClient.login("lisi", "ls123456");
		lisi.request((byte) 28, "读书会\tG");
		// The reply prefixed "S\t" is split on tabs, and field 1 is taken as the new group's id.
		groupId = lisi.await((byte) 28, "S\t", 5000).split("\t")[1];
	}

	@After
	public void closeLisi() throws Exception {
		lisi.close();
	}

	/**
	 * Polls until the screen has queued an activity start. The peek leaves the intent in place for
	 * getNextStartedActivity to take.
	 */
	private static void awaitStart(final Gp_QryGpByKey key) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(key).peekNextStartedActivity() != null;
			}
		});
	}

	@Test
	public void theSixDigitsOfAGroupsCodeOpenItsProfile() throws Exception {
		final Gp_QryGpByKey key = ContactScreens.open(Gp_QryGpByKey.class, new Intent());
		EditText code = (EditText) key.findViewById(R.id.gp_qry);
		// One character is appended at a time, so the box reacts to each keystroke as it would to
		// typing; the other test sets the whole text at once.
		for (char digit : ("0" + groupId).toCharArray()) {
			code.append(String.valueOf(digit));
		}
		awaitStart(key);

		final Gp_GroupInfometionsActivity info = ContactScreens.open(Gp_GroupInfometionsActivity.class,
				shadowOf(key).getNextStartedActivity());
		final Button apply = (Button) info.findViewById(R.id.gp_apply_to_join);
		// The apply button turns enabled only once the profile has loaded, so the title is read
		// after that.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return apply.isEnabled();
			}
		});
		assertEquals("读书会", ((TextView) info.findViewById(R.id.titleName)).getText().toString());
		assertEquals("申请加入该群", apply.getText().toString());
		info.finish();
	}

	@Test
	public void aCodePastedInOneGoOpensTheProfileToo() throws Exception {
		Gp_QryGpByKey key = ContactScreens.open(Gp_QryGpByKey.class, new Intent());
		((EditText) key.findViewById(R.id.gp_qry)).setText("0" + groupId);
		awaitStart(key);
		Gp_GroupInfometionsActivity info = ContactScreens.open(Gp_GroupInfometionsActivity.class,
				shadowOf(key).getNextStartedActivity());
		info.finish();
	}
}
