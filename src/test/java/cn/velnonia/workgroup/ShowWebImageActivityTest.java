/*
 * Uploads generated JPEGs to the stub server's HTTP side and opens the image viewer with the
 * returned addresses. The test then waits until the pager has one page for each picture that
 * loaded. A tap on a picture finishes the screen. An address that fails to load adds no page and
 * leaves the rest shown. Each test starts its own StubServer, and the @After method stops it.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import bank.tools.HttpUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The pictures of a web page, fetched from their addresses, one to a page; a tap closes them. */
@RunWith(RobolectricTestRunner.class)
public class ShowWebImageActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private StubServer server;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Writes a JPEG of the given width and height 20 into a temporary file, then uploads it to
	 * /chatPic. It returns the file_id from the JSON reply, which serves as the picture's address
	 * in the list.
	 */
	private String uploaded(String name, int width) throws Exception {
		File file = storage.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		// The width is what tells the pictures apart later, through each drawable's intrinsic
		// width.
		Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		String reply = new HttpUploader(null).upload("http://127.0.0.1:" + StubServer.HTTP_PORT_8080 + "/chatPic", file.getPath());
		return new JSONObject(reply).getJSONObject("uploadFile_response").getString("file_id");
	}

	/** The screen for these addresses, once it shows the given number of pages. */
	private static ShowWebImageActivity showing(ArrayList<String> urls, final int pages) throws Exception {
		ShowWebImageActivity screen = Robolectric.buildActivity(ShowWebImageActivity.class,
				new Intent().putStringArrayListExtra("imgs", urls)).setup().get();
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Waits up to 5000 ms until the adapter count and the pager's child count both equal
		// pages, so every page's ImageView exists before it is read.
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pager.getAdapter().getCount() == pages && pager.getChildCount() == pages;
			}
		}, 5000);
		return screen;
	}

	@Test
	public void thePicturesShowOneToAPageAndATapCloses() throws Exception {
		server = StubServer.start(StubServer.IM_PORT);
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(uploaded("a.jpg", 30));
		urls.add(uploaded("b.jpg", 50));
		ShowWebImageActivity screen = showing(urls, 2);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);

		ImageView first = (ImageView) pager.getChildAt(0);
		ImageView second = (ImageView) pager.getChildAt(1);
		// Widths 30 and 50 show that each page holds its own picture, in list order.
		assertEquals(30, first.getDrawable().getIntrinsicWidth());
		assertEquals(50, second.getDrawable().getIntrinsicWidth());
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a single tap.
		first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 4, 0));
		first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 4, 4, 0));
		// Advances the main looper by one second so any delayed work from the tap runs before the
		// finishing check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPictureThatFailsLeavesTheOthers() throws Exception {
		server = StubServer.start(StubServer.IM_PORT);
		ArrayList<String> urls = new ArrayList<String>();
		// A path the server has no file for; the viewer must skip it.
		urls.add("http://127.0.0.1:" + StubServer.HTTP_PORT_8080 + "/chatPic/no-such-picture.jpg");
		urls.add(uploaded("b.jpg", 50));
		// Only one page is expected, and the surviving picture sits at index 0 because the failed
		// address adds no page.
		ViewPager pager = (ViewPager) showing(urls, 1).findViewById(R.id.viewpager);
		assertEquals(50, ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth());
	}
}
