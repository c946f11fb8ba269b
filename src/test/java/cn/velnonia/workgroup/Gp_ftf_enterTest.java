/*
 * Checks face-to-face group creation. wangwu's client enters code 2580 at a point just north of
 * the device location set for 张三. 张三's code screen, once it has a location fix, takes the same
 * four digits and starts Gp_ftf_enter. The room lists both people, and its join button opens the
 * chat of a new group, which must be in the local store and marked as the open session. wangwu's
 * "E" request then answers with that same group id.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.userdb.ChatManager;
import server.ImTestClient;

/** 王五 and 张三 stand at one place and type the same four digits; entering puts both in one new group. */
@RunWith(RobolectricTestRunner.class)
public class Gp_ftf_enterTest {
	@Rule
	public final GroupScreens.LoggedIn session = ContactScreens.loggedIn();
	private static final double LATITUDE = 32.010035, LONGITUDE = 118.738857;

	@Test
	public void twoUsersWithOneCodeAtOnePlaceFormAGroup() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		// a few metres away
		wangwu.request((byte) 0xA0, "S\t" + (LATITUDE + 0.00005) + "\t" + LONGITUDE + "\t2580");
		// wangwu's entry is acknowledged before 张三 enters, so the room already holds two people
		// when 张三 arrives.
		assertNotNull(wangwu.await((byte) 0xA0, "S\tS", 5000));
		// The permission and location are set before the screen opens. The screen's latitude stays
		// NaN until a fix arrives, and the digits are typed only after that.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapScreens.setDeviceLocation(LATITUDE, LONGITUDE);

		final Gp_FaceToFace_CreGro code = ContactScreens.open(Gp_FaceToFace_CreGro.class, new Intent());
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !Double.isNaN(code.latitude);
			}
		});
		EditText digits = (EditText) code.findViewById(R.id.gp_ftf);
		// The intent is taken right after the fourth append, with no idling, so the room starts on
		// the fourth digit.
		for (char digit : "2580".toCharArray()) {
			digits.append(String.valueOf(digit));
		}
		final Gp_ftf_enter room = ContactScreens.open(Gp_ftf_enter.class, shadowOf(code).getNextStartedActivity());
		final GridView people = (GridView) room.findViewById(R.id.my_gridview);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return people.getAdapter().getCount() == 2;
			}
		});
		// wangwu is sent the room's people; 张三 appears as "id|name".
		assertNotNull(wangwu.await((byte) 0xA0, "S\t2580\t\t" + GroupScreens.SELF + "|张三", 5000));

		room.findViewById(R.id.gp_FtF_joingroup).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(room).peekNextStartedActivity() != null;
			}
		});
		// The chat started by join carries the new group under the "Bean" extra.
		GroupInfo group = (GroupInfo) shadowOf(room).getNextStartedActivity().getSerializableExtra("Bean");
		assertNotNull(ChatManager.getInstance().findGroup(GroupScreens.SELF, group.getId()));
		// the chat shows what arrives in the session marked open
		assertEquals("G" + group.getId(), AppContext.preferences.get("sessionName", "NO"));
		wangwu.request((byte) 0xA0, "E\t" + (LATITUDE + 0.00005) + "\t" + LONGITUDE + "\t2580");
		// Field 5 of the tab-split "S\tE" reply is the group id, and it must equal the id the room
		// created.
		assertEquals(group.getId(), wangwu.await((byte) 0xA0, "S\tE", 5000).split("\t")[5]);
		wangwu.close();
	}
}
