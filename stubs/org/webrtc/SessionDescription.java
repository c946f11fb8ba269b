// Stand-in for the WebRTC engine's org.webrtc.SessionDescription (libjingle, no Android artifact to be had here).
package org.webrtc;

/** An SDP offer or answer. */
public class SessionDescription {
	public enum Type {
		OFFER, PRANSWER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
