/*
 * Presses the record button without releasing it and checks that the screen stops on its own. It
 * must finish no sooner than seven seconds after the press, with RESULT_OK, the recorded file's
 * path and a picture taken from the video. The recorder writes no real frames, so while recording
 * is under way the test registers the new file's size, duration and first frame with the metadata
 * shadow.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import bank.tools.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Held down, the record button records at most seven seconds, then hands back the video and its picture. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoActivityTest {

	@Test
	public void holdingRecordsSevenSecondsThenGivesBackTheVideoAndItsPicture() throws Exception {
		// The video folder lives on external storage, so storage must read as mounted before the
		// screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final RecordVideoActivity screen = Robolectric.buildActivity(RecordVideoActivity.class,
				new Intent().putExtra("userId", "10002")).setup().get();
		View start = screen.findViewById(R.id.start_btn);
		// uptimeMillis stamps the touch event, while wall-clock time is taken separately to
		// measure the seven seconds.
		long down = SystemClock.uptimeMillis();
		long began = System.currentTimeMillis();
		// Only ACTION_DOWN is sent and no release follows, so stopping must come from the screen's
		// own time limit.
		start.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));

		File[] videos = new File(FileUtils.externalRoot + "workgroup" + File.separator + "video").listFiles();
		// The press must already have created exactly one file in the video folder.
		assertEquals(1, videos.length);
		// the camera's first frame, as the video file would give it
		String video = videos[0].getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		// A blank 240x320 frame is registered at time 0; the picture handed back is decoded later
		// from the path in the result.
		ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));

		// Waits up to 12 seconds, which leaves room past the seven-second limit.
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}, 12000);
		// The elapsed wall time must be at least seven seconds, so a recording that stops early
		// fails here.
		assertTrue(System.currentTimeMillis() - began >= 7000);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(video, result.getStringExtra("videoName"));
		// The picture is 250 wide although the frame is 240, so the screen resizes the frame
		// rather than saving it as it is.
		assertEquals(250, BitmapFactory.decodeFile(result.getStringExtra("pictureName")).getWidth());
	}
}
