// Stand-in for the WebRTC engine's org.webrtc.RendererCommon (libjingle, no Android artifact to be had here).
package org.webrtc;

public class RendererCommon {
	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
	}
}
