// Stand-in for the WebRTC engine's org.webrtc.IceCandidate (libjingle, no Android artifact to be had here).
package org.webrtc;

/** One ICE candidate line with the media section it belongs to. */
public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}

	@Override
	public String toString() {
		return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
	}
}
