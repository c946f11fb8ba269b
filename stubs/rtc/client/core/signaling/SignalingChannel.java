// Stand-in for the signaling SDK's room client (rtc.client.core.signaling.SignalingChannel, one JSON-RPC 2.0 client over Java-WebSocket; the SDK can't be had here).
package rtc.client.core.signaling;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rtc.client.core.config.ClientConfig;
import rtc.signaling.client.model.SignalingParticipant;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;

/**
 * Talks to the meeting's signaling server in JSON-RPC 2.0 over a WebSocket (Kurento room methods:
 * joinRoom, publishVideo, receiveVideoFrom, onIceCandidate, leaveRoom). The server address is
 * given as https://host:port/room; this stand-in speaks plain ws:// to it. Replies and
 * notifications go to the room listener on the config's event thread; the answers to the
 * channel's own offers are also reported to the state listener.
 */
public class SignalingChannel {
	private final ClientConfig config;
	private final String url;
	private final SignalingListener stateListener;
	private rtc.signaling.client.rpc.SignalingListener roomListener;
	private Socket socket;
	private volatile boolean connected;
	/** Ids of the channel's own requests; callers number join and leave themselves, from 0. */
	private int nextId = 100000;
	/** The method of each request not yet answered, with the stream asked for by receiveVideoFrom. */
	private final Map<Integer, String[]> pending = new HashMap<Integer, String[]>();

	public SignalingChannel(ClientConfig config, String url, SignalingListener stateListener) {
		this.config = config;
		this.url = url;
		this.stateListener = stateListener;
	}

	public void setRoomListener(rtc.signaling.client.rpc.SignalingListener roomListener) {
		this.roomListener = roomListener;
	}

	/** Opens the socket; isConnected turns true when it is open. */
	public void connect() {
		socket = new Socket(URI.create(url.replaceFirst("^https?://", "ws://")));
		socket.connect();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isWebSocketConnected() {
		return isConnected();
	}

	public void join(String user, String room, int id) {
		send(id, "joinRoom", "user", user, "room", room, "dataChannels", false);
	}

	public void leave(int id) {
		send(id, "leaveRoom");
	}

	public void publish(String sdpOffer) {
		send(ownId(), "publishVideo", "sdpOffer", sdpOffer, "doLoopback", false);
	}

	public void subscribe(String streamName, String sdpOffer) {
		send(ownId(), "receiveVideoFrom", "sender", streamName, "sdpOffer", sdpOffer);
	}

	public void sendIceCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex) {
		send(ownId(), "onIceCandidate", "endpointName", endpointName, "candidate", candidate, "sdpMid", sdpMid,
				"sdpMLineIndex", sdpMLineIndex);
	}

	public void close() {
		connected = false;
		if (socket != null) {
			socket.close();
		}
	}

	private synchronized int ownId() {
		return nextId++;
	}

	private void send(int id, String method, Object... params) {
		try {
			JSONObject p = new JSONObject();
			for (int i = 0; i < params.length; i += 2) {
				p.put((String) params[i], params[i + 1]);
			}
			synchronized (this) {
				pending.put(id, new String[] { method, p.optString("sender") });
			}
			socket.send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", p)
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void received(String text) {
		try {
			JSONObject json = new JSONObject(text);
			if (json.has("method")) {
				final SignalingMessage message = new SignalingMessage(json.getString("method"),
						toMap(json.optJSONObject("params")));
				if (roomListener != null) {
					roomListener.onNotification(message);
				}
				return;
			}
			String[] request;
			synchronized (this) {
				request = pending.remove(json.optInt("id", -1));
			}
			JSONObject error = json.optJSONObject("error");
			JSONObject result = error != null ? error : json.optJSONObject("result");
			List<SignalingParticipant> participants = new ArrayList<SignalingParticipant>();
			JSONArray value = result == null ? null : result.optJSONArray("value");
			for (int i = 0; value != null && i < value.length(); i++) {
				JSONObject member = value.getJSONObject(i);
				JSONArray streams = member.optJSONArray("streams");
				participants.add(new SignalingParticipant(member.getString("id"),
						streams != null && streams.length() > 0 ? "published" : "joined"));
			}
			if (roomListener != null) {
				roomListener.onResponse(new SignalingResponse(json.optString("id"), toMap(result), participants));
			}
			if (request != null && stateListener != null) {
				if (error != null && (request[0].equals("publishVideo") || request[0].equals("receiveVideoFrom"))) {
					stateListener.onPublishFail(error.optString("message"));
				} else if (request[0].equals("publishVideo")) {
					stateListener.onPublish();
				} else if (request[0].equals("receiveVideoFrom")) {
					stateListener.onSubscribe(request[1]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static Map<String, Object> toMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json != null) {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, json.get(key));
			}
		}
		return map;
	}

	/** The socket; its events are handed to the config's event thread. */
	private final class Socket extends WebSocketClient {
		Socket(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			connected = true;
		}

		@Override
		public void onMessage(final String message) {
			config.execute(() -> received(message));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			connected = false;
		}

		@Override
		public void onError(Exception e) {
			e.printStackTrace();
		}
	}
}
