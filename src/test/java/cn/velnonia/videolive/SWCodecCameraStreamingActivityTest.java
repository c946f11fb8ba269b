package cn.velnonia.videolive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.service.NetService;

import cn.velnonia.workgroup.GroupScreens;
import cn.velnonia.workgroup.R;

import java.util.concurrent.Callable;

import server.ImTestClient;
import server.StubServer;

/** A live started from a group goes on air and its members are told, with the live message to open it. */
@RunWith(RobolectricTestRunner.class)
public class SWCodecCameraStreamingActivityTest {

	@Test
	public void goingOnAirTellsTheGroupOfTheLive() throws Exception {
		StubServer server = StubServer.start(StubServer.IM_PORT);
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		ServiceController<NetService> service = LiveSession.login("zhangsan", "zs123456");
		try {
			// the group, as the app holds it after loading its groups; the live message's echo names it
			GroupScreens.seedGroup();
			// RtxGroupActivity's "开始直播": GroupVideoTask("C", groupId), then on 1319 this screen
			Bundle live = LiveSession.command(1319, "C", "20001", null, null);
			final String url = live.getString("videoUrl");
			String discussionId = live.getString("discussionId");
			Intent intent = new Intent().putExtra("videoUrl", url).putExtra("group", new GroupInfo("20001"))
					.putExtra("selfInfo", AppContext.CurrentUser).putExtra("discussionId", discussionId);
			SWCodecCameraStreamingActivity screen = Robolectric.buildActivity(SWCodecCameraStreamingActivity.class, intent).setup().get();
			final TextView action = (TextView) screen.findViewById(R.id.tv_live_action);
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return action.isEnabled();
				}
			});

			action.performClick();
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return action.getText().toString().equals("结束直播");
				}
			});
			assertEquals("C\t20001\t" + url + "\t", lisi.await((byte) -102, "C", 5000));
			assertEquals(url + "|" + discussionId, lisi.await((byte) 100, url, 5000));
			// the publisher, a member too, has the live among the open ones
			LiveSession.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return VideoLiveDb.getInstance().getUrls().contains(url);
				}
			});
			screen.finish();
		} finally {
			service.destroy();
			lisi.close();
			server.stop();
		}
	}
}
