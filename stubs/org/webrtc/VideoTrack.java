// Stand-in for the WebRTC engine's org.webrtc.VideoTrack (libjingle): only a field type of the client.
package org.webrtc;

public class VideoTrack {
}
