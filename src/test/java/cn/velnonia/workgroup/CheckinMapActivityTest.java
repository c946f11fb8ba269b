/*
 * Opens CheckinMapActivity for a CheckinNotes id and lets the server's reply arrive by idling the
 * main looper, since request tasks run inline. For a known id, the last TextView child of the map
 * view must carry the person, department and check-in time. The pixel at the map's centre must
 * match MapScreens.MARKER, which needs native graphics to be read. For an unknown id, the server's
 * reason is shown as a toast.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.CheckinNotes;

import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** A check-in is asked of the content server (HTTP 8081) and shown at its place with its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckinMapActivityTest {
	/**
	 * Started before each test and stopped after it.
	 */
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(StubServer.IM_PORT);
		// Aims the request at the server just started.
		AppContext.preferences.putString("serverHost", "127.0.0.1");
		// The request's task runs where it is started, so the reply is in when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theCheckInFromTheServerIsMarkedAndLabelled() {
		CheckinNotes notes = new CheckinNotes();
		notes.id = "30001";
		notes.time = "1500000000";
		CheckinMapActivity screen = Robolectric.buildActivity(CheckinMapActivity.class,
				new Intent().putExtra("CheckinNotes", notes)).setup().get();
		// One idle runs the inline request's result on the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup map = (ViewGroup) screen.findViewById(R.id.map_view);
		// If the map holds several TextViews, the last one is checked.
		String label = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			View child = map.getChildAt(i);
			if (child instanceof TextView) {
				label = ((TextView) child).getText().toString();
			}
		}
		// Only the prefix is compared, and the actual label is the failure message.
		assertTrue(label, label.startsWith("张三 在 技术部 签到  签到时间:2017-07-1"));
		// The centre pixel carrying the marker colour shows the marker is drawn at the map's
		// centre.
		assertEquals(MapScreens.MARKER, MapScreens.centreColour(map));
	}

	@Test
	public void anUnknownCheckInShowsTheServersReason() {
		CheckinNotes notes = new CheckinNotes();
		// An id the server has no record for.
		notes.id = "39999";
		notes.time = "1500000000";
		Robolectric.buildActivity(CheckinMapActivity.class, new Intent().putExtra("CheckinNotes", notes)).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// The screen prefixes the server's reason with 失败原因：.
		assertEquals("失败原因：没有这条签到记录", ShadowToast.getTextOfLatestToast());
	}
}
