/*
 * Runs a live broadcast through the stub server with two accounts. A test client drives the live
 * with request code -102, and a NetService session logs in the other user so the recordings screen
 * can query the group. Once the live has ended, the screen lists it. A tap starts the video player
 * on a recording path, with the player's chat panel hidden. The finally block shuts down the
 * service, then the client, then the server, which is the reverse of their start order.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import bank.data.model.GroupInfo;
import bank.service.NetService;

import cn.velnonia.videolive.LiveSession;
import cn.velnonia.videoliveplayer.VideoPlayerActivity;

import java.util.concurrent.Callable;

import server.ImTestClient;
import server.StubServer;

/** A live that went on air is listed among the group's recordings once it ends, and plays from there. */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveFileActivityTest {

	@Test
	public void anEndedLiveIsListedAndPlaysAsARecording() throws Exception {
		StubServer server = StubServer.start(StubServer.IM_PORT);
		ImTestClient zhangsan = ImTestClient.login("zhangsan", "zs123456");
		ServiceController<NetService> service = LiveSession.login("lisi", "ls123456");
		try {
			// Sends C with group 20001, as tab-separated fields ending in a tab.
			zhangsan.request((byte) -102, "C\t20001\t");
			// The reply starts with S and a tab, then C; the stream address is at tab field index
			// 3 and is reused below.
			String url = zhangsan.await((byte) -102, "S\tC", 5000).split("\t")[3];
			// The V and F requests each carry the group and that same address. V also carries a 0,
			// and F comes last.
			zhangsan.request((byte) -102, "V\t20001\t0\t" + url + "\t");
			zhangsan.request((byte) -102, "F\t20001\t" + url + "\t");

			final VideoLiveFileActivity screen = Robolectric.buildActivity(VideoLiveFileActivity.class,
					new Intent().putExtra("group", new GroupInfo("20001"))).setup().get();
			final ListView list = (ListView) screen.findViewById(R.id.lv_videoLive);
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Waits until the list is visible and has at least one row besides its header
					// and footer views.
					return list.getVisibility() == View.VISIBLE && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
				}
			});
			// Position 1 is used for both the row view and the click, past the header views that
			// the wait excludes.
			View row = list.getAdapter().getView(1, null, list);
			assertEquals("张三的直播", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

			list.performItemClick(row, 1, 1);
			Intent play = shadowOf(screen).getNextStartedActivity();
			assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
			// The recording path contains /play/ followed by the group id and an underscore.
			assertTrue(play.getStringExtra("videoPath").contains("/play/20001_"));
			// a recording plays without the chat
			VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
			// The player opened from a recording hides the chat panel.
			assertEquals(View.GONE, player.findViewById(R.id.ll_vp_chat).getVisibility());
			player.finish();
			screen.finish();
		} finally {
			service.destroy();
			zhangsan.close();
			server.stop();
		}
	}
}
