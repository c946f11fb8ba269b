/*
 * Plays a video in a SurfaceView from the path in the "vediopath" intent extra. A local path that
 * exists is posted as message 4444, which handleMessage2 passes to playVideo; a missing one posts
 * 4445, which shows a toast. An http path containing a dot either points videoPath at a cached
 * copy under gp_video or starts DownloadTask, whose file reaches playback through the same 4444
 * message. surfaceCreated and onCompletion replay videoPath, and onPause saves the position that
 * surfaceCreated seeks back to.
 */
package cn.velnonia.workgroup;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import bank.tools.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlayVideoActivity extends BaseActivity implements
		OnCompletionListener {
	private String videoPath;
	/**
	 * Cache subdirectory; onCreate passes the literal "gp_video" to DownloadTask, so both must
	 * match for a later cache hit.
	 */
	private String dirName = "gp_video";

	public final class DownloadTask extends AsyncTask<Object, Integer, Object> {
		private String url;
		private String dirName;
		private String fileName;

		public DownloadTask(String url, String dirName, String fileName) {
			this.url = url;
			this.dirName = dirName;
			this.fileName = fileName;
		}

		/**
		 * 此方法后台运行的 所以不要做ui操作
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// Runs off the UI thread and yields the saved File, or null on any failure.
			return downloadFile(url, dirName, fileName);
		}

		@Override
		protected final void onPostExecute(Object result) {

			// A null result posts nothing, so a failed download shows neither playback nor the
			// missing-file toast.
			File file = (File) result;
			super.onPostExecute(file);
			if (file != null) {
				Message msg = Message.obtain();
				msg.obj = file.getPath();
				msg.what = 4444;
				enqueueMessage(msg);
			}
		}

	}

	/**
	 * Deletes any existing copy of fileName in dirName first and returns null if that delete
	 * reports failure. Any exception while connecting or saving also returns null, and the finally
	 * block closes the stream in every case.
	 */
	public static File downloadFile(String url, String dirName, String fileName) {

		InputStream is = null;
		File file = null;
		try {
			FileUtils fileUtil = new FileUtils();
			boolean deleteExternalFile = fileUtil.deleteExternalFile(fileName,
					dirName);
			if (!deleteExternalFile) {
				return null;
			}
			URL imgurl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();
			is = conn.getInputStream();
			file = FileUtils.saveStream(dirName, fileName, is);

			if (file == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private ProgressBar roadingBar;

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 4444:
			// Stored so onCompletion and surfaceCreated can replay the same file.
			videoPath = msg.obj.toString();

			playVideo(videoPath);
			break;
		case 4445:
			Toast.makeText(this, "文件不存在", Toast.LENGTH_LONG).show();
			break;

		}
	}

	private int position;

	private void playVideo(String vpath) {

		// A null or empty path returns silently, e.g. when surfaceCreated runs before the download
		// has set videoPath.
		if (vpath != null) {
			if ("".equals(vpath)) {
				return;
			}
		} else {
			return;
		}

		try {
			// Resetting allows setDataSource on a player that has already played or stopped.
			mediaPlayer.reset();// 重置,调用此函数后，MediaPlayer 将返回Idle状态继续其他任务
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(vpath);
			// With no holder nothing is prepared, and the loading bar stays visible.
			if (surfaceView.getHolder() != null) {
				mediaPlayer.setDisplay(surfaceView.getHolder());
				// prepare() is synchronous, so it blocks the calling thread until the file is
				// ready.
				mediaPlayer.prepare();
				mediaPlayer.start();
				// The loading bar is hidden once start() succeeds, or when playing fails.
				roadingBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			roadingBar.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Counts completions: the first passes silently, and each later one shows the toast.
	 */
	private int count = 0;

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (count > 0) {
			Toast.makeText(this, "播放完成，点击退出", Toast.LENGTH_SHORT).show();
		}

		count++;
		// Every completion restarts the same file, so playback loops.
		playVideo(videoPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.gp_activity_play_video);

		String intentPath = this.getIntent().getStringExtra("vediopath");

		roadingBar = (ProgressBar) findViewById(R.id.gp_videoLoading);
		surfaceView = (SurfaceView) findViewById(R.id.play_surfaceV);

		mediaPlayer = new MediaPlayer();
		DisplayMetrics dis = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dis);
		// Height is width times 1.3333334, e.g. a 720 px wide display gives a 720 x 960 surface.
		surfaceView.getHolder().setFixedSize(dis.widthPixels,
				(int) (dis.widthPixels * 1.3333334f));
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		mediaPlayer.setOnCompletionListener(this);
		surfaceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		if (intentPath.startsWith("http")) {
			StringBuffer d = new StringBuffer();
			// Takes the text after the last slash as the cache name, e.g. a URL ending
			// "/videos/clip.mp4" gives "clip.mp4".
			d.append(intentPath.substring(intentPath.lastIndexOf("/") + 1));
			// The dot test covers the whole URL, not just the name; a URL with no dot gets neither
			// download nor playback.
			if (intentPath.contains(".")) {

				boolean externalFileExists = FileUtils.externalFileExists(
						d.toString(), dirName);
				if (externalFileExists) {
					boolean externalStorageMounted = FileUtils
							.isExternalStorageMounted();
					if (externalStorageMounted) {
						// Points at the cached copy under the external root when storage is
						// mounted, otherwise under the data root.
						videoPath = FileUtils.externalRoot + dirName
								+ File.separator + d.toString();
					} else {
						videoPath = FileUtils.dataRoot + dirName
								+ File.separator + d.toString();
					}
				} else {
					DownloadTask task = new DownloadTask(intentPath,
							"gp_video", d.toString());
					task.execute();
				}

			}

		} else {
			// Any path not starting with "http" is treated as a local file.
			boolean fileExists = FileUtils.fileExists(intentPath);
			if (fileExists) {
				Message msg = Message.obtain();
				msg.obj = intentPath;
				msg.what = 4444;
				enqueueMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = 4445;
				enqueueMessage(msg);
			}
		}
	}

	final class SurfaceCallback implements Callback {
		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {

		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			try {
				playVideo(videoPath);
				// Resumes from the position saved in onPause, then clears it so a later surface
				// starts from zero.
				mediaPlayer.seekTo(position);
				position = 0;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {

		}
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			// The player is released but not set to null.
			mediaPlayer.release();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Position is saved only while playing; the stopped player must be reset, which playVideo
		// does before reuse.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			position = mediaPlayer.getCurrentPosition();
			mediaPlayer.stop();
		}

		super.onPause();
	}

}
