/*
 * Writes a four-byte file into the app's files folder and registers it with Robolectric's media
 * player shadow as a 3000 ms clip, then opens the player with its path. The check is that the
 * loading indicator is hidden once the main looper has run.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** A short video on the device plays at once. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

	@Test
	public void aShortVideoOnTheDevicePlays() throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[] {0, 0, 0, 24});
		out.close();
		// MediaInfo(3000, 0) means a duration of 3000 ms and a preparation delay of 0, so the
		// shadow player prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

		PlayVideoActivity screen = Robolectric.buildActivity(PlayVideoActivity.class,
				new Intent().putExtra("vediopath", video.getPath())).setup().get();
		// Runs the callbacks the player posted to the main looper, including the one for
		// preparation.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, screen.findViewById(R.id.gp_videoLoading).getVisibility());
		screen.finish();
	}
}
