package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import bank.service.NetService;
import rtc.client.core.config.ClientConfig;
import rtc.client.core.signaling.SignalingChannel;
import rtc.signaling.client.model.SignalingParticipant;
import rtc.signaling.client.rpc.SignalingListener;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;
import server.ImTestClient;
import server.StubServer;

/**
 * The meeting room: 张三 opened it; 李四 (the app) joins, then 张三's camera comes up. Each sees
 * the other: 李四's member list holds 张三 joined with his video in a tile and received, and 张三
 * is told of 李四 joining (IM) and publishing (signaling).
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcChatActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient zhangsan;
	private SignalingChannel zhangsanMedia;
	/** The members whose camera stream 张三's signaling reports published. */
	private final List<String> zhangsanSees = new CopyOnWriteArrayList<String>();

	@Before
	public void logIn() throws Exception {
		server = MeetingScreens.startServer();
		service = MeetingScreens.login("lisi", "ls123456", MeetingScreens.LISI);
		MeetingScreens.seedGroup();
		zhangsan = ImTestClient.login("zhangsan", "zs123456");
	}

	@After
	public void stop() throws Exception {
		zhangsanMedia.close();
		zhangsan.close();
		service.destroy();
		server.stop();
	}

	@Test
	public void joiningMemberAndOpenerSeeEachOther() throws Exception {
		zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		final String[] room = zhangsan.await((byte) -101, "S\t", 5000).split("\t");
		for (String command : new String[] { "JOIN", "PUBAUDIO", "PUBVIDEO" }) {
			zhangsan.request((byte) -98, room[2] + "\t" + command);
			assertNotNull(zhangsan.await((byte) -98, "S\t" + command, 5000));
		}
		ActivityController<WebRtcChatActivity> controller = Robolectric.buildActivity(WebRtcChatActivity.class,
				new Intent().putExtra("roomUri", room[1]).putExtra("roomId", room[2])
						.putExtra("discussionId", room[3]).putExtra("groupId", MeetingScreens.GROUP));
		final WebRtcChatActivity meeting = controller.setup().get();
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.size() == 2;
			}
		});

		zhangsanMedia = new SignalingChannel(new ClientConfig(), "https://127.0.0.1:8443/room", null);
		zhangsanMedia.setRoomListener(new SignalingListener() {
			public void onNotification(SignalingMessage message) {
				if (message.method.equals("participantPublished")) {
					zhangsanSees.add(message.getParam("id").toString());
				}
			}

			public void onResponse(SignalingResponse response) {
				for (SignalingParticipant participant : response.participants) {
					if (participant.state.equals("published")) {
						zhangsanSees.add(participant.id);
					}
				}
			}
		});
		zhangsanMedia.connect();
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanMedia.isConnected();
			}
		});
		zhangsanMedia.join(MeetingScreens.ZHANGSAN, room[2], 0);
		zhangsanMedia.publish("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
				+ "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\n");
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.get(0).cached && meeting.members.get(1).cached
						&& "connected".equals(meeting.members.get(0).publishState)
						&& "connected".equals(meeting.members.get(1).publishState);
			}
		});
		CallSession opener = meeting.members.get(0);
		assertEquals(MeetingScreens.ZHANGSAN, opener.userId);
		assertTrue(opener.videoOn);
		assertTrue(opener.streamState >= 0);
		assertEquals(MeetingScreens.ZHANGSAN, meeting.managerId);

		assertNotNull(zhangsan.await((byte) -98, room[2] + "\t" + MeetingScreens.LISI + "\tIN|ON|ON", 5000));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanSees.contains(MeetingScreens.LISI);
			}
		});
		meeting.finish();
	}
}
