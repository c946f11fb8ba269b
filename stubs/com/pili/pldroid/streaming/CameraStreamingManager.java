// Stand-in for the Pili streaming SDK's CameraStreamingManager (the SDK can't be had here). A plain camera with no picture and
// no RTMP connection: it keeps the camera, streaming, torch and mute states and reports each change of state to the
// listener on the main thread.
package com.pili.pldroid.streaming;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pili.pldroid.streaming.ui.FocusIndicator;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

public final class CameraStreamingManager {

	public enum EncodingType {
		SW_VIDEO_WITH_SW_AUDIO_CODEC
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraStreamingSetting cameraSetting;
	private StreamingProfile profile;
	private StreamingStateListener stateListener;
	private FocusIndicator focusIndicator;
	private boolean cameraOpen;
	private boolean streaming;
	private boolean lightOn;
	private boolean muted;

	public CameraStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView preview, EncodingType encodingType) {
	}

	public boolean prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneSetting, StreamingProfile profile) {
		this.cameraSetting = cameraSetting;
		this.profile = profile;
		return true;
	}

	public void setStreamingStateListener(StreamingStateListener listener) {
		stateListener = listener;
	}

	public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
	}

	public void setStreamingSessionListener(StreamingSessionListener listener) {
	}

	public void setStreamStatusCallback(StreamStatusCallback callback) {
	}

	/** Opens the camera: PREPARING, then READY. */
	public boolean resume() {
		if (!cameraOpen) {
			cameraOpen = true;
			report(StreamingState.PREPARING);
			report(StreamingState.READY);
		}
		return true;
	}

	/** Stops a running stream and closes the camera. */
	public void pause() {
		stopStreaming();
		cameraOpen = false;
		lightOn = false;
	}

	public void destroy() {
		pause();
		stateListener = null;
	}

	/**
	 * Needs an open camera and an rtmp:// publish URL (IOERROR otherwise); reports CONNECTING, then
	 * STREAMING.
	 */
	public boolean startStreaming() {
		if (!cameraOpen || streaming) {
			return false;
		}
		if (profile == null || profile.publishUrl == null || !profile.publishUrl.startsWith("rtmp://")) {
			report(StreamingState.IOERROR);
			return false;
		}
		streaming = true;
		report(StreamingState.CONNECTING);
		report(StreamingState.STREAMING);
		return true;
	}

	public boolean stopStreaming() {
		if (!streaming) {
			return false;
		}
		streaming = false;
		report(StreamingState.SHUTDOWN);
		return true;
	}

	/** Swaps camera 0 and 1. */
	public boolean switchCamera() {
		if (!cameraOpen) {
			return false;
		}
		cameraSetting.cameraId = 1 - cameraSetting.cameraId;
		return true;
	}

	public boolean turnLightOn() {
		lightOn = cameraOpen;
		return lightOn;
	}

	public boolean turnLightOff() {
		lightOn = false;
		return true;
	}

	public void mute(boolean mute) {
		muted = mute;
	}

	/** The camera has no picture: an open camera gives a blank frame of the size asked, a closed one null. */
	public void captureFrame(int width, int height, FrameCapturedCallback callback) {
		callback.onFrameCaptured(cameraOpen ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null);
	}

	public void setFocusAreaIndicator(ViewGroup layout, View indicator) {
		focusIndicator = (FocusIndicator) layout;
	}

	/** The camera has a fixed focus: a tap on an open camera starts a focus that succeeds at once. */
	public boolean doSingleTapUp(int x, int y) {
		if (!cameraOpen || focusIndicator == null) {
			return false;
		}
		focusIndicator.showStart();
		focusIndicator.showSuccess(true);
		return true;
	}

	private void report(final StreamingState state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null) {
					stateListener.onStateChanged(state, null);
				}
			}
		});
	}
}
