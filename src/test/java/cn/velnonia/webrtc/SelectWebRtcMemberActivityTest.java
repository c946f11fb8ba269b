/*
 * Drives the group member picker as 张三: 李四 is picked from the seeded group and the selection
 * confirmed. The test then checks that the meeting room screen is started for the invitee, that a
 * call record is saved as self-created, and that 李四's IM client receives an invite naming the room
 * and the inviter. Each test gets the server, the login, 李四's client and the seed group
 * beforehand, and the after step closes them in reverse order.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import bank.data.model.GroupMember;
import bank.service.NetService;
import cn.velnonia.workgroup.R;
import server.ImTestClient;
import server.StubServer;

/** Starting a video meeting from a group: the picked members are invited, the room opens. */
@RunWith(RobolectricTestRunner.class)
public class SelectWebRtcMemberActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi;

	@Before
	public void logIn() throws Exception {
		server = MeetingScreens.startServer();
		service = MeetingScreens.login("zhangsan", "zs123456", MeetingScreens.ZHANGSAN);
		lisi = ImTestClient.login("lisi", "ls123456");
		MeetingScreens.seedGroup();
	}

	@After
	public void stop() throws Exception {
		lisi.close();
		service.destroy();
		server.stop();
	}

	@Test
	public void startingAMeetingInvitesThePickedMemberAndOpensTheRoom() throws Exception {
		final SelectWebRtcMemberActivity select = Robolectric.buildActivity(SelectWebRtcMemberActivity.class,
				new Intent().putExtra("groupId", MeetingScreens.GROUP)).setup().get();
		ListView list = (ListView) select.findViewById(R.id.lv_group);
		// The loop starts at 1, so the adapter's first row is never clicked; only rows named 李四
		// are clicked, each by its position.
		for (int i = 1; i < select.memberAdapter.getCount(); i++) {
			if ("李四".equals(((GroupMember) select.memberAdapter.getItem(i)).getName())) {
				list.performItemClick(null, i, i);
			}
		}
		// rightTv confirms the selection, and the picker finishes later, so the main looper is run
		// until isFinishing holds before the started intent is read.
		select.findViewById(R.id.rightTv).performClick();

		MeetingScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return select.isFinishing();
			}
		});
		Intent room = shadowOf(select).getNextStartedActivity();
		assertEquals(WebRtcChatActivity.class.getName(), room.getComponent().getClassName());
		// The room uri is the server host set at login, 127.0.0.1.
		assertEquals("127.0.0.1", room.getStringExtra("roomUri"));
		String roomId = room.getStringExtra("roomId");
		// Only the picked member is in memberIds; the ArrayList's toString gives "[10002]".
		assertEquals("[" + MeetingScreens.LISI + "]", room.getStringArrayListExtra("memberIds").toString());
		CallRecord record = CallRecordDao.getInstance().findRecord(MeetingScreens.ZHANGSAN, roomId);
		assertEquals("项目组", record.groupName);
		assertEquals("1", record.isSelfCreated);

		// The invite reaches 李四 under code -101 and is matched on its leading group id and group
		// name; the room id and the inviter's name must appear in it as whole tab-separated
		// fields.
		String invite = lisi.await((byte) -101, MeetingScreens.GROUP + "\t项目组\t", 5000);
		assertNotNull(invite);
		assertTrue(invite.contains("\t" + roomId + "\t"));
		assertTrue(invite.contains("\t张三\t"));
	}
}
