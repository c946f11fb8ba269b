// Stands in for the IM server's group management: member lists (code 42), settings (107), removal and leaving (31), dissolving (29) and the group's name and notice (50).
package server;

import static server.ImPacket.reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the group requests of the group card and of my groups from the groups of the data: who
 * is in a group, who may remove whom (the owner), and each user's pin and do-not-disturb choice
 * per session. Changes are told to the members that are online on flow 12, as the client expects.
 */
final class GroupRequests {
	static final byte DISSOLVE = 29, MEMBER_CHANGE = 31, MEMBER_LIST = 42, PROFILE = 50, SETTING = 107;

	private final Data data;
	private final ImServer im;
	/** user id -> session key -> action ("TOP", "DISTURB") -> value. */
	private final Map<String, Map<String, Map<String, String>>> settings = new HashMap<String, Map<String, Map<String, String>>>();

	GroupRequests(Data data, ImServer im) {
		this.data = data;
		this.im = im;
	}

	static boolean handles(byte code) {
		return code == DISSOLVE || code == MEMBER_CHANGE || code == MEMBER_LIST || code == PROFILE || code == SETTING;
	}

	/** f: the body's tab-separated fields. */
	void handle(Data.User user, ImPacket p, String[] f) {
		switch (p.code) {
		case SETTING:
			setting(user, p, f);
			break;
		case MEMBER_LIST:
			memberList(user, p, f[0]);
			break;
		case MEMBER_CHANGE:
			// "SRMG\tDGCANNEL\tgid": leave; "gid\tuid": remove uid (oneself: leave)
			if ("SRMG".equals(f[0])) {
				remove(user, p, f[2], user.id);
			} else {
				remove(user, p, f[0], f[1]);
			}
			break;
		case DISSOLVE:
			dissolve(user, p, f.length > 2 ? f[2] : "");
			break;
		case PROFILE:
			profile(user, p, f);
			break;
		default:
			break;
		}
	}

	/** "action\tsession[\tvalue]": TOP and DISTURB keep the value; CLEAR only needs the answer. */
	private void setting(Data.User user, ImPacket p, String[] f) {
		String action = f[0], session = f[1];
		if ("TOP".equals(action) || "DISTURB".equals(action)) {
			Map<String, Map<String, String>> mine = settings.get(user.id);
			if (mine == null) {
				mine = new HashMap<String, Map<String, String>>();
				settings.put(user.id, mine);
			}
			Map<String, String> values = mine.get(session);
			if (values == null) {
				values = new HashMap<String, String>();
				mine.put(session, values);
			}
			values.put(action, f[2]);
		}
		im.sendTo(user.id, reply(p, "S\t" + session + "\t" + action));
	}

	/**
	 * "S\tLST\tgid\tmemberVersion\tentry..." with entry "login|id|role|name|headId|Y or Z|sign|note|extra"
	 * (role "2" the owner, "1" a manager, "0" a member; Z: offline), the form ChatConnection.parseGroupMembers reads.
	 */
	private void memberList(Data.User user, ImPacket p, String groupId) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !g.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\t您不在该群中"));
			return;
		}
		StringBuilder body = new StringBuilder("S\tLST\t").append(g.id).append('\t').append(g.version);
		for (String id : g.members) {
			Data.User m = data.users.get(id);
			if (m != null) {
				String name = g.nicknames.containsKey(m.id) ? g.nicknames.get(m.id) : m.name;
				body.append('\t').append(m.login).append('|').append(m.id).append(m.id.equals(g.owner) ? "|2|" : g.managers.contains(m.id) ? "|1|" : "|0|").append(name).append("||")
						.append(im.isOnline(m.id) ? "Y" : "Z").append("|||");
			}
		}
		im.sendTo(user.id, reply(p, body.toString()));
	}

	/**
	 * The owner may remove anyone; anyone may remove himself. The owner leaving dissolves the
	 * group. The members that remain, and the one removed, are told "gid\tuid" on flow 12.
	 */
	private void remove(Data.User user, ImPacket p, String groupId, String memberId) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !g.members.contains(memberId) || !(user.id.equals(memberId) || user.id.equals(g.owner))) {
			im.sendTo(user.id, reply(p, "F\t无权限或成员不在群中"));
			return;
		}
		List<String> told = new ArrayList<String>(g.members);
		im.sendTo(user.id, reply(p, "S"));
		if (memberId.equals(g.owner)) {
			data.groups.remove(groupId);
			for (String id : told) {
				if (!id.equals(user.id)) {
					push(id, MEMBER_CHANGE, user.id, groupId + "\t" + id);
				}
			}
			return;
		}
		g.members.remove(memberId);
		g.version++;
		for (String id : told) {
			if (!id.equals(user.id)) {
				push(id, MEMBER_CHANGE, user.id, groupId + "\t" + memberId);
			}
		}
	}

	/** "SRDG\tCMGDTG\tgid", the owner only; the other members are told "gid" on flow 12. */
	private void dissolve(Data.User user, ImPacket p, String groupId) {
		Data.Group g = data.groups.get(groupId);
		if (g == null || !user.id.equals(g.owner)) {
			im.sendTo(user.id, reply(p, "F\t无权限"));
			return;
		}
		data.groups.remove(groupId);
		im.sendTo(user.id, reply(p, "S"));
		for (String id : g.members) {
			if (!id.equals(user.id)) {
				push(id, DISSOLVE, user.id, groupId);
			}
		}
	}

	/** "gid\tname\tnotice\towner" from a member; the others get "gid\tname\tnotice\tdescription". */
	private void profile(Data.User user, ImPacket p, String[] f) {
		Data.Group g = data.groups.get(f[0]);
		if (g == null || !g.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\t您不在该群中"));
			return;
		}
		g.name = f[1];
		g.notice = f[2];
		im.sendTo(user.id, reply(p, "S"));
		for (String id : g.members) {
			if (!id.equals(user.id)) {
				push(id, PROFILE, user.id, g.id + "\t" + g.name + "\t" + g.notice + "\t" + g.description);
			}
		}
	}

	private void push(String uid, byte code, String from, String body) {
		im.sendTo(uid, new ImPacket(12, code, from, uid, body + "\t"));
	}
}
