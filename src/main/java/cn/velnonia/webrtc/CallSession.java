/*
 * Manages one participant's audio and video stream in a call room. A constructor fixes the role by
 * comparing userId with the signed-in user: SELF for the local user, OTHER for anyone else.
 * connect() builds an RtcClient, creates its peer connection and starts an offer. The observer
 * built there sends ICE candidates and the local description through the SignalingChannel,
 * publishing for SELF and subscribing for OTHER. It also reports ICE success (what 10, obj userId)
 * and peer connection failure (what 9) to the handler. updateLayout places the renderer, and the
 * setters switch media; before connect() they only record values that connect() later applies.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import rtc.client.core.signaling.SignalingChannel;
import conference.rtc.sdk.client.RtcClient;
import conference.rtc.sdk.client.RtcClient$1;
import conference.rtc.sdk.client.SessionTypes;
import bank.app.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public final class CallSession {

    Message message;
    RtcClient rtcClient;
    private Context context;
    private String selfId;
    String userId;
    String roomName;
    String label;
    SessionTypes.Role role;
    Handler handler;
    SignalingChannel signaling;
    boolean audioOn;
    boolean videoOn;
    boolean started = false;
    boolean enabled;
    boolean cached;
    boolean publishFailed;
    private RtcClient.RtcObserver observer;
    private RtcClient.ConnectionParams connectionParams;
    private RtcClient.CodecConfig codecConfig;
    private VideoRenderer.Callbacks renderCallbacks;
    /**
     * Moves from "unpublished" to "connected" on ICE connection, then to "left" on disconnect or
     * "gp_failed" on a peer connection error; the observer uses it to ignore events before any
     * connection.
     */
    String publishState = "unpublished";
    /**
     * Last quadrant passed to updateLayout; it is -1 until one is set and is never overwritten by
     * the full-screen value 4.
     */
    int streamState = -1;

    // CallSession 构造方法
    public CallSession(Context context, String userId,boolean videoEnabled,String uri,boolean mute,boolean unmute,String label,boolean replCacheStream, SignalingChannel signaling, Handler handler) {
        // The mute argument sets videoOn and unmute sets audioOn; connect() passes both to the
        // client. The renderer starts as a zero-size rectangle, so nothing shows until
        // updateLayout gives it a place, and only the SELF renderer is mirrored.
        this.context = context;
        this.userId = userId;
        this.enabled = videoEnabled;
        this.roomName = uri;
        this.videoOn = mute;
        this.audioOn = unmute;
        this.label = label;
        this.publishFailed = false;
        this.cached = replCacheStream;
        this.signaling = signaling;
        this.handler = handler;
        this.selfId = AppContext.CurrentUser.getUserId();
        // userId must be non-null, since equals is called on it.
        if (this.userId.equals(this.selfId)){
            this.role = SessionTypes.Role.SELF;
            this.renderCallbacks = VideoRendererGui.create(0, 0, 0, 0, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);
        } else {
            this.role = SessionTypes.Role.OTHER;
            this.renderCallbacks = VideoRendererGui.create(0, 0, 0, 0, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
        }
    }

    /**
     * Uses the caller's renderer instead of creating one, and starts with audio and video on.
     */
    public CallSession(Context context, String userId, String roomName, SignalingChannel signaling, Handler handler, VideoRenderer.Callbacks callbacks) {
        this.renderCallbacks = callbacks;
        this.context = context;
        this.userId = userId;
        this.enabled = false;
        this.roomName = roomName;
        this.videoOn = true;
        this.audioOn = true;
        this.label = null;
        this.publishFailed = false;
        this.cached = false;
        this.signaling = signaling;
        this.handler = handler;
        this.selfId = AppContext.CurrentUser.getUserId();
        if (this.userId.equals(this.selfId)){
            this.role = SessionTypes.Role.SELF;
        } else {
            this.role = SessionTypes.Role.OTHER;
        }
    }
    /**
     * Builds a new list of public STUN servers on every call, each as a stun:host:port URI; all
     * use port 3478 except one on 10000. The same list serves both roles.
     */
    private static List<PeerConnection.IceServer> defaultIceServers() {
        List<PeerConnection.IceServer> ice = new ArrayList<>();
        ice.add(new PeerConnection.IceServer("stun:" + "stun.xten.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voipbuster.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voxgratia.org" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.sipgate.net" + ':' + 10000));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.ekiga.net" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.ideasip.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.schlund.de" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voiparound.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voipbuster.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voipstunt.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "numb.viagenie.ca" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.counterpath.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.1und1.de" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.gmx.net" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.bcs2005.net" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.callwithus.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.counterpath.net" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.internetcalls.com" + ':' + 3478));
        ice.add(new PeerConnection.IceServer("stun:" + "stun.voip.aebc.com" + ':' + 3478));

        return ice;
    }

    /**
     * rtcClient stays null until this runs, so the setters reach no client before it. SELF passes
     * true as the first value of both ConnectionParams and CodecConfig, and OTHER passes false;
     * both choose VP8 and opus.
     */
    public final void connect() {
        this.rtcClient = new RtcClient();
        this.started = true;

        if (this.role.equals(SessionTypes.Role.SELF)) {
            this.connectionParams = new RtcClient.ConnectionParams(defaultIceServers(), true, userId);
            this.codecConfig = new RtcClient.CodecConfig(true, "VP8", "opus");
        } else if (this.role.equals(SessionTypes.Role.OTHER)) {
            this.connectionParams = new RtcClient.ConnectionParams(defaultIceServers(), false, userId);
            this.codecConfig = new RtcClient.CodecConfig(false, "VP8", "opus");
        }

        this.observer = new RtcClient.RtcObserver() {
            @Override
            public final void onIceConnected() {
                // Clearing publishFailed lets a reconnect after "gp_failed" count as success
                // again; a fresh Message is obtained for each send.
                publishState = "connected";
                publishFailed = false;
                message = Message.obtain();
                message.obj = userId;
                message.what = 10;
                handler.sendMessage(message);
            }

            @Override
            public final void onIceDisconnected() {
                // A disconnect before any connection leaves the state at "unpublished", so later
                // errors stay silent.
                if (!publishState.equals("unpublished")) {
                    publishState = "left";
                }
            }

            @Override
            public final void onPeerConnectionError() {
                // Reports failure only from "connected" or "gp_failed": a session never connected
                // or already "left" stays silent, while each repeated error after the first sends
                // what 9 again.
                if (!publishState.equals("left"))
                    if (!publishState.equals("unpublished")) {
                        publishState = "gp_failed";
                        publishFailed = true;
                        handler.sendMessage(handler.obtainMessage(9));
                    }
            }

            @Override
            public final void onIceCandidate(IceCandidate candidate) {
                Logger.log("onIceCandidate:" + candidate.toString());
                Logger.log("onIceCandidate:detail1:" + candidate.sdp + "," + candidate.sdpMid + "," + candidate.sdpMLineIndex);
                // The line index travels as a string, so sdpMLineIndex 0 becomes "0", sent under
                // this session's userId.
                signaling.sendIceCandidate(userId, candidate.sdp, candidate.sdpMid, String.valueOf(candidate.sdpMLineIndex));

            }

            @Override
            public final void onLocalDescription(SessionDescription sdp) {
                Logger.log("onLocalDescription1:" + sdp.description);
                Logger.log(role.toString());
                // SELF sends the description as a publish; OTHER subscribes to the stream named
                // userId plus "_webcam", so "u7" gives "u7_webcam".
                if (role.equals(SessionTypes.Role.SELF)) {
                    signaling.publish(sdp.description);
                } else if (role.equals(SessionTypes.Role.OTHER)) {
                    Logger.log(role.toString());
                    signaling.subscribe(userId + "_webcam", sdp.description);
                }

            }
        };

        if (this.audioOn) {
            this.rtcClient.setAudioEnabled(true);
        } else {
            this.rtcClient.setAudioEnabled(false);
        }
        if (this.videoOn) {
            this.rtcClient.setVideoEnabled(true);
        } else {
            this.rtcClient.setVideoEnabled(false);
        }

        // Reset the client's state and build the peer connection factory on its executor
        RtcClient client = this.rtcClient;
        client.codecConfig = this.codecConfig;
        client.observer = this.observer;
        // Copies videoCallEnabled from the CodecConfig chosen by role above.
        client.videoCallEnabled = this.codecConfig.videoCallEnabled;
        client.factory = null;
        client.peerConnection = null;
        client.preferIsac = false;
        client.preferH264 = false;
        client.videoSourceStopped = false;
        client.isError = false;
        client.queuedRemoteCandidates = null;
        client.localSdp = null;
        client.mediaStream = null;
        client.videoCapturer = null;
        client.renderVideo = true;
        client.localVideoTrack = null;
        client.remoteVideoTrack = null;
        client.timer = new Timer();
        client.executor.execute(new RtcClient$1(client, this.context));
        this.rtcClient.options = new PeerConnectionFactory.Options();

        // SELF gives its own renderer as the first callback and a second callback that only logs
        // each frame; OTHER passes null first and its renderer second. Both roles then create an
        // offer, so a subscriber's offer goes out through subscribe in onLocalDescription.
        if (this.role.equals(SessionTypes.Role.SELF)) {
            VideoRenderer.Callbacks callbacks = new VideoRenderer.Callbacks() {
                @Override
                public void renderFrame(VideoRenderer.I420Frame frame) {
                    Logger.log(frame.toString());
                }
            };
            this.rtcClient.createPeerConnection(VideoRendererGui.getEGLContext(), this.renderCallbacks, callbacks, this.connectionParams);
            this.rtcClient.createOffer();
        } else if (this.role.equals(SessionTypes.Role.OTHER)) {
            this.rtcClient.createPeerConnection(VideoRendererGui.getEGLContext(), null, this.renderCallbacks, this.connectionParams);
            this.rtcClient.createOffer();
        }
    }

    /**
     * Positions the renderer in percent of the view. 0 gives (0,0), 1 gives (50,0), 2 gives (0,50)
     * and 3 gives (50,50), each 50 by 50. 4 fills 100 by 100, and -1 or any other value leaves a
     * zero-size rectangle.
     */
    public final void updateLayout(int streamsState) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        // Full screen is not remembered: after updateLayout(2) then updateLayout(4), streamState
        // is still 2, so the quadrant can be restored.
        if (streamsState != 4) {
            this.streamState = streamsState;
        }

        switch (streamsState) {
            case 0:
                width = 50;
                height = 50;
                break;
            case 1:
                x = 50;
                width = 50;
                height = 50;
                break;
            case 2:
                y = 50;
                width = 50;
                height = 50;
                break;
            case 3:
                x = 50;
                y = 50;
                width = 50;
                height = 50;
                break;
            case 4:
                width = 100;
                height = 100;
                break;
            case -1:
                break;
        }
        // Only SELF is drawn mirrored, matching the first constructor.
        if (this.role.equals(SessionTypes.Role.SELF)) {
            VideoRendererGui.update(this.renderCallbacks, x, y, width, height, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);
        } else if (this.role.equals(SessionTypes.Role.OTHER)) {
            VideoRendererGui.update(this.renderCallbacks, x, y, width, height, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
        }
    }


    /**
     * Before connect() the client is null, so only the field changes and connect() applies it
     * later; afterwards the client is switched at once.
     */
    public final void setVideoOn(boolean enabled) {
        this.videoOn = enabled;
        if (this.rtcClient != null)
            this.rtcClient.setVideoEnabled(this.videoOn);
    }

    /**
     * Follows the same rule as setVideoOn, for audio.
     */
    public final void setAudioOn(boolean enabled) {
        this.audioOn = enabled;
        if (this.rtcClient != null)
            this.rtcClient.setAudioEnabled(this.audioOn);
    }
}
