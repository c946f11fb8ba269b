package server;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user on the IM channel of the stand-in, for the tests where the app talks to someone:
 * logs in on 127.0.0.1:10038, sends packets and keeps what it is sent.
 */
public final class ImTestClient implements Closeable {
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<ImPacket> received = new LinkedBlockingQueue<ImPacket>();
	private String userId = "00000";
	private int num;

	private ImTestClient() throws IOException {
		socket = new Socket("127.0.0.1", StubServer.IM_PORT);
		out = socket.getOutputStream();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					ImPacket p;
					while ((p = ImPacket.read(in)) != null) {
						received.add(p);
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "im-test-client");
		reader.setDaemon(true);
		reader.start();
	}

	/** Logs in as loginName; throws when the server refuses. */
	public static ImTestClient login(String loginName, String password) throws IOException, InterruptedException {
		ImTestClient client = new ImTestClient();
		client.send(0, (byte) 21, "00001", loginName + "\t" + password + "\tE\ttest\t1\t1\t\t");
		String reply = client.await((byte) 21, "", 5000);
		if (reply == null || !reply.startsWith("S\t")) {
			client.close();
			throw new IOException("login of " + loginName + " refused: " + reply);
		}
		client.userId = reply.split("\t")[1];
		return client;
	}

	/** A request (flow 0) to the server, with the trailing tab ServerRequests adds. */
	public void request(byte code, String body) throws IOException {
		send(0, code, "00001", body + "\t");
	}

	/** A request (flow 0) about another user (tid), with the trailing tab ServerRequests adds. */
	public void requestTo(byte code, String tid, String body) throws IOException {
		send(0, code, tid, body + "\t");
	}

	/** A chat message (code 100) to a group or discussion (flow 12). */
	public void chatToGroup(String groupId, String name, int subtype, String text) throws IOException {
		ImPacket p = new ImPacket(0x20 | 12, (byte) 100, userId, groupId, text);
		p.name = name;
		p.subtype = (byte) subtype;
		p.num = ++num;
		write(p);
	}

	/** A chat message (code 100) to a user (flow 8). */
	public void chatToUser(String toId, String name, int subtype, String text) throws IOException {
		ImPacket p = new ImPacket(0x20 | 8, (byte) 100, userId, toId, text);
		p.name = name;
		p.subtype = (byte) subtype;
		p.num = ++num;
		write(p);
	}

	/**
	 * The body of the first packet of this code that starts with prefix, received so far or within
	 * timeoutMillis; null if none came.
	 */
	public String await(byte code, String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<ImPacket> skipped = new ArrayList<ImPacket>();
		try {
			while (true) {
				long left = end - System.currentTimeMillis();
				ImPacket p = left > 0 ? received.poll(left, TimeUnit.MILLISECONDS) : null;
				if (p == null) {
					return null;
				}
				if (p.code == code && p.body.startsWith(prefix)) {
					return p.body;
				}
				skipped.add(p);
			}
		} finally {
			received.addAll(skipped);
		}
	}

	private void send(int flag, byte code, String tid, String body) throws IOException {
		ImPacket p = new ImPacket(flag, code, userId, tid, body);
		p.num = ++num;
		write(p);
	}

	private synchronized void write(ImPacket p) throws IOException {
		out.write(p.frame());
		out.flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
