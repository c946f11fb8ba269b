// Stands in for the IM server's group creation and administration: creating a group (code 28, and code 30 "NEW"), adding and inviting members (30), the groups of a user (41, and 117 "GPM" at login), managers, owner and nickname (51 ROLE/GPM) and a group's profile and member search (47 GPPM/SEARCHMEMBER).
package server;

import static server.ImPacket.reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers from the groups of the data and changes them: the owner names managers and hands the
 * group over, members add people. A member that someone else adds is invited (flow 8, the client's
 * join notice) and joins when he sends his own id (code 30 "gid\tuid\tIN"); the members a group is
 * created with join at once. Whoever joins, and the members already in, are told "gid\tid|id" on
 * flow 12 and ask for the group (41) and its members (42); role changes reach the other members as
 * "ROLE\tgid\tuid\trole" on flow 12.
 */
final class GroupAdmin {
	static final byte CREATE = 28, MEMBERS = 30, MY_GROUPS = 41, PROFILE = 47, ROLE = 51, LIST = 117;

	private final Data data;
	private final ImServer im;

	GroupAdmin(Data data, ImServer im) {
		this.data = data;
		this.im = im;
	}

	/** f: the body's tab-separated fields; 47 only the profile and the member search, 117 only the groups. */
	static boolean handles(byte code, String[] f) {
		return code == CREATE || code == MEMBERS || code == MY_GROUPS || code == ROLE || (code == LIST && "GPM".equals(f[0]))
				|| (code == PROFILE && ("GPPM".equals(f[0]) || "SEARCHMEMBER".equals(f[0])));
	}

	void handle(Data.User user, ImPacket p, String[] f) {
		switch (p.code) {
		case CREATE:
			create(user, p, f);
			break;
		case MEMBERS:
			if ("NEW".equals(f[0])) {
				createWith(user, p, ids(f[1]));
			} else {
				add(user, p, f[0], ids(f[1]));
			}
			break;
		case MY_GROUPS:
			myGroups(user, p);
			break;
		case LIST:
			groupList(user, p);
			break;
		case ROLE:
			if ("ROLE".equals(f[0])) {
				role(user, p, f[1], f[2], f[3]);
			} else if ("GPM".equals(f[0])) {
				nickname(user, p, f[1], f[2], f[3]);
			}
			break;
		case PROFILE:
			if ("GPPM".equals(f[0])) {
				profile(user, p, f[1]);
			} else {
				search(user, p, f[1], f[2]);
			}
			break;
		default:
			break;
		}
	}

	/** "name\ttype[\thead]": a group of one, its owner; "S\tid\tname\timpId\tdescription\ttype". */
	private void create(Data.User user, ImPacket p, String[] f) {
		Data.Group g = data.newGroup(user, f[0]);
		g.type = f[1];
		g.head = f.length > 2 ? f[2] : "";
		im.sendTo(user.id, reply(p, "S\t" + g.id + "\t" + g.name + "\t\t" + g.description + "\t" + g.type));
	}

	/**
	 * "NEW\tid|id\tIN": a group of the sender and those users, named after them; the reply has the
	 * seven fields of ChatConnection.handleGroupNotice: "S\tid\tname\t\torder\thead\tname".
	 */
	private void createWith(Data.User user, ImPacket p, List<String> ids) {
		StringBuilder name = new StringBuilder(user.name);
		List<String> joined = new ArrayList<String>();
		for (String id : ids) {
			Data.User u = data.users.get(id);
			if (u != null && !id.equals(user.id) && !joined.contains(id)) {
				joined.add(id);
				if (name.length() < 10) {
					name.append('、').append(u.name);
				}
			}
		}
		if (joined.isEmpty()) {
			im.sendTo(user.id, reply(p, "F\t请选择群成员"));
			return;
		}
		Data.Group g = data.newGroup(user, name.toString());
		g.members.addAll(joined);
		im.sendTo(user.id, reply(p, "S\t" + g.id + "\t" + g.name + "\t\t\t" + g.head + "\t" + g.name));
		joined(g, user.id, joined);
	}

	/**
	 * "gid\tid|id\tIN" from a member: he invites the others; a user's own id accepts his invitation.
	 * The reply is "S\tgid" or "F\treason".
	 */
	private void add(Data.User user, ImPacket p, String groupId, List<String> ids) {
		Data.Group g = data.groups.get(groupId);
		if (g == null) {
			im.sendTo(user.id, reply(p, "F\t该群不存在"));
			return;
		}
		if (ids.size() == 1 && ids.get(0).equals(user.id) && g.invited.remove(user.id) != null) {
			g.members.add(user.id);
			g.version++;
			im.sendTo(user.id, reply(p, "S\t" + g.id));
			joined(g, user.id, ids);
			return;
		}
		if (!g.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\t您不在该群中"));
			return;
		}
		im.sendTo(user.id, reply(p, "S\t" + g.id));
		for (String id : ids) {
			if (data.users.containsKey(id) && !g.members.contains(id)) {
				g.invited.put(id, user.id);
				// gid, invitee, IN, inviter's name, group name, invite code, owner, description, head
				im.push(id, new ImPacket(8, MEMBERS, user.id, id, g.id + "\t" + id + "\tIN\t" + user.name + "\t"
						+ g.name + "\t" + g.id + "\t" + g.owner + "\t" + g.description + "\t" + g.head + "\t"));
			}
		}
	}

	/** Tells every member but the one who acted that ids joined g. */
	private void joined(Data.Group g, String actor, List<String> ids) {
		StringBuilder body = new StringBuilder(g.id).append('\t');
		for (int i = 0; i < ids.size(); i++) {
			body.append(i == 0 ? "" : "|").append(ids.get(i));
		}
		for (String id : g.members) {
			if (!id.equals(actor)) {
				im.push(id, new ImPacket(12, MEMBERS, actor, id, body + "\t"));
			}
		}
	}

	/** "S\tN|id|name|head|order|owner|version|type\t..." for every group the user is in. */
	private void myGroups(Data.User user, ImPacket p) {
		StringBuilder body = new StringBuilder("S");
		for (Data.Group g : data.groups.values()) {
			if (g.members.contains(user.id)) {
				body.append("\tN|").append(g.id).append('|').append(g.name).append('|').append(g.head).append("||")
						.append(g.owner).append('|').append(g.version).append('|').append(g.type);
			}
		}
		im.sendTo(user.id, reply(p, body.toString()));
	}

	/**
	 * The groups of the user after login, one reply each, as ChatConnection.dispatchPacket reads
	 * them: "S\tGPM\tN\tid\tname\torder\tversion\ttype\thead\tnotice", then the owner, so that
	 * the client's trim keeps an empty head and notice.
	 */
	private void groupList(Data.User user, ImPacket p) {
		for (Data.Group g : data.groups.values()) {
			if (g.members.contains(user.id)) {
				im.sendTo(user.id, reply(p, "S\tGPM\tN\t" + g.id + "\t" + g.name + "\t\t" + g.version + "\t" + g.type
						+ "\t" + g.head + "\t" + g.notice + "\t" + g.owner));
			}
		}
	}

	/**
	 * "ROLE\tgid\tuid\trole" from the owner: "1" makes a manager, "0" a member again, "2" hands the
	 * group over (the old owner becomes a member).
	 */
	private void role(Data.User user, ImPacket p, String groupId, String uid, String role) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !user.id.equals(g.owner) || uid.equals(g.owner) || !g.members.contains(uid)
				|| !Arrays.asList("0", "1", "2").contains(role)) {
			im.sendTo(user.id, reply(p, "F\t无权限或成员不在群中"));
			return;
		}
		List<String> changes = new ArrayList<String>();
		changes.add(uid + "\t" + role);
		if ("2".equals(role)) {
			g.owner = uid;
			g.managers.remove(uid);
			changes.add(user.id + "\t0");
		} else if ("1".equals(role)) {
			g.managers.add(uid);
		} else {
			g.managers.remove(uid);
		}
		im.sendTo(user.id, reply(p, "S"));
		for (String id : g.members) {
			if (!id.equals(user.id)) {
				for (String change : changes) {
					im.push(id, new ImPacket(12, ROLE, user.id, id, "ROLE\t" + g.id + "\t" + change + "\t"));
				}
			}
		}
	}

	/**
	 * "GPM\tgid\tuid\tname": a member's own nickname in the group, shown in the member list (42).
	 * Not pushed: the client reads a short GPM push as the member's removal.
	 */
	private void nickname(Data.User user, ImPacket p, String groupId, String uid, String name) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !user.id.equals(uid) || !g.members.contains(uid)) {
			im.sendTo(user.id, reply(p, "F\t您不在该群中"));
			return;
		}
		g.nicknames.put(uid, name);
		g.version++;
		im.sendTo(user.id, reply(p, "S"));
	}

	/** "S\tGPPM\tgid\tmemberCount\tid|login|name|dept|A or Z|post|sign|head|role..." to anyone (no post, sign, head here). */
	private void profile(Data.User user, ImPacket p, String groupId) {
		Data.Group g = data.groups.get(groupId);
		// the client reads only "S" replies: a group that is gone has no members
		List<String> members = g == null ? new ArrayList<String>() : g.members;
		StringBuilder body = new StringBuilder("S\tGPPM\t").append(groupId).append('\t').append(members.size());
		for (String id : members) {
			Data.User m = data.users.get(id);
			body.append('\t').append(entry(m)).append("||||").append(id.equals(g.owner) ? "2" : g.managers.contains(id) ? "1" : "0");
		}
		im.sendTo(user.id, reply(p, body.toString()));
	}

	/** "S\tSEARCHMEMBER\tgid\tid|login|name|dept|A or Z|mail|cardNo|tel|role..." of the members whose name has it. */
	private void search(Data.User user, ImPacket p, String groupId, String keyword) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !g.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\tSEARCHMEMBER"));
			return;
		}
		StringBuilder body = new StringBuilder("S\tSEARCHMEMBER\t").append(g.id);
		for (String id : g.members) {
			Data.User m = data.users.get(id);
			if (m != null && m.name.contains(keyword)) {
				body.append('\t').append(entry(m)).append('|').append(m.mail).append('|').append(m.card).append('|').append(m.tel)
						.append('|').append(id.equals(g.owner) ? "2" : g.managers.contains(id) ? "1" : "0");
			}
		}
		im.sendTo(user.id, reply(p, body.toString()));
	}

	/** "id|login|name|dept|A or Z" (A: online). */
	private String entry(Data.User m) {
		Data.Dept d = data.depts.get(m.dept);
		return m.id + "|" + m.login + "|" + m.name + "|" + (d == null ? "" : d.name) + "|"
				+ (im.isOnline(m.id) ? "A" : "Z");
	}

	private static List<String> ids(String field) {
		List<String> ids = new ArrayList<String>();
		for (String id : field.split("\\|")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}
}
