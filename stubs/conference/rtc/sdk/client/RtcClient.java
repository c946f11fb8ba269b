// Stand-in for the conference SDK's peer connection client (conference.rtc.sdk.client, shaped like AppRTC's PeerConnectionClient; not to be had here).
package conference.rtc.sdk.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.microedition.khronos.egl.EGLContext;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * One peer connection, run on its own executor thread. It writes an SDP offer from its codec
 * settings and one host candidate, takes the answer and the remote candidates, and reports ICE
 * connected once it has the answer and a remote candidate; the remote renderer then gets a frame.
 * No media is captured or sent.
 */
public class RtcClient {

	public interface RtcObserver {
		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionError();

		void onIceCandidate(IceCandidate candidate);

		void onLocalDescription(SessionDescription sdp);
	}

	public static class ConnectionParams {
		public final List<PeerConnection.IceServer> iceServers;
		public final boolean initiator;
		public final String userId;

		public ConnectionParams(List<PeerConnection.IceServer> iceServers, boolean initiator, String userId) {
			this.iceServers = iceServers;
			this.initiator = initiator;
			this.userId = userId;
		}
	}

	public static class CodecConfig {
		public final boolean videoCallEnabled;
		public final String videoCodec;
		public final String audioCodec;

		public CodecConfig(boolean videoCallEnabled, String videoCodec, String audioCodec) {
			this.videoCallEnabled = videoCallEnabled;
			this.videoCodec = videoCodec;
			this.audioCodec = audioCodec;
		}
	}

	public CodecConfig codecConfig;
	public RtcObserver observer;
	public boolean videoCallEnabled;
	public PeerConnectionFactory factory;
	public PeerConnection peerConnection;
	public boolean preferIsac;
	public boolean preferH264;
	public boolean videoSourceStopped;
	public boolean isError;
	public List<IceCandidate> queuedRemoteCandidates;
	public SessionDescription localSdp;
	public MediaStream mediaStream;
	public VideoCapturer videoCapturer;
	public boolean renderVideo;
	public VideoTrack localVideoTrack;
	public VideoTrack remoteVideoTrack;
	public Timer timer;
	public final ExecutorService executor = Executors.newSingleThreadExecutor(new Worker());
	public PeerConnectionFactory.Options options;

	public boolean audioEnabled = true;
	public boolean videoEnabled = true;
	public boolean paused;
	public boolean stopped;
	public boolean frontCamera = true;
	public boolean iceConnected;
	private ConnectionParams params;
	private VideoRenderer.Callbacks remoteRender;

	/** The executor's one thread; a daemon, so a client left behind keeps no process alive. */
	static final class Worker implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "rtc-client");
			t.setDaemon(true);
			return t;
		}
	}

	public void setAudioEnabled(final boolean enable) {
		executor.execute(() -> audioEnabled = enable);
	}

	public void setVideoEnabled(final boolean enable) {
		executor.execute(() -> videoEnabled = enable);
	}

	public void createPeerConnection(EGLContext renderEGLContext, VideoRenderer.Callbacks localRender,
			final VideoRenderer.Callbacks remoteRender, final ConnectionParams params) {
		executor.execute(() -> {
			if (factory == null || isError) {
				reportError();
				return;
			}
			this.params = params;
			this.remoteRender = remoteRender;
			queuedRemoteCandidates = new ArrayList<IceCandidate>();
			peerConnection = factory.createPeerConnection(params.iceServers);
		});
	}

	public void createOffer() {
		executor.execute(() -> {
			if (peerConnection == null || isError) {
				reportError();
				return;
			}
			String direction = params.initiator ? "sendonly" : "recvonly";
			// A real WebRTC offer comes from the engine and carries ICE credentials and
			// fingerprints; this stub writes a bare SDP with the configured codec names, sendonly
			// for the initiator and recvonly otherwise.
			String sdp = "v=0\r\n"
					+ "o=- " + Math.abs(new Random().nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
					+ "s=-\r\n"
					+ "t=0 0\r\n"
					+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
					+ "a=mid:audio\r\n"
					+ "a=rtpmap:111 " + codecConfig.audioCodec + "/48000/2\r\n"
					+ "a=" + direction + "\r\n"
					+ "m=video 9 UDP/TLS/RTP/SAVPF 100\r\n"
					+ "a=mid:video\r\n"
					+ "a=rtpmap:100 " + codecConfig.videoCodec + "/90000\r\n"
					+ "a=" + direction + "\r\n";
			localSdp = new SessionDescription(SessionDescription.Type.OFFER, sdp);
			peerConnection.localDescription = localSdp;
			observer.onLocalDescription(localSdp);
			// WebRTC gathers candidates from the device's network interfaces and reports them one
			// by one; this stub reports only one loopback host candidate, on a random port from
			// 50000 to 59999.
			observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
					+ (50000 + new Random().nextInt(10000)) + " typ host generation 0"));
		});
	}

	public void setRemoteDescription(final SessionDescription sdp) {
		executor.execute(() -> {
			if (peerConnection == null || isError) {
				return;
			}
			peerConnection.remoteDescription = sdp;
			if (queuedRemoteCandidates != null) {
				peerConnection.remoteCandidates.addAll(queuedRemoteCandidates);
				queuedRemoteCandidates = null;
			}
			checkConnected();
		});
	}

	public void addRemoteIceCandidate(final IceCandidate candidate) {
		executor.execute(() -> {
			if (peerConnection == null || isError) {
				return;
			}
			if (queuedRemoteCandidates != null) {
				queuedRemoteCandidates.add(candidate);
			} else {
				peerConnection.remoteCandidates.add(candidate);
				checkConnected();
			}
		});
	}

	public void switchCamera() {
		executor.execute(() -> frontCamera = !frontCamera);
	}

	public void pause() {
		executor.execute(() -> paused = true);
	}

	public void resume() {
		executor.execute(() -> paused = false);
	}

	public void stop() {
		executor.execute(() -> stopped = true);
	}

	public void disconnect() {
		executor.execute(this::close);
	}

	public void dispose() {
		executor.execute(this::close);
		executor.shutdown();
	}

	private void close() {
		if (peerConnection != null) {
			peerConnection.closed = true;
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * WebRTC reports ICE connected after connectivity checks pass; this stub calls it connected
	 * once it holds a remote description and any remote candidate, and renders a single 640x480
	 * frame instead of a video stream.
	 */
	private void checkConnected() {
		if (!iceConnected && !peerConnection.closed && peerConnection.remoteDescription != null
				&& !peerConnection.remoteCandidates.isEmpty()) {
			iceConnected = true;
			observer.onIceConnected();
			if (renderVideo && remoteRender != null) {
				remoteRender.renderFrame(new VideoRenderer.I420Frame(640, 480));
			}
		}
	}

	private void reportError() {
		if (!isError) {
			isError = true;
			observer.onPeerConnectionError();
		}
	}
}
