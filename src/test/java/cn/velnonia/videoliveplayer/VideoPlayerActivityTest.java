package cn.velnonia.videoliveplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.service.NetService;

import cn.velnonia.videolive.LiveSession;
import cn.velnonia.videolive.VideoLiveDb;
import cn.velnonia.workgroup.GroupScreens;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxGroupActivity;

import com.pili.pldroid.player.widget.PLVideoView;

import java.util.concurrent.Callable;

import server.ImTestClient;
import server.StubServer;

/** Another member watches a group's live with its chat beside it, until the live ends. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Test
	public void aMemberSeesTheLiveMessageAndWatchesTheLive() throws Exception {
		StubServer server = StubServer.start(StubServer.IM_PORT);
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ServiceController<NetService> service = LiveSession.login("zhangsan", "zs123456");
		try {
			// the group's row, as the app holds it after loading its groups
			GroupInfo group = GroupScreens.seedGroup();
			// the chat open, as the conversation list marks it on opening
			AppContext.preferences.put("sessionName", "G20001");
			RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
			final ListView list = (ListView) chat.findViewById(R.id.chat_list);
			String[] live = onAir(lisi);
			// the live message, as the publisher's screen sends it to the group
			lisi.chatToGroup("20001", "李四", 6, live[0] + "|" + live[1]);
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getAdapter().getCount() == 1 && VideoLiveDb.getInstance().getUrls().size() == 1;
				}
			});
			View row = list.getAdapter().getView(0, null, list);
			TextView bubble = (TextView) row.findViewById(R.id.chat_left_text);
			assertEquals("[直播] 点击观看", bubble.getText().toString());
			bubble.performClick();

			VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class,
					shadowOf(chat).getNextStartedActivity()).setup().get();
			assertTrue(((PLVideoView) screen.findViewById(R.id.plvideo_view)).isPlaying());
			assertEquals(View.GONE, screen.findViewById(R.id.buffering_indicator).getVisibility());
			screen.finish();
		} finally {
			service.destroy();
			lisi.close();
			server.stop();
		}
	}

	@Test
	public void theChatBesideTheLiveGoesBothWays() throws Exception {
		StubServer server = StubServer.start(StubServer.IM_PORT);
		ImTestClient zhangsan = ImTestClient.login("zhangsan", "zs123456");
		ServiceController<NetService> service = LiveSession.login("lisi", "ls123456");
		try {
			String[] live = onAir(zhangsan);
			VideoPlayerActivity screen = open(live);
			final ListView chat = (ListView) screen.findViewById(R.id.lv_chat);

			zhangsan.chatToGroup(live[1], "张三", 0, "大家好");
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return chat.getAdapter().getCount() == 1;
				}
			});
			View row = chat.getAdapter().getView(0, null, chat);
			assertEquals("张三 : ", ((TextView) row.findViewById(R.id.tv_name_item_webrtc_chat_listview)).getText().toString());
			assertEquals("大家好", ((TextView) row.findViewById(R.id.tv_text_item_webrtc_chat_listview)).getText().toString());
			((EditText) screen.findViewById(R.id.et_chat)).setText("收到");
			screen.findViewById(R.id.bt_send).performClick();
			// the first code 100 zhangsan got is the server's ack of his own message ("S\tsession\tseq")
			assertEquals("收到", zhangsan.await((byte) 100, "收到", 5000));
			screen.finish();
		} finally {
			service.destroy();
			zhangsan.close();
			server.stop();
		}
	}

	@Test
	public void theEndOfTheLiveClosesThePlayer() throws Exception {
		StubServer server = StubServer.start(StubServer.IM_PORT);
		ImTestClient zhangsan = ImTestClient.login("zhangsan", "zs123456");
		ServiceController<NetService> service = LiveSession.login("lisi", "ls123456");
		try {
			String[] live = onAir(zhangsan);
			final VideoPlayerActivity screen = open(live);

			zhangsan.request((byte) -102, "F\t20001\t" + live[0] + "\t");
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return screen.isFinishing();
				}
			});
			assertEquals("视频直播已结束", ShadowToast.getTextOfLatestToast());
		} finally {
			service.destroy();
			zhangsan.close();
			server.stop();
		}
	}

	/** The publisher's live in the group, on air: its URL and discussion. */
	private static String[] onAir(ImTestClient publisher) throws Exception {
		publisher.request((byte) -102, "C\t20001\t");
		String[] created = publisher.await((byte) -102, "S\tC", 5000).split("\t");
		publisher.request((byte) -102, "V\t20001\t0\t" + created[3] + "\t");
		publisher.await((byte) -102, "S\tV", 5000);
		return new String[] {created[3], created[4]};
	}

	/** The live as a member opens it from the live message: its URL, the group and the discussion. */
	private static VideoPlayerActivity open(String[] live) throws Exception {
		Intent intent = new Intent().putExtra("videoPath", live[0]).putExtra("group", new GroupInfo("20001"))
				.putExtra("discussionId", live[1]);
		VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// the "V" of the screen has joined the discussion once the server has answered it
		Thread.sleep(500);
		return screen;
	}
}
