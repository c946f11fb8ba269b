/*
 * Receives a captured frame and writes it to the stored path on a new thread, so the callback
 * returns without waiting for disk I/O, then frees the bitmap.
 */
package cn.velnonia.videolive;

import android.graphics.Bitmap;

import java.io.IOException;

final class SnapshotTask$1
	implements com.pili.pldroid.streaming.FrameCapturedCallback
{
	final String path;
	final VideoLiveActivity.SnapshotTask task;
	Bitmap bitmap;

	SnapshotTask$1(VideoLiveActivity.SnapshotTask snapshotTask, String imagePath)
	{
		task = snapshotTask;
		path = imagePath;
	}

	@Override
	public final void onFrameCaptured(Bitmap capturedBitmap)
	{
		bitmap = capturedBitmap;
		new Thread(new Runnable() {
			@Override
			public final void run()
			{
				try {
					task.activity.saveSnapshot(path, bitmap);
				}
				catch (IOException e){
					e.printStackTrace();
				} finally {
					// This runs in finally, so the bitmap's memory is released whether
					// saveSnapshot succeeded or threw, and the field is cleared so it cannot be
					// used after recycling.
					if (bitmap != null){
						bitmap.recycle();
						bitmap = null;
					}
				}
			
				return;
			}
				
		}).start();
	}
}
