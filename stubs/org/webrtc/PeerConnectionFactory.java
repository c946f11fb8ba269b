// Stand-in for the WebRTC engine's org.webrtc.PeerConnectionFactory (libjingle, no Android artifact to be had here).
package org.webrtc;

import java.util.List;

/** Makes plain peer connections. */
public class PeerConnectionFactory {
	public static class Options {
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers) {
		return new PeerConnection(iceServers);
	}
}
