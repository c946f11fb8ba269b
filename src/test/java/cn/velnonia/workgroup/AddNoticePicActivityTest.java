/*
 * Walks one notice from publishing to reading against the StubServer that each test starts, with
 * AsyncTasks run inline so one main-looper idle delivers their results. The publishing screen's
 * picture grid opens a popup whose phone item starts the camera. The test writes a JPEG to the
 * file the camera intent names, returns RESULT_OK and publishes. It then loads the group's list
 * page in UrlWebViewActivity, follows the notice link into a second WebView, and checks the page
 * text and the image bytes. fetch and bytes read a whole URL, and first pulls out one regex
 * capture.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bank.app.AppContext;
import bank.custom.ui.DragGridView;
import bank.tools.SessionEncoder;
import server.StubServer;

/** 张三 publishes a notice with a photo; 李四 finds it on the group's 图文推送 page and opens it. */
@RunWith(RobolectricTestRunner.class)
public class AddNoticePicActivityTest {
	/**
	 * Started before each test and stopped after it, so each test talks to its own server on
	 * StubServer.IM_PORT.
	 */
	private StubServer server;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Points the app's requests at the local server that start() opens next.
		AppContext.preferences.put("serverHost", "127.0.0.1");
		// the uploads and the publishing run as they are started, their results on the next idle
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Decodes as UTF-8 so the Chinese text in the pages can match the regexes.
	 */
	static String fetch(String url) throws Exception {
		return new String(bytes(url), "UTF-8");
	}

	static byte[] bytes(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read blocks until it has at least one byte or returns -1 at end of stream, so the loop
		// stops only at the end.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static String first(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The regex is the failure message, so a page that lacks the expected markup names the
		// pattern that missed; on a match it returns group 1 of the first hit.
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	public void aNoticeWithAPhotoIsListedAndOpenedByAnother() throws Exception {
		AddNoticePicActivity publish = Robolectric.buildActivity(AddNoticePicActivity.class,
				new Intent().putExtra("NoticeContent", "周五下午三点开会")).setup().get();
		DragGridView grid = (DragGridView) publish.findViewById(R.id.dragGridView);
		// The first cell of the picture grid opens the popup whose phone item is clicked next.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.phone).performClick();
		Intent camera = shadowOf(publish).getNextStartedActivity();
		// The camera intent's EXTRA_OUTPUT names the file the screen will read, so the test writes
		// a 120x160 JPEG (quality 90) there itself.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result data is null, so the screen must take the photo from the file it named, not
		// from the returned intent.
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		publish.findViewById(R.id.rightTv).performClick();
		// The second idle delivers the publish result, and a finishing screen shows it went
		// through.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(publish.isFinishing());

		// Reads as user 10002, whose id is passed through SessionEncoder after the literal "php"
		// prefix.
		String list = "http://127.0.0.1:8080/sjzb/index.php/home/index/index?group_id=20001&userId=php"
				+ new SessionEncoder().encode("10002");
		UrlWebViewActivity read = Robolectric.buildActivity(UrlWebViewActivity.class,
				new Intent().putExtra("webview", list).putExtra("title", "图文推送")).setup().get();
		WebView page = (WebView) read.findViewById(R.id.webview);
		assertEquals(list, shadowOf(page).getLastLoadedUrl());
		// The link text must be exactly the notice content followed by " (1张图片)", so the one
		// uploaded photo was counted.
		String detail = first("<a href=\"([^\"]+)\">周五下午三点开会</a> \\(1张图片\\)", fetch(list));

		// Returning true means the client handles the link itself: it adds a second WebView to
		// rl_root rather than loading the page in place.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, detail));
		RelativeLayout windows = (RelativeLayout) read.findViewById(R.id.rl_root);
		assertEquals(2, windows.getChildCount());
		assertEquals(detail, shadowOf((WebView) windows.getChildAt(1)).getLastLoadedUrl());
		String opened = fetch(detail);
		assertTrue(opened.contains("<p>周五下午三点开会</p>"));
		// The image the detail page points to must equal the written file byte for byte, so the
		// upload reached the server unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), bytes(first("<img src=\"([^\"]+)\"", opened)));

		// back closes the notice and shows the list again
		read.findViewById(R.id.backIcon).performClick();
		// Back removes only the notice's WebView, leaving the list and the activity open.
		assertEquals(1, windows.getChildCount());
		assertFalse(read.isFinishing());
	}
}
