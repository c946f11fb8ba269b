// Stand-in for the Pili player SDK's PLVideoView (the SDK can't be had here). A FrameLayout with no decoder and no network: it
// keeps the path, the play state and a play clock (the position), reports the first frame (info 3) on each start, and
// shows or hides its controller on a touch.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoView extends FrameLayout implements IMediaController.MediaPlayerControl {

	/** PLMediaPlayer's info code for the first video frame shown. */
	private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

	private AVOptions options = new AVOptions();
	private String path;
	private PLMediaPlayer player;
	private IMediaController controller;
	private boolean screenOnWhilePlaying;
	private int aspectRatio;
	private boolean playing;
	private long startedAt;
	private long playedMillis;
	private PLMediaPlayer.OnInfoListener infoListener;
	private PLMediaPlayer.OnErrorListener errorListener;
	private PLMediaPlayer.OnCompletionListener completionListener;
	/**
	 * The error, completion, buffering, seek and video-size listeners are only stored and never
	 * called here, while the real player reports through them. Only the info listener fires.
	 */
	private PLMediaPlayer.OnBufferingUpdateListener bufferingListener;
	private PLMediaPlayer.OnSeekCompleteListener seekListener;
	private PLMediaPlayer.OnVideoSizeChangedListener sizeListener;

	public PLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAVOptions(AVOptions options) {
		this.options = options;
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		screenOnWhilePlaying = screenOn;
	}

	/**
	 * The ratio is kept but has no effect, since nothing is drawn.
	 */
	public void setDisplayAspectRatio(int ratio) {
		aspectRatio = ratio;
	}

	/** A new path starts at position 0; it plays at once unless "start-on-prepared" is 0. */
	public void setVideoPath(String path) {
		playing = false;
		playedMillis = 0;
		this.path = path;
		player = new PLMediaPlayer(getContext(), options);
		if (options.getInteger("start-on-prepared", 1) != 0) {
			start();
		}
	}

	@Override
	public void start() {
		if (path == null || playing) {
			return;
		}
		playing = true;
		startedAt = SystemClock.elapsedRealtime();
		setKeepScreenOn(screenOnWhilePlaying);
		final PLMediaPlayer current = player;
		post(new Runnable() {
			@Override
			public void run() {
				if (infoListener != null && current == player) {
					infoListener.onInfo(current, MEDIA_INFO_VIDEO_RENDERING_START, 0);
				}
			}
		});
	}

	@Override
	public void pause() {
		if (playing) {
			playedMillis += SystemClock.elapsedRealtime() - startedAt;
			playing = false;
			setKeepScreenOn(false);
		}
	}

	public void stopPlayback() {
		pause();
		path = null;
		player = null;
	}

	@Override
	public int getCurrentPosition() {
		// The clock has no duration behind it, so it grows for as long as playing stays true and
		// never reaches an end or completion as a real stream would.
		return (int) (playedMillis + (playing ? SystemClock.elapsedRealtime() - startedAt : 0));
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	public void setMediaController(IMediaController controller) {
		this.controller = controller;
		controller.setAnchorView(this);
		controller.setMediaPlayer(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && controller != null) {
			if (controller.isShowing()) {
				controller.hide();
			} else {
				controller.show();
			}
		}
		return true;
	}

	public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener listener) {
		seekListener = listener;
	}

	public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
		sizeListener = listener;
	}
}
