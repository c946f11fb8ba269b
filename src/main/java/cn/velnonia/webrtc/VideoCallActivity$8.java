/*
 * Runnable tied to a VideoCallActivity whose run body is empty, so posting it does nothing.
 */
package cn.velnonia.webrtc;

final class VideoCallActivity$8 implements Runnable {

	final VideoCallActivity activity;

	VideoCallActivity$8(VideoCallActivity videoCallActivity) {
		activity = videoCallActivity;
	}

	@Override
	public final void run() {
	}
}
