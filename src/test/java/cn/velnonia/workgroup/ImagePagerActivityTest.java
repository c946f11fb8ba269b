/*
 * Checks ImagePagerActivity. Three small JPEGs are written to a temporary folder and passed as
 * entries with an index of 1. The pager must open on that page, and a tap on the visible page's
 * image must finish the screen.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chat's pictures page through from the one tapped; a tap on the picture closes them. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Writes an 8×8 JPEG and returns a "|"-joined entry: "2", the file URI, width 8, height 8, and
	 * the URI again.
	 */
	private String picture(String name) throws Exception {
		File file = storage.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		String uri = "file://" + file.getPath();
		return "2|" + uri + "|8|8|" + uri;
	}

	@Test
	public void thePagesOpenAtTheTappedPictureAndATapClosesThem() throws Exception {
		ImagePagerActivity screen = Robolectric.buildActivity(ImagePagerActivity.class, new Intent()
				.putExtra("image_urls", new String[] { picture("a.jpg"), picture("b.jpg"), picture("c.jpg") })
				.putExtra("image_index", 1)).setup().get();
		// Idling lets the pager attach its fragments before the test looks for them.
		shadowOf(Looper.getMainLooper()).idle();

		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		View image = null;
		// The pager keeps neighbouring pages alive, so the page whose user-visible hint is set is
		// the one taken.
		for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
			if (page != null && page.getUserVisibleHint()) {
				image = page.getView().findViewById(R.id.image);
			}
		}
		long now = SystemClock.uptimeMillis();
		// A down at (4,4) and an up 50 ms later at the same point form a tap.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 4, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 4, 4, 0));
		// Idling one second runs any work the tap left delayed before the test checks finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
	}
}
