// Stand-in for the WebRTC engine's org.webrtc.VideoRendererGui (libjingle, no Android artifact to be had here).
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Keeps the place of each renderer on the view, in percent of the view. There is no GL renderer:
 * the ready callback runs on the main thread right away and there is no EGL context.
 */
public class VideoRendererGui {
	/** One renderer's place on the view and the frames it was given. */
	public static class YuvImageRenderer implements VideoRenderer.Callbacks {
		public int x, y, width, height;
		public RendererCommon.ScalingType scalingType;
		public boolean mirror;
		public int frames;

		@Override
		public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
			frames++;
		}
	}

	public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
		new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
	}

	public static synchronized EGLContext getEGLContext() {
		return null;
	}

	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		YuvImageRenderer renderer = new YuvImageRenderer();
		update(renderer, x, y, width, height, scalingType, mirror);
		return renderer;
	}

	public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		YuvImageRenderer r = (YuvImageRenderer) renderer;
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		r.scalingType = scalingType;
		r.mirror = mirror;
	}
}
