/*
 * Runs a one-to-one call between a signaling client acting as 张三 and VideoCallActivity logged in
 * as 李四. 张三's channel connects, joins the call room and publishes a video-only offer; the activity
 * is then started with 张三 as the other party and the same room id. The test waits until both peers
 * report a connected publish state and the screen shows "通话中". The notifications 张三's channel
 * receives are kept as "method id" strings, so the test can wait for 李四 publishing and, after the
 * leave button in the control popup, for 李四 leaving.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bank.data.model.GroupMember;
import bank.service.NetService;
import cn.velnonia.workgroup.R;
import rtc.client.core.config.ClientConfig;
import rtc.client.core.signaling.SignalingChannel;
import rtc.signaling.client.rpc.SignalingListener;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;
import server.StubServer;

/**
 * A one-to-one call: 张三 calls and sends his camera; 李四 (the app) takes the call, both send and
 * receive, and hanging up leaves the call's room.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
	/**
	 * The call room name joins the caller and callee ids, giving "VCALL10001_10002".
	 */
	private static final String ROOM = "VCALL" + MeetingScreens.ZHANGSAN + "_" + MeetingScreens.LISI;
	private StubServer server;
	private ServiceController<NetService> service;
	private SignalingChannel zhangsanMedia;
	/**
	 * A copy-on-write list lets the listener add entries while the polling conditions read them,
	 * with no locking.
	 */
	private final List<String> zhangsanHears = new CopyOnWriteArrayList<String>();

	@Before
	public void logIn() throws Exception {
		server = MeetingScreens.startServer();
		service = MeetingScreens.login("lisi", "ls123456", MeetingScreens.LISI);
	}

	/**
	 * Teardown runs in reverse order: 张三's channel, then the app's service, then the server.
	 */
	@After
	public void stop() throws Exception {
		zhangsanMedia.close();
		service.destroy();
		server.stop();
	}

	@Test
	public void callConnectsBothWays() throws Exception {
		// 张三 talks to the signaling endpoint directly, outside the app.
		zhangsanMedia = new SignalingChannel(new ClientConfig(), "https://127.0.0.1:8443/room", null);
		zhangsanMedia.setRoomListener(new SignalingListener() {
			public void onNotification(SignalingMessage message) {
				// A notification names the participant under "id" or, when that is absent, under
				// "name"; either way the entry reads like "participantLeft 10002".
				Object who = message.getParam("id") != null ? message.getParam("id") : message.getParam("name");
				zhangsanHears.add(message.method + " " + who);
			}

			public void onResponse(SignalingResponse response) {
			}
		});
		zhangsanMedia.connect();
		// join needs an open connection, so the looper is idled until isConnected holds.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanMedia.isConnected();
			}
		});
		zhangsanMedia.join(MeetingScreens.ZHANGSAN, ROOM, 0);
		// The offer carries a single video m-line and no audio.
		zhangsanMedia.publish("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\n");

		GroupMember caller = new GroupMember();
		caller.setId(MeetingScreens.ZHANGSAN);
		caller.setName("张三");
		// The activity is given the caller as a GroupMember extra and the room to enter.
		final VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class,
				new Intent().putExtra("other", caller).putExtra("roomId", ROOM)).setup().get();
		// Both otherPeer, the stream received from 张三, and selfPeer, the stream sent, must reach
		// "connected" before the state text is checked.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "connected".equals(call.otherPeer.publishState) && "connected".equals(call.selfPeer.publishState);
			}
		});
		assertEquals("通话中", ((TextView) call.findViewById(R.id.tv_state)).getText().toString());
		// 李四's publication must also be seen from 张三's side of the signaling.
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanHears.contains("participantPublished " + MeetingScreens.LISI);
			}
		});

		// The leave button sits in the control bar popup, the latest popup recorded by the
		// application shadow.
		PopupWindow controlBar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		controlBar.getContentView().findViewById(R.id.iv_leave).performClick();
		// The click finishes the activity at once, but the leave notice reaches 张三 later, so it is
		// polled.
		assertTrue(call.isFinishing());
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanHears.contains("participantLeft " + MeetingScreens.LISI);
			}
		});
	}
}
