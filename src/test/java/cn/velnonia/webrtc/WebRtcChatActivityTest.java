package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bank.app.AppContext;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxActivity;
import rtc.client.core.config.ClientConfig;
import rtc.client.core.signaling.SignalingChannel;
import rtc.signaling.client.model.SignalingParticipant;
import rtc.signaling.client.rpc.SignalingListener;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;
import server.ImTestClient;

/**
 * The meeting room: 张三 opened it; 李四 (the app) joins, then 张三's camera comes up. Each sees
 * the other: 李四's member list holds 张三 joined with his video in a tile and received, and 张三
 * is told of 李四 joining (IM) and publishing (signaling). Then the chat in the room, 张三
 * taking members out, and leaving and the end of the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcChatActivityTest {
	@Rule
	public final MeetingScreens.LisiInvitedByZhangsan session = new MeetingScreens.LisiInvitedByZhangsan();
	private String[] room;
	private SignalingChannel zhangsanMedia;
	/** What 张三's signaling reports of the others: "published id", "left id". */
	private final List<String> zhangsanSees = new CopyOnWriteArrayList<String>();

	@After
	public void stop() throws Exception {
		if (zhangsanMedia != null) {
			zhangsanMedia.close();
		}
	}

	/**
	 * 张三 opens a meeting of the group for the invited ids and sends the commands; 李四 (the app)
	 * enters it and waits for its members. room holds the reply: uri, id, discussion.
	 */
	private WebRtcChatActivity enter(String invited, String... commands) throws Exception {
		session.zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + invited);
		room = session.zhangsan.await((byte) -101, "S\t", 5000).split("\t");
		for (String command : commands) {
			session.zhangsan.request((byte) -98, room[2] + "\t" + command);
			assertNotNull(session.zhangsan.await((byte) -98, "S\t" + command, 5000));
		}
		final WebRtcChatActivity meeting = Robolectric.buildActivity(WebRtcChatActivity.class,
				new Intent().putExtra("roomUri", room[1]).putExtra("roomId", room[2])
						.putExtra("discussionId", room[3]).putExtra("groupId", MeetingScreens.GROUP)).setup().get();
		final int count = invited.split("\\|").length + 1;
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.size() == count;
			}
		});
		return meeting;
	}

	/** 张三's signaling joins the room; zhangsanSees gets "published id" and "left id" of the others. */
	private void zhangsanJoinsMedia() throws Exception {
		zhangsanMedia = new SignalingChannel(new ClientConfig(), "https://127.0.0.1:8443/room", null);
		zhangsanMedia.setRoomListener(new SignalingListener() {
			public void onNotification(SignalingMessage message) {
				if (message.method.equals("participantPublished")) {
					zhangsanSees.add("published " + message.getParam("id"));
				} else if (message.method.equals("participantLeft")) {
					zhangsanSees.add("left " + message.getParam("name"));
				}
			}

			public void onResponse(SignalingResponse response) {
				for (SignalingParticipant participant : response.participants) {
					if (participant.state.equals("published")) {
						zhangsanSees.add("published " + participant.id);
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
	}

	@Test
	public void joiningMemberAndOpenerSeeEachOther() throws Exception {
		final WebRtcChatActivity meeting = enterAndSeeTheOpener();
		CallSession opener = meeting.members.get(0);
		assertEquals(MeetingScreens.ZHANGSAN, opener.userId);
		assertTrue(opener.videoOn);
		assertTrue(opener.streamState >= 0);
		assertEquals(MeetingScreens.ZHANGSAN, meeting.managerId);

		assertNotNull(session.zhangsan.await((byte) -98, room[2] + "\t" + MeetingScreens.LISI + "\tIN|ON|ON", 5000));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanSees.contains("published " + MeetingScreens.LISI);
			}
		});
		meeting.finish();
	}

	/** 李四 enters the room with his camera on, 张三's camera comes up, and each receives the other. */
	private WebRtcChatActivity enterAndSeeTheOpener() throws Exception {
		WebRtcChatActivity meeting = enter(MeetingScreens.LISI, "JOIN", "PUBAUDIO", "PUBVIDEO");
		zhangsanJoinsMedia();
		zhangsanMedia.publish("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
				+ "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\n");
		awaitBothConnected(meeting);
		return meeting;
	}

	private static void awaitBothConnected(final WebRtcChatActivity meeting) throws Exception {
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.get(0).cached && meeting.members.get(1).cached
						&& "connected".equals(meeting.members.get(0).publishState)
						&& "connected".equals(meeting.members.get(1).publishState);
			}
		});
	}

	@Test
	public void afterTheMembersAreReloadedTheOpenersVideoConnectsAgain() throws Exception {
		final WebRtcChatActivity meeting = enterAndSeeTheOpener();
		final CallSession before = meeting.members.get(0);

		// back from the member picker after adding someone, which asks for the room again
		meeting.onActivityResult(0, 1, new Intent().putExtra("shouldRefresh", true));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.get(0) != before;
			}
		});
		awaitBothConnected(meeting);
		CallSession opener = meeting.members.get(0);
		assertEquals(MeetingScreens.ZHANGSAN, opener.userId);
		assertTrue(opener.streamState >= 0);
		meeting.finish();
	}

	@Test
	public void aChatLineInTheMeetingReachesTheOthersAndTheirLinesShow() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		final WebRtcChatActivity meeting = enter(MeetingScreens.LISI + "|" + MeetingScreens.WANGWU, "JOIN");
		meeting.chatInput.setText("大家好");
		meeting.findViewById(R.id.bt_send).performClick();
		assertEquals("大家好", session.zhangsan.await((byte) 100, "大家好", 5000));
		assertEquals("大家好", wangwu.await((byte) 100, "大家好", 5000));

		wangwu.chatToGroup(room[3], "王五", 0, "收到");
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.chatAdapter.getCount() == 2;
			}
		});
		View line = meeting.chatAdapter.getView(1, null, meeting.chatList);
		assertEquals("王五 : ", ((TextView) line.findViewById(R.id.tv_name_item_webrtc_chat_listview)).getText().toString());
		assertEquals("收到", ((TextView) line.findViewById(R.id.tv_text_item_webrtc_chat_listview)).getText().toString());
		wangwu.close();
		meeting.finish();
	}

	/** 张三 takes 王五 out (code -100, op 1, as the manager's long press on a member row sends), then 李四. */
	@Test
	public void theManagerRemovesAMemberAndTheRemovedOneLeaves() throws Exception {
		final WebRtcChatActivity meeting = enter(MeetingScreens.LISI + "|" + MeetingScreens.WANGWU, "JOIN");
		session.zhangsan.request((byte) -100, room[2] + "\t1\t" + MeetingScreens.WANGWU);
		assertNotNull(session.zhangsan.await((byte) -100, "S\t" + room[2] + "\t1\t" + MeetingScreens.WANGWU, 5000));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.members.size() == 2;
			}
		});
		assertFalse(meeting.participantIds.contains(MeetingScreens.WANGWU));

		session.zhangsan.request((byte) -100, room[2] + "\t1\t" + MeetingScreens.LISI);
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return meeting.isFinishing();
			}
		});
		assertEquals("您已被移出房间" + room[2], ShadowToast.getTextOfLatestToast());
	}

	/**
	 * 李四 joins 张三's meeting from its invitation page, which the list opened; in the room, 王五
	 * invites him to another: the room's dialog answers it, and no invitation page opens over the room.
	 */
	@Test
	public void anInvitationInTheRoomIsAnsweredByItsDialogAlone() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// the other tests' invitations, with no list to open the page from, may have left it marked open
		AppContext.emptyActivityStarted = false;
		Robolectric.buildActivity(RtxActivity.class).setup();
		session.zhangsan.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		session.zhangsan.await((byte) -101, "S\t", 5000);
		final Intent[] started = new Intent[1];
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null && started[0].getComponent() != null
						&& started[0].getComponent().getClassName().equals(EmptyActivityToSWA.class.getName());
			}
		});
		EmptyActivityToSWA trampoline = Robolectric.buildActivity(EmptyActivityToSWA.class, started[0]).setup().get();
		SelectWebRtcToJoinActivity page = Robolectric.buildActivity(SelectWebRtcToJoinActivity.class,
				shadowOf(trampoline).getNextStartedActivity()).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		page.findViewById(R.id.bt_ensure_webrtc_to_join).performClick();
		WebRtcChatActivity meeting = Robolectric.buildActivity(WebRtcChatActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();

		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		wangwu.request((byte) -101, MeetingScreens.GROUP + "\t" + MeetingScreens.LISI);
		wangwu.await((byte) -101, "S\t", 5000);
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog instanceof ConfirmDialog && dialog.isShowing();
			}
		});
		assertEquals("您有新的视频会议邀请，请退出房间后加入。",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
			assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(EmptyActivityToSWA.class.getName()));
		}
		wangwu.close();
		meeting.finish();
	}

	/** 李四 leaves: 张三 is told on both channels; then 张三, the last one in, ends the meeting. */
	@Test
	public void aMemberLeavesAndTheOpenerEndsTheMeeting() throws Exception {
		final WebRtcChatActivity meeting = enter(MeetingScreens.LISI, "JOIN");
		zhangsanJoinsMedia();
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return session.zhangsan.await((byte) -98, room[2] + "\t" + MeetingScreens.LISI + "\tIN|ON|ON", 10) != null;
			}
		});
		meeting.findViewById(R.id.iv_leave).performClick();
		assertTrue(meeting.isFinishing());
		assertNotNull(session.zhangsan.await((byte) -98, room[2] + "\t" + MeetingScreens.LISI + "\tNOTIN|", 5000));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zhangsanSees.contains("left " + MeetingScreens.LISI);
			}
		});

		session.zhangsan.request((byte) -98, room[2] + "\tEND");
		assertNotNull(session.zhangsan.await((byte) -98, "S\tEND", 5000));
		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(CallRecordDao.getInstance().findRecord(MeetingScreens.LISI, room[2]).state);
			}
		});
	}
}
