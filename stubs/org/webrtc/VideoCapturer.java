// Stand-in for the WebRTC engine's org.webrtc.VideoCapturer (libjingle): only a field type of the client.
package org.webrtc;

public class VideoCapturer {
}
