// Stand-in for the WebRTC engine's org.webrtc.PeerConnection (libjingle, no Android artifact to be had here).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain peer connection: it keeps the ICE servers, the local and remote descriptions and the
 * remote candidates it was given; no media flows.
 */
public class PeerConnection {
	public static class IceServer {
		public final String uri;

		public IceServer(String uri) {
			this.uri = uri;
		}
	}

	public final List<IceServer> iceServers;
	public SessionDescription localDescription;
	public SessionDescription remoteDescription;
	public final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	public boolean closed;

	public PeerConnection(List<IceServer> iceServers) {
		this.iceServers = iceServers;
	}
}
