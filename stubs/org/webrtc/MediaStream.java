// Stand-in for the WebRTC engine's org.webrtc.MediaStream (libjingle): only a field type of the client.
package org.webrtc;

public class MediaStream {
}
