/*
 * Follows a meeting invite from 张三's IM client to the app logged in as 李四. The app starts the
 * EmptyActivityToSWA trampoline, which starts the invite page; the page rings through
 * VideoMeetingMusicService and shows the inviter and the group. Its confirm button opens
 * WebRtcChatActivity for the same room and group, finishes the page and stops the ring. The rule
 * brings up the server, the login, the seed group and 张三's client around each test.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.app.AppContext;
import bank.service.VideoMeetingMusicService;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxActivity;

/**
 * An invite to a meeting: it reaches 李四 (the app, in the background), the invite page opens and
 * rings, and joining opens the meeting room.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectWebRtcToJoinActivityTest {
	@Rule
	public final MeetingScreens.LisiInvitedByZhangsan session = new MeetingScreens.LisiInvitedByZhangsan();

	/**
	 * The flag is a static, so it is reset here to keep an earlier test's value from carrying
	 * over.
	 */
	@Before
	public void logIn() throws Exception {
		// No invite page has been opened in this process yet.
		AppContext.emptyActivityStarted = false;
	}

	@Test
	public void inviteRingsAndJoiningOpensTheRoom() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The home screen is set up before the invite is sent, since the invite page is opened
		// from its list.
		Robolectric.buildActivity(RtxActivity.class).setup();
		session.zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		// The "S" reply is tab-separated with the room id in field 2, so split("\t")[2] picks it
		// out.
		String roomId = session.zhangsan.await((byte) -101, "S\t", 5000).split("\t")[2];

		final Intent[] started = new Intent[1];
		// Started activities queue on the application; they are drained until the trampoline's
		// intent appears, and any other intent met on the way is dropped.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& next.getComponent().getClassName().equals(EmptyActivityToSWA.class.getName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		// By this point the invite has also been stored as a call record under 李四, carrying the
		// group name.
		assertEquals("项目组", CallRecordDao.getInstance().findRecord(MeetingScreens.LISI, roomId).groupName);
		// The trampoline is built by hand, and the intent it starts is read from its shadow to
		// build the invite page.
		EmptyActivityToSWA trampoline = Robolectric.buildActivity(EmptyActivityToSWA.class, started[0]).setup().get();
		Intent invite = shadowOf(trampoline).getNextStartedActivity();
		SelectWebRtcToJoinActivity page = Robolectric.buildActivity(SelectWebRtcToJoinActivity.class, invite).setup()
				.get();

		// Started services are drained in order until the ring service's intent, which must ask to
		// play.
		Intent ring = shadowOf(app).getNextStartedService();
		while (!ring.getComponent().getClassName().equals(VideoMeetingMusicService.class.getName())) {
			ring = shadowOf(app).getNextStartedService();
		}
		assertTrue(ring.getBooleanExtra("play", false));
		assertEquals("张三", ((TextView) page.findViewById(R.id.tv_name_publisher_webrtc_to_join)).getText().toString());
		assertEquals("(项目组)\n邀请您加入视频会议",
				((TextView) page.findViewById(R.id.tv_info_webrtc_to_join)).getText().toString());

		// Camera and microphone are granted before the confirm click, and the room intent is read
		// right after it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		page.findViewById(R.id.bt_ensure_webrtc_to_join).performClick();
		Intent room = shadowOf(page).getNextStartedActivity();
		assertEquals(WebRtcChatActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(roomId, room.getStringExtra("roomId"));
		assertEquals(MeetingScreens.GROUP, room.getStringExtra("groupId"));
		assertTrue(page.isFinishing());
		// Stopped services are drained until VideoMeetingMusicService; if it never appears,
		// getNextStoppedService returns null and the loop fails with a NullPointerException.
		Intent stopped = shadowOf(app).getNextStoppedService();
		while (!stopped.getComponent().getClassName().equals(VideoMeetingMusicService.class.getName())) {
			stopped = shadowOf(app).getNextStoppedService();
		}
	}
}
