/*
 * Plays a short notification tone from a raw resource on a background thread. onStartCommand hands
 * each start intent to a Handler on a HandlerThread looper, so intents are handled one at a time
 * off the main thread. The extra "play" (default true) asks for playback and "isLooping" (default
 * false) sets looping. While the playing flag is true a new play request is skipped, and onDestroy
 * quits the looper and releases the player.
 */
package bank.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import cn.velnonia.workgroup.R;

/**
 * 提示音播放服务
 */
public class PlayerService extends Service {

	private Looper looper;// 需要从子线程获取
	private ServiceHandler serviceHandler;
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private boolean playing = false;
	private boolean looping = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mediaPlayer == null) {
			// In silent or vibrate mode the music stream volume is set to 0, once, when the
			// service is created.
			int currentMode = audioManager.getRingerMode();
			if (currentMode == AudioManager.RINGER_MODE_SILENT
					|| currentMode == AudioManager.RINGER_MODE_VIBRATE) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
			mediaPlayer = MediaPlayer.create(this, R.raw.gp_msg);
		}
		// Start up the thread running the service with background priority.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// The looper comes from the started HandlerThread, so handleMessage runs on that thread
		// rather than the main one.
		looper = thread.getLooper();
		serviceHandler = new ServiceHandler(looper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		looper.quit();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = serviceHandler.obtainMessage();
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			Intent intent = (Intent) msg.obj;
			looping = intent.getBooleanExtra("isLooping", false);
			if (intent.getBooleanExtra("play", true)) {
				try {
					if (!playing && mediaPlayer != null) {
						// MediaPlayer.create returns a prepared player, and start after stop needs
						// a fresh prepare, so each play request restarts the tone from the
						// beginning.
						mediaPlayer.stop();
						mediaPlayer.prepare();
						mediaPlayer.setLooping(looping);
						mediaPlayer.start();
						if (looping) {
							playing = true;
							stopPlayback();
						} else {
							// Here playing is still false, so stopPlayback returns without
							// stopping and the tone plays to its end.
							stopPlayback();
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				stopPlayback();
			}
		}
	}

	private void stopPlayback() {
		try {
			// Acts only on a player marked playing, so a stop request when nothing is marked
			// playing does nothing.
			if (mediaPlayer != null && playing) {
				mediaPlayer.stop();
				playing = false;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
}
