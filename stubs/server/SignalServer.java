// Stands in for the organisation's meeting signaling server (WebSocket on 8443, path /room): Kurento room JSON-RPC 2.0, with no media server behind it.
package server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Keeps the rooms and who is in each, answers joinRoom with the members already there, answers
 * each publishVideo and receiveVideoFrom offer with an SDP answer of the same media sections
 * (in the order the offers came, one connection at a time), sends the endpoint's candidate after
 * it, and tells the others when a member joins, publishes and leaves. Plain ws:// on 127.0.0.1.
 */
final class SignalServer extends WebSocketServer {

	/** One member's connection to a room. */
	static final class Peer {
		final String user, room;
		final WebSocket conn;
		boolean published;
		int candidates;

		Peer(String user, String room, WebSocket conn) {
			this.user = user;
			this.room = room;
			this.conn = conn;
		}
	}

	private final Map<String, Map<String, Peer>> rooms = new HashMap<String, Map<String, Peer>>();
	private final Map<WebSocket, Peer> peers = new HashMap<WebSocket, Peer>();
	private final CountDownLatch started = new CountDownLatch(1);
	private int sdpVersion, port = 40000;

	SignalServer(int port) throws InterruptedException {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
		start();
		started.await(10, TimeUnit.SECONDS);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		leave(peers.get(conn));
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		System.out.println("SIGNAL: " + e);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void onMessage(WebSocket conn, String text) {
		Map<String, Object> req;
		try {
			req = (Map<String, Object>) Json.parse(text);
		} catch (RuntimeException e) {
			System.out.println("SIGNAL: bad message " + text);
			return;
		}
		Object id = req.get("id");
		String method = String.valueOf(req.get("method"));
		Map<String, Object> params = req.get("params") instanceof Map ? (Map<String, Object>) req.get("params")
				: new HashMap<String, Object>();
		Peer peer = peers.get(conn);
		if (method.equals("joinRoom")) {
			join(conn, id, String.valueOf(params.get("user")), String.valueOf(params.get("room")));
		} else if (peer == null) {
			error(conn, id, 101, "not in a room");
		} else if (method.equals("publishVideo")) {
			peer.published = true;
			result(conn, id, Json.obj("sdpAnswer", answer(String.valueOf(params.get("sdpOffer")), "recvonly"),
					"sessionId", sessionId(conn)));
			candidate(peer, peer.user);
			for (Peer other : others(peer)) {
				notify(other.conn, "participantPublished", Json.obj("id", peer.user, "streams", webcam()));
			}
		} else if (method.equals("receiveVideoFrom")) {
			String sender = String.valueOf(params.get("sender"));
			String user = sender.endsWith("_webcam") ? sender.substring(0, sender.length() - "_webcam".length())
					: sender;
			Peer source = rooms.get(peer.room).get(user);
			if (source == null || !source.published) {
				error(conn, id, 104, "no published stream " + sender);
				return;
			}
			result(conn, id, Json.obj("sdpAnswer", answer(String.valueOf(params.get("sdpOffer")), "sendonly"),
					"sessionId", sessionId(conn)));
			candidate(peer, user);
		} else if (method.equals("onIceCandidate")) {
			// The client's candidate is only counted and never passed to any endpoint, unlike a
			// Kurento room server, which adds it to the WebRTC endpoint; no media flows through
			// this stub.
			peer.candidates++;
			result(conn, id, Json.obj("sessionId", sessionId(conn)));
		} else if (method.equals("leaveRoom")) {
			leave(peer);
			result(conn, id, Json.obj("sessionId", sessionId(conn)));
		} else {
			error(conn, id, -32601, "Method not found: " + method);
		}
	}

	private void join(WebSocket conn, Object id, String user, String room) {
		leave(peers.get(conn));
		Map<String, Peer> members = rooms.get(room);
		if (members == null) {
			members = new LinkedHashMap<String, Peer>();
			rooms.put(room, members);
		}
		leave(members.get(user));
		Peer peer = new Peer(user, room, conn);
		List<Object> value = new ArrayList<Object>();
		for (Peer other : members.values()) {
			value.add(other.published ? Json.obj("id", other.user, "streams", webcam()) : Json.obj("id", other.user));
			notify(other.conn, "participantJoined", Json.obj("id", user));
		}
		members.put(user, peer);
		peers.put(conn, peer);
		System.out.println("SIGNAL: " + user + " joined " + room);
		result(conn, id, Json.obj("value", value, "sessionId", sessionId(conn)));
	}

	private void leave(Peer peer) {
		if (peer == null || peers.get(peer.conn) != peer) {
			return;
		}
		peers.remove(peer.conn);
		Map<String, Peer> members = rooms.get(peer.room);
		members.remove(peer.user);
		for (Peer other : members.values()) {
			notify(other.conn, "participantLeft", Json.obj("name", peer.user));
		}
		if (members.isEmpty()) {
			rooms.remove(peer.room);
		}
		System.out.println("SIGNAL: " + peer.user + " left " + peer.room);
	}

	private List<Peer> others(Peer peer) {
		List<Peer> list = new ArrayList<Peer>(rooms.get(peer.room).values());
		list.remove(peer);
		return list;
	}

	private static List<Object> webcam() {
		List<Object> streams = new ArrayList<Object>();
		streams.add(Json.obj("id", "webcam"));
		return streams;
	}

	private static String sessionId(WebSocket conn) {
		return Integer.toHexString(System.identityHashCode(conn));
	}

	/** The answer to an offer: the offer's media sections, each with the server's direction. */
	private String answer(String offer, String direction) {
		// Unlike a Kurento media server's answer, this one keeps only the offer's m=, a=mid: and
		// a=rtpmap: lines and appends a direction to each section, with no ICE credentials,
		// fingerprint or codec choice.
		StringBuilder b = new StringBuilder("v=0\r\no=- " + (++sdpVersion) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		boolean section = false;
		for (String line : offer.split("\r?\n")) {
			if (line.startsWith("m=")) {
				if (section) {
					b.append("a=").append(direction).append("\r\n");
				}
				section = true;
				b.append(line).append("\r\n");
			} else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
				b.append(line).append("\r\n");
			}
		}
		if (section) {
			b.append("a=").append(direction).append("\r\n");
		}
		return b.toString();
	}

	/** The server side's host candidate of one endpoint, sent to the peer that connects to it. */
	private void candidate(Peer peer, String endpoint) {
		notify(peer.conn, "iceCandidate", Json.obj("endpointName", endpoint, "candidate",
				"candidate:1 1 udp 2122260223 127.0.0.1 " + (port++) + " typ host generation 0", "sdpMid", "audio",
				"sdpMLineIndex", 0));
	}

	private static void result(WebSocket conn, Object id, Map<String, Object> result) {
		send(conn, Json.obj("jsonrpc", "2.0", "id", id, "result", result));
	}

	private static void error(WebSocket conn, Object id, int code, String message) {
		send(conn, Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", code, "message", message)));
	}

	private static void notify(WebSocket conn, String method, Map<String, Object> params) {
		send(conn, Json.obj("jsonrpc", "2.0", "method", method, "params", params));
	}

	private static void send(WebSocket conn, Map<String, Object> message) {
		if (conn.isOpen()) {
			conn.send(Json.write(message));
		}
	}

	void shutdown() {
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
