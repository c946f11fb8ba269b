/*
 * Runnable tied to a VideoCallActivity whose run body is empty, so running it has no effect.
 */
package cn.velnonia.webrtc;

final class VideoCallActivity$9 implements Runnable {
	final VideoCallActivity activity;

	VideoCallActivity$9(VideoCallActivity videoCallActivity) {
		activity = videoCallActivity;
	}

	@Override
	public final void run() {
	}

}
