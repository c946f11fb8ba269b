/*
 * Checks how a meeting invite from 张三 shows up for 李四. In the first test the invite becomes a call
 * record; the records screen lists it with the group name, "进行中" and the invite text, and tapping
 * the row starts WebRtcChatActivity for that room. In the second the invite puts a type-30
 * conversation row with one unread at the top of the home list, and tapping that row starts the
 * records screen. The rule brings up the server, the login, the seed group and 张三's client around
 * each test.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bank.data.model.SessionInfo;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxActivity;
import cn.velnonia.workgroup.VideoMeettingRecordActivity;

/** The call records: a meeting 李四 was invited to is listed as going on, and a tap joins it. */
@RunWith(RobolectricTestRunner.class)
public class VideoMeettingRecordActivityTest {
	@Rule
	public final MeetingScreens.LisiInvitedByZhangsan session = new MeetingScreens.LisiInvitedByZhangsan();

	@Test
	public void anInvitedMeetingIsListedAndATapJoinsIt() throws Exception {
		// This -101 request asks the server to open a meeting of the group for 李四; field 2 of the
		// "S" reply is the room id.
		session.zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		final String roomId = session.zhangsan.await((byte) -101, "S\t", 5000).split("\t")[2];
		// The record is written while the app handles the invite, so the records screen is built
		// only once it exists; built earlier, the list could be empty.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return CallRecordDao.getInstance().findRecord(MeetingScreens.LISI, roomId) != null;
			}
		});

		VideoMeettingRecordActivity records = Robolectric.buildActivity(VideoMeettingRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.systemList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("项目组", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// For this meeting the time column shows "进行中" instead of a time, and text2 starts with
		// the invite wording.
		assertEquals("进行中", ((TextView) row.findViewById(R.id.lastMsgTime)).getText().toString());
		assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("邀请您加入视频会议"));

		// Camera and microphone are granted before the tap, and the started intent is read right
		// after it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		list.performItemClick(row, 0, 0);
		Intent room = shadowOf(records).getNextStartedActivity();
		assertEquals(WebRtcChatActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(roomId, room.getStringExtra("roomId"));
		// roomUri is the server host given at login, 127.0.0.1.
		assertEquals("127.0.0.1", room.getStringExtra("roomUri"));
	}

	/** An invitation puts the meeting row on 李四's conversation list with one unread; a tap opens the records. */
	@Test
	public void anInvitationIsListedAndItsRowOpensTheRecords() throws Exception {
		// The home screen is set up before the invite is sent, so its list is there to take the
		// new row.
		ActivityController<RtxActivity> home = Robolectric.buildActivity(RtxActivity.class).setup();
		final ListView list = (ListView) home.get().findViewById(R.id.recent_list);
		session.zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		// The first row is polled until it is a SessionInfo of type 30; the instanceof check skips
		// rows of any other item type.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getItem(0) instanceof SessionInfo && ((SessionInfo) list.getAdapter().getItem(0)).type == 30;
			}
		});
		// A single invite gives exactly one unread.
		assertEquals(1, ((SessionInfo) list.getAdapter().getItem(0)).unreadCount);

		// what the invitation itself opens aside
		shadowOf(home.get()).clearNextStartedActivities();
		// The click goes through the ListView shadow to the item click listener, and the first
		// activity started after the clear must be the records screen.
		shadowOf(list).performItemClick(0);
		assertEquals(VideoMeettingRecordActivity.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
