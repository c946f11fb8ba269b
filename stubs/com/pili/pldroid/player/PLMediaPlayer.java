// Stand-in for the Pili player SDK's PLMediaPlayer (the SDK can't be had here): the player handed to the listeners; it has no decoder.
package com.pili.pldroid.player;

import android.content.Context;

public class PLMediaPlayer {

	public interface OnInfoListener {
		boolean onInfo(PLMediaPlayer player, int what, int extra);
	}

	public interface OnErrorListener {
		boolean onError(PLMediaPlayer player, int errorCode);
	}

	public interface OnCompletionListener {
		void onCompletion(PLMediaPlayer player);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(PLMediaPlayer player, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(PLMediaPlayer player);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(PLMediaPlayer player, int width, int height);
	}

	public PLMediaPlayer(Context context, AVOptions options) {
	}
}
