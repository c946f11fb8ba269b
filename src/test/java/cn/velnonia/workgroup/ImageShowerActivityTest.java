/*
 * Checks that the image viewer decodes a picture file named in its start intent, hides its loading
 * indicator once the picture is set, and finishes after a single tap. A real JPEG is written to a
 * temporary folder first, so the screen decodes actual bytes rather than a missing file.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A picture of the album shown whole; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class ImageShowerActivityTest {

	/**
	 * The rule gives each run a fresh folder and deletes it afterwards, so the written picture
	 * does not carry over to other tests.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void showsThePictureAndATapClosesIt() throws Exception {
		File file = storage.newFile("a.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// A 40x30 bitmap is compressed to JPEG; its width of 40 is what the assertion on the
		// drawable's intrinsic width expects back.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImageShowerActivity screen = Robolectric.buildActivity(ImageShowerActivity.class,
				new Intent().putExtra("imgName", file.getPath())).setup().get();

		ImageView image = (ImageView) screen.findViewById(R.id.id_imgshower);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, screen.findViewById(R.id.gp_imgLoading).getVisibility());

		// Down and up share the same down time, and the up comes 50 ms later, so the pair reads as
		// a short tap rather than a long press.
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 4, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 4, 4, 0));
		// Idling the main looper for a second runs any delayed click handling before isFinishing
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
	}
}
