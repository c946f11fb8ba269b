// Stand-in for the WebRTC engine's org.webrtc.VideoRenderer (libjingle, no Android artifact to be had here).
package org.webrtc;

public class VideoRenderer {
	/** Receives the frames of one video track. */
	public interface Callbacks {
		void renderFrame(I420Frame frame);
	}

	/** One decoded frame; only its size is kept. */
	public static class I420Frame {
		public final int width;
		public final int height;

		public I420Frame(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}
	}
}
