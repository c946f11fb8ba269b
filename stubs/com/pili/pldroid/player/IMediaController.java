// Stand-in for the Pili player SDK's IMediaController (the SDK can't be had here): what PLVideoView asks of its controller.
package com.pili.pldroid.player;

import android.view.View;

public interface IMediaController {

	interface MediaPlayerControl {
		void start();

		void pause();

		int getCurrentPosition();

		boolean isPlaying();
	}

	void setMediaPlayer(MediaPlayerControl player);

	void setAnchorView(View anchor);

	void show();

	void hide();

	boolean isShowing();
}
