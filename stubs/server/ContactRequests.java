// Stands in for the IM server's directory and friend requests: the department tree (code 37), user look-ups (33), the friend list (117 "FDS"), friend requests, answers and removal (25, 26, 27) and presence (70).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers from the users and departments of the data and keeps who is whose friend and who asked
 * whom, in memory. The other party hears of a request, an answer or a removal on flow 8 with oid
 * the user who acted; the replies carry the other party as oid too, as ChatConnection reads it.
 * Lists longer than one packet go out as one batch (priority 1, the last 3 with index
 * batch * 10000 + count), as the client's PacketQueue gathers them.
 */
final class ContactRequests {
	static final byte FRIEND_REQUEST = 25, FRIEND_ANSWER = 26, FRIEND_REMOVE = 27, USER = 33,
			DEPARTMENT = 37, PRESENCE = 70, LIST = 117;

	private final Data data;
	private final ImServer im;
	/** user id -> friend ids (both ways). */
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	/** user id -> ids of the users who asked him and wait for his answer. */
	private final Map<String, Set<String>> asked = new HashMap<String, Set<String>>();

	ContactRequests(Data data, ImServer im) {
		this.data = data;
		this.im = im;
	}

	/** f: the body's tab-separated fields; 117 is only the friend list ("FDS"). */
	static boolean handles(byte code, String[] f) {
		return code == FRIEND_REQUEST || code == FRIEND_ANSWER || code == FRIEND_REMOVE || code == USER
				|| code == DEPARTMENT || code == PRESENCE || (code == LIST && "FDS".equals(f[0]));
	}

	void handle(Data.User user, ImPacket p, String[] f) {
		switch (p.code) {
		case FRIEND_REQUEST:
			request(user, p, f[0]);
			break;
		case FRIEND_ANSWER:
			answer(user, p, f);
			break;
		case FRIEND_REMOVE:
			remove(user, p);
			break;
		case USER:
			lookUp(user, p, f);
			break;
		case DEPARTMENT:
			department(user, p, f[0].trim());
			break;
		case PRESENCE:
			im.sendTo(user.id, reply(p, p.tid, "S"));
			break;
		case LIST:
			friendList(user, p);
			break;
		default:
			break;
		}
	}

	/** "name|deptId|reason" to tid; tid hears "name|loginName|reason". */
	private void request(Data.User user, ImPacket p, String record) {
		Data.User to = data.users.get(p.tid);
		if (to == null || to == user || of(friends, user.id).contains(to.id)) {
			im.sendTo(user.id, reply(p, p.tid, to == null ? "F\t用户不存在" : "F\t已是好友"));
			return;
		}
		String[] r = record.split("\\|", -1);
		of(asked, to.id).add(user.id);
		im.sendTo(user.id, reply(p, to.id, "S"));
		im.push(to.id, new ImPacket(8, FRIEND_REQUEST, user.id, to.id,
				user.name + "|" + user.login + "|" + (r.length > 2 ? r[2] : "") + "\t"));
	}

	/**
	 * "S\tname\thead" agrees, "F\tname\thead" refuses; tid is the user who asked, who hears it
	 * with the name the server knows.
	 */
	private void answer(Data.User user, ImPacket p, String[] f) {
		if (!of(asked, user.id).remove(p.tid)) {
			im.sendTo(user.id, reply(p, p.tid, "F\t申请已失效"));
			return;
		}
		if (p.body.startsWith("S")) {
			of(friends, user.id).add(p.tid);
			of(friends, p.tid).add(user.id);
		}
		im.sendTo(user.id, reply(p, p.tid, "S"));
		im.push(p.tid, new ImPacket(8, FRIEND_ANSWER, user.id, p.tid,
				f[0] + "\t" + user.name + "\t" + (f.length > 2 ? f[2] : "") + "\t"));
	}

	private void remove(Data.User user, ImPacket p) {
		if (!of(friends, user.id).remove(p.tid)) {
			im.sendTo(user.id, reply(p, p.tid, "F\t不是好友"));
			return;
		}
		of(friends, p.tid).remove(user.id);
		im.sendTo(user.id, reply(p, p.tid, "S"));
		im.push(p.tid, new ImPacket(8, FRIEND_REMOVE, user.id, p.tid, "S\t"));
	}

	/**
	 * "A\tid": that user's profile; "Q\tname\tmobile": the user with both; one packet
	 * "S\tid\tname\tdept\tpost\tstatus\tsign" or "F\t...". Otherwise (the first field is "S"): the
	 * users whose name or login name contains the second field, as one batch.
	 */
	private void lookUp(Data.User user, ImPacket p, String[] f) {
		List<String> found = new ArrayList<String>();
		for (Data.User u : data.users.values()) {
			if ("A".equals(f[0]) ? u.id.equals(f[1])
					: "Q".equals(f[0]) ? u.name.equals(f[1]) && u.tel.equals(f[2])
					: f[1].length() > 0 && (u.name.contains(f[1]) || u.login.contains(f[1]))) {
				found.add("S\t" + u.id + "\t" + u.name + "\t" + deptName(u.dept) + "\t\t"
						+ (im.isOnline(u.id) ? "A" : "Z") + "\t");
			}
		}
		if (found.isEmpty()) {
			im.sendTo(user.id, reply(p, p.tid, "F\t用户不存在"));
		} else if ("A".equals(f[0]) || "Q".equals(f[0])) {
			im.sendTo(user.id, reply(p, p.tid, found.get(0)));
		} else {
			batch(user, p, found);
		}
	}

	/**
	 * "0": the root departments, "S\tid|name..."; a department id: its sub-departments
	 * "S\tLST_DEPT\tid\tid|name|sortFlag..." and its people
	 * "S\tLST_MEM\tid\tname\tcount\tid|name|post|status|flag|tel|mail|mobile|note|head..." as one
	 * batch.
	 */
	private void department(Data.User user, ImPacket p, String id) {
		StringBuilder children = new StringBuilder();
		for (Data.Dept d : data.depts.values()) {
			if (d.parent.equals(id)) {
				children.append("\t").append(d.id).append("|").append(d.name)
						.append("0".equals(id) ? "" : "|" + d.id);
			}
		}
		if ("0".equals(id)) {
			im.sendTo(user.id, reply(p, p.tid, "S" + children));
			return;
		}
		Data.Dept dept = data.depts.get(id);
		if (dept == null) {
			im.sendTo(user.id, reply(p, p.tid, "F\t部门不存在"));
			return;
		}
		StringBuilder people = new StringBuilder();
		int count = 0;
		for (Data.User u : data.users.values()) {
			if (u.dept.equals(id)) {
				count++;
				people.append("\t").append(u.id).append("|").append(u.name).append("||")
						.append(im.isOnline(u.id) ? "1" : "0").append("|N|").append(u.tel).append("|")
						.append(u.mail).append("|").append(u.tel).append("||");
			}
		}
		List<String> parts = new ArrayList<String>();
		parts.add("S\tLST_DEPT\t" + id + children);
		parts.add("S\tLST_MEM\t" + id + "\t" + dept.name + "\t" + count + people);
		batch(user, p, parts);
	}

	/** One "S\tFDS\tN\tid\tname\thead\tpresence\tsign\tnote\tdept" a friend, as one batch. */
	private void friendList(Data.User user, ImPacket p) {
		List<String> parts = new ArrayList<String>();
		for (String id : of(friends, user.id)) {
			Data.User u = data.users.get(id);
			parts.add("S\tFDS\tN\t" + u.id + "\t" + u.name + "\t\t" + (im.isOnline(u.id) ? "A" : "Z")
					+ "\t\t\t" + deptName(u.dept));
		}
		if (!parts.isEmpty()) {
			batch(user, p, parts);
		}
	}

	/**
	 * Tells the user's friends that he came ("A") or went ("Z"); a push like the others, as the
	 * client keeps the number of every flow 12 packet as its sync number.
	 */
	void presence(Data.User user, String status) {
		for (String id : of(friends, user.id)) {
			im.push(id, new ImPacket(12, PRESENCE, user.id, id, status + "\t"));
		}
	}

	private void batch(Data.User user, ImPacket p, List<String> bodies) {
		for (int i = 0; i < bodies.size(); i++) {
			ImPacket r = reply(p, p.tid, bodies.get(i));
			boolean last = i == bodies.size() - 1;
			r.flag |= last ? 3 : 1;
			r.index = 10000 + (last ? bodies.size() : i + 1);
			im.sendTo(user.id, r);
		}
	}

	private String deptName(String id) {
		Data.Dept d = data.depts.get(id);
		return d == null ? "" : d.name;
	}

	private static Set<String> of(Map<String, Set<String>> map, String id) {
		Set<String> set = map.get(id);
		if (set == null) {
			set = new HashSet<String>();
			map.put(id, set);
		}
		return set;
	}

	/** A reply (flow 4) to p with its code and num, oid the other party. */
	private static ImPacket reply(ImPacket p, String other, String body) {
		ImPacket r = new ImPacket(p.type() | 4, p.code, other, p.oid, body + "\t");
		r.num = p.num;
		return r;
	}
}
