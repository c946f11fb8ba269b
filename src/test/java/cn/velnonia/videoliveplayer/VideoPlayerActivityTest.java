package cn.velnonia.videoliveplayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import bank.data.model.GroupInfo;
import bank.service.NetService;

import cn.velnonia.videolive.LiveSession;
import cn.velnonia.workgroup.R;

import java.util.concurrent.Callable;

import server.ImTestClient;
import server.StubServer;

/** Another member watches a group's live until it ends. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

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

	/** zhangsan's live in the group, on air: its URL and discussion. */
	private static String[] onAir(ImTestClient zhangsan) throws Exception {
		zhangsan.request((byte) -102, "C\t20001\t");
		String[] created = zhangsan.await((byte) -102, "S\tC", 5000).split("\t");
		zhangsan.request((byte) -102, "V\t20001\t0\t" + created[3] + "\t");
		zhangsan.await((byte) -102, "S\tV", 5000);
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
