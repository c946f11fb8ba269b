/*
 * Plays the video meeting ring tone from a raw resource and keeps it repeating until told to stop.
 * Each start intent is handled directly in onStartCommand: the extra "play" (default true) starts
 * the tone unless it is already playing, and false stops it. After the first pass ends,
 * onCompletion restarts the tone with looping on.
 */
package bank.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import cn.velnonia.workgroup.R;

public class VideoMeetingMusicService extends Service implements
		MediaPlayer.OnCompletionListener {
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private boolean playing = false;
	private HandlerThread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mediaPlayer == null) {
			int currentMode = audioManager.getRingerMode();
			if (currentMode == AudioManager.RINGER_MODE_SILENT
					|| currentMode == AudioManager.RINGER_MODE_VIBRATE) {
				// In silent or vibrate mode the music stream volume is set to 0, once, when the
				// service is created.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
			mediaPlayer = MediaPlayer.create(this, R.raw.gp_ring_video);
			mediaPlayer.setOnCompletionListener(this);
		}
		// Start up the thread running the service with background priority.
		thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		thread.quit();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getBooleanExtra("play", true)) {
			try {
				if (!playing && mediaPlayer != null) {
					// The player from MediaPlayer.create is already prepared, and start after stop
					// needs a fresh prepare, hence stop then prepare.
					mediaPlayer.stop();
					mediaPlayer.prepare();
					mediaPlayer.start();
					// Set right after start, so further play intents are ignored until a stop
					// intent clears it.
					playing = true;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (mediaPlayer != null && playing) {
					mediaPlayer.stop();
					playing = false;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Runs when one pass ends; with looping on, the tone repeats without further completion
		// calls, and playing stays true until a stop intent.
		playing = true;
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
	}

}
