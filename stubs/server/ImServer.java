// Stands in for the organisation's IM server: the chat channel on TCP 10038 (notes/infra.md section 5).
package server;

import static server.ImPacket.reply;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs users in, answers heartbeats, acks chat messages with a per-session seq, and pushes them to
 * their receivers. Every push to a user takes the next number of that user's box (the client's
 * sync number); the client acks with "FIN\tn" and asks for what follows n with "SYNC\tn". What is
 * not acked is sent again, relayed (flow 16/20), at the next login.
 */
final class ImServer extends SocketServer {
	private final Data data;
	private final MeetingRooms meetings;
	private final GroupRequests groups;
	private final GroupAdmin admin;
	final JoinRequests joins;
	private final ContactRequests contacts;
	private final History history;
	private final LiveServer lives;
	final Notices notices;
	private final LostPassword lost;
	private final Map<String, Conn> online = new HashMap<String, Conn>();
	/** The last seq given in each session (key as the client's ChatConnection.buildSessionKey). */
	private final Map<String, Integer> seqs = new HashMap<String, Integer>();
	private final Map<String, Box> boxes = new HashMap<String, Box>();

	/** The pushes to one user; num of each is its sync number. */
	static final class Box {
		int last;
		int acked;
		final List<ImPacket> items = new ArrayList<ImPacket>();
	}

	ImServer(Data data, int port) throws IOException {
		super(port, "im");
		this.data = data;
		meetings = new MeetingRooms(data, this, "127.0.0.1");
		groups = new GroupRequests(data, this);
		admin = new GroupAdmin(data, this);
		joins = new JoinRequests(data, this);
		contacts = new ContactRequests(data, this);
		history = new History(data);
		lives = new LiveServer(data, this, "127.0.0.1");
		notices = new Notices(data);
		lost = new LostPassword(data);
		start();
	}

	@Override
	void serve(Socket socket) {
		try {
			new Conn(socket).run();
		} catch (IOException e) {
			// connection gone
		}
	}

	final class Conn {
		private final Socket socket;
		private final OutputStream out;
		Data.User user;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				ImPacket p;
				while ((p = ImPacket.read(in)) != null) {
					try {
						handle(this, p);
					} catch (RuntimeException e) {
						System.out.println("IM: bad packet " + p + ": " + e);
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				gone(this);
			}
		}

		synchronized void send(ImPacket p) {
			try {
				out.write(p.frame());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Sends m to the user if he is online. */
	boolean isOnline(String uid) {
		return online.containsKey(uid);
	}

	void sendTo(String uid, ImPacket m) {
		Conn c = online.get(uid);
		if (c != null) {
			c.send(m);
		}
	}

	private synchronized void gone(Conn c) {
		if (c.user != null && online.get(c.user.id) == c) {
			online.remove(c.user.id);
			contacts.presence(c.user, "Z");
		}
		c.close();
	}

	private synchronized void handle(Conn c, ImPacket p) {
		String[] f = p.body.split("\t", -1);
		if (p.code == 21) {
			login(c, p, f);
		} else if (p.code == 90) {
			c.send(reply(p, "S"));
		} else if (p.code == LostPassword.CODE && c.user == null) {
			c.send(reply(p, lost.handle(f)));
		} else if (c.user == null) {
			c.send(reply(p, "F\tNot Login"));
		} else if (p.code == 100) {
			chat(c, p);
		} else if (p.code == 106 && "FIN".equals(f[0])) {
			fin(c, p, Integer.parseInt(f[1].trim()));
		} else if (p.code == 106 && "SYNC".equals(f[0])) {
			sync(c, Integer.parseInt(f[1].trim()));
		} else if (p.code == History.SYNC) {
			for (ImPacket m : history.answer(c.user.id, f, box(c.user.id).last)) {
				c.send(m);
			}
		} else if (p.code >= MeetingRooms.CREATE && p.code <= MeetingRooms.COMMAND) {
			meetings.handle(c.user, p, f);
		} else if (GroupRequests.handles(p.code)) {
			groups.handle(c.user, p, f);
		} else if (joins.handles(p.code, f)) {
			joins.handle(c.user, p, f);
		} else if (GroupAdmin.handles(p.code, f)) {
			admin.handle(c.user, p, f);
		} else if (ContactRequests.handles(p.code, f)) {
			contacts.handle(c.user, p, f);
		} else if (p.code == Notices.SHARE) {
			c.send(reply(p, notices.share(c.user, f)));
		} else if (p.code == Notices.READ) {
			c.send(reply(p, notices.read(c.user, f)));
		} else if (p.code == Search.CODE) {
			c.send(reply(p, new Search(data, notices).answer(c.user, f)));
		} else if (p.code == LiveServer.CODE) {
			lives.handle(c.user, p, f);
		} else if (p.code == -97) {
			// The user's own profile, asked for right after login: "id\tname\tdept\tphone\tsign" on flow 12.
			Data.Dept d = data.depts.get(c.user.dept);
			push(c.user.id, new ImPacket(0x0C, (byte) -97, "00001", c.user.id,
					c.user.id + "\t" + c.user.name + "\t" + (d == null ? "" : d.name) + "\t" + c.user.tel + "\t\t"));
		} else {
			System.out.println("IM: no handler for code " + p.code + " from " + c.user.id);
		}
	}

	/** Body "loginName\tpassword\tE\tdeviceId\torgId\tversion\textra". */
	private void login(Conn c, ImPacket p, String[] f) {
		Data.User u = data.byLogin(f[0]);
		if (u == null || f.length < 2 || !u.password.equals(f[1])) {
			System.out.println("IM: login refused for " + f[0]);
			c.send(reply(p, "F\t用户名或密码错误"));
			return;
		}
		if (c.user != null && c.user != u && online.get(c.user.id) == c) {
			// the connection logs in as another user: the first one has gone
			online.remove(c.user.id);
			contacts.presence(c.user, "Z");
		}
		c.user = u;
		online.put(u.id, c);
		contacts.presence(u, "A");
		System.out.println("IM: " + u.id + " " + u.login + " logged in");
		// id, role, card number, telephone, init flag (0: the client loads what it lacks), mail
		c.send(reply(p, "S\t" + u.id + "\t" + u.role + "\t" + u.card + "\t" + u.tel + "\t0\t" + u.mail));
		Box box = box(u.id);
		for (ImPacket m : box.items) {
			if (m.num > box.acked) {
				c.send(relayed(m));
			}
		}
	}

	/** Code 100 on flow 8 (to a user) or 12 (to a group the sender is in). */
	private void chat(Conn c, ImPacket p) {
		String from = c.user.id;
		List<String> to = new ArrayList<String>();
		if (p.flow() == 8 && data.users.containsKey(p.tid)) {
			to.add(p.tid);
		} else if (p.flow() == 12 && data.groups.containsKey(p.tid)
				&& data.groups.get(p.tid).members.contains(from)) {
			to.addAll(data.groups.get(p.tid).members);
			to.remove(from);
		} else if (p.flow() == 12 && p.tid.startsWith("Z")) {
			// a department's broadcast chat reaches the users of that department
			for (Data.User u : data.users.values()) {
				if (p.tid.equals("Z" + u.dept) && !u.id.equals(from)) {
					to.add(u.id);
				}
			}
		} else {
			c.send(reply(p, p.flow() == 8 ? "F\t用户不存在" : "F\t您不在该群中"));
			return;
		}
		String key = sessionKey(p.flow(), from, p.tid);
		Integer last = seqs.get(key);
		int seq = last == null ? 1 : last + 1;
		seqs.put(key, seq);
		ImPacket ack = reply(p, "S\t" + key + "\t" + seq);
		ack.oid = from;
		c.send(ack);
		history.add(key, p, from, seq, c.user.name, ack.time);
		for (String uid : to) {
			ImPacket m = p.copy();
			m.flag = 0x20 | p.flow();
			m.index = 0;
			m.oid = from;
			m.seq = seq;
			m.name = c.user.name;
			m.time = ack.time;
			push(uid, m);
		}
	}

	/** As the client's ChatConnection.buildSessionKey. */
	static String sessionKey(int flow, String oid, String tid) {
		if (flow == 8) {
			if (tid.startsWith("P")) {
				return "F2P_" + oid + "_" + tid;
			} else if (oid.startsWith("P")) {
				return "F2P_" + tid + "_" + oid;
			}
			return oid.compareTo(tid) < 0 ? "F2F_" + oid + "_" + tid : "F2F_" + tid + "_" + oid;
		}
		return tid.startsWith("D") || tid.startsWith("Z") || tid.startsWith("P") ? tid : "G" + tid;
	}

	private Box box(String uid) {
		Box box = boxes.get(uid);
		if (box == null) {
			box = new Box();
			boxes.put(uid, box);
		}
		return box;
	}

	/** Keeps m in the user's box under the next sync number and sends it if the user is online. */
	void push(String uid, ImPacket m) {
		Box box = box(uid);
		m.num = ++box.last;
		box.items.add(m);
		Conn c = online.get(uid);
		if (c != null) {
			c.send(m);
		}
	}

	/** m as a relayed packet: flow 8 becomes 16, flow 12 becomes 20. */
	private static ImPacket relayed(ImPacket m) {
		ImPacket r = m.copy();
		r.flag = (m.flag & ~0x1C) | (m.flow() == 8 ? 16 : 20);
		return r;
	}

	private void fin(Conn c, ImPacket p, int n) {
		Box box = box(c.user.id);
		if (n > box.last) {
			c.send(reply(p, "F\tFIN\tWRONG SEQ\t" + box.acked));
		} else {
			box.acked = Math.max(box.acked, n);
		}
	}

	private void sync(Conn c, int n) {
		Box box = box(c.user.id);
		box.acked = Math.max(box.acked, Math.min(n, box.last));
		for (ImPacket m : box.items) {
			if (m.num > n) {
				c.send(relayed(m));
			}
		}
	}
}
