// Stands in for the IM server's meeting control (codes -101 create/invite, -99 room state, -98 commands, -100 member lists; notes/media.md section 5).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video meetings of the groups: who was invited, who is in, who sends audio and video, and
 * who manages the room. Answers its codes on the IM channel, tells the other members of each
 * change (flow 12; the end of a meeting goes to all of them) and the member concerned of what was
 * done to him (flow 8). A meeting's
 * discussion is kept as a group of the data, so the chat in the meeting is relayed as group chat.
 */
final class MeetingRooms {
	static final byte CREATE = -101, STATE = -99, COMMAND = -98, MEMBERS = -100;
	/** The most publishers sending video at once: the four tiles of the meeting screen. */
	static final int MAX_VIDEO = 4;

	static final class Member {
		final String id;
		boolean in, audio, video;

		Member(String id) {
			this.id = id;
		}

		String state() {
			return (in ? "IN" : "NOTIN") + "|" + (audio ? "ON" : "OFF") + "|" + (video ? "ON" : "OFF");
		}
	}

	static final class Room {
		String id, groupId, discussionId, manager, uri;
		int time;
		final Map<String, Member> members = new LinkedHashMap<String, Member>();
	}

	private final Data data;
	private final ImServer im;
	/** The host of the signaling server the rooms are held on. */
	private final String signalHost;
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private int serial;

	MeetingRooms(Data data, ImServer im, String signalHost) {
		this.data = data;
		this.im = im;
		this.signalHost = signalHost;
	}

	/** f: the body's tab-separated fields. */
	void handle(Data.User user, ImPacket p, String[] f) {
		if (p.code == CREATE) {
			create(user, p, f);
			return;
		}
		Room room = rooms.get(f[0]);
		if (room == null || !room.members.containsKey(user.id)) {
			im.sendTo(user.id, reply(p, p.code == MEMBERS ? "F\t" + f[0] + "\t" + f[1] : "F\t会议已结束"));
		} else if (p.code == STATE) {
			StringBuilder b = new StringBuilder("S\t" + room.id + "\t" + room.manager);
			for (Member m : room.members.values()) {
				b.append('\t').append(m.id).append('\t').append(m.state());
			}
			b.append('\t').append(room.groupId).append('\t').append(room.discussionId);
			im.sendTo(user.id, reply(p, b.toString()));
		} else if (p.code == COMMAND) {
			command(room, room.members.get(user.id), p, f[1], f.length > 2 ? f[2] : "");
		} else if (p.code == MEMBERS) {
			members(room, user, p, f[1], f[2].split("\\|"));
		}
	}

	/** Body "groupId\tid|id": a room for the group, the caller as its manager, the others invited. */
	private void create(Data.User user, ImPacket p, String[] f) {
		Data.Group group = data.groups.get(f[0]);
		if (group == null || !group.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\t您不在该群中"));
			return;
		}
		Room room = new Room();
		room.time = (int) (System.currentTimeMillis() / 1000L);
		room.id = "CONF_" + group.id + "_" + room.time + "_" + (++serial);
		// the discussion is a chat target, which travels in the packets' 10-byte tid field
		room.discussionId = "D" + Integer.toString(room.time, 36).toUpperCase() + serial;
		room.groupId = group.id;
		room.manager = user.id;
		room.uri = signalHost;
		room.members.put(user.id, new Member(user.id));
		List<String> invited = new ArrayList<String>();
		for (String id : f[1].split("\\|")) {
			if (group.members.contains(id) && !room.members.containsKey(id)) {
				room.members.put(id, new Member(id));
				invited.add(id);
			}
		}
		rooms.put(room.id, room);
		Data.Group discussion = new Data.Group();
		discussion.id = room.discussionId;
		discussion.name = group.name;
		discussion.owner = user.id;
		discussion.members.addAll(room.members.keySet());
		data.groups.put(discussion.id, discussion);
		System.out.println("IM: " + user.id + " opened meeting " + room.id + " for " + invited);
		im.sendTo(user.id, reply(p, "S\t" + room.uri + "\t" + room.id + "\t" + room.discussionId));
		invite(room, invited);
	}

	/**
	 * Invites (flow 12, code -101): "groupId\tgroupName\troomUri\troomId\tdiscussionId\tmanagerHead\t
	 * managerName\tmemberCount" and up to four "name\thead" of the members, then the manager's id
	 * and the meeting's start time.
	 */
	private void invite(Room room, List<String> ids) {
		Data.User manager = data.users.get(room.manager);
		StringBuilder b = new StringBuilder(room.groupId + "\t" + data.groups.get(room.groupId).name + "\t"
				+ room.uri + "\t" + room.id + "\t" + room.discussionId + "\t\t" + manager.name + "\t"
				+ room.members.size());
		int shown = 0;
		for (String id : room.members.keySet()) {
			if (!id.equals(room.manager) && shown++ < 4) {
				b.append('\t').append(data.users.get(id).name).append('\t');
			}
		}
		b.append('\t').append(room.manager).append('\t').append(room.time);
		for (String id : ids) {
			im.sendTo(id, notice(12, CREATE, room.manager, id, b.toString()));
		}
	}

	private void command(Room room, Member self, ImPacket p, String cmd, String arg) {
		Member target = room.members.get(arg);
		boolean managed = self.id.equals(room.manager);
		if (cmd.equals("JOIN")) {
			self.in = true;
		} else if (cmd.equals("PUBAUDIO") || cmd.equals("UNPUBAUDIO")) {
			self.audio = cmd.equals("PUBAUDIO");
		} else if (cmd.equals("PUBVIDEO")) {
			int sending = 0;
			for (Member m : room.members.values()) {
				sending += m.video && m != self ? 1 : 0;
			}
			if (sending >= MAX_VIDEO) {
				im.sendTo(self.id, reply(p, "F\t视频发布人数已满"));
				return;
			}
			self.video = true;
		} else if (cmd.equals("UNPUBVIDEO") || cmd.equals("UNPUB")) {
			self.video = false;
		} else if (cmd.equals("LEAVE")) {
			self.in = self.audio = self.video = false;
		} else if (cmd.equals("END") && managed) {
			rooms.remove(room.id);
			data.groups.remove(room.discussionId);
			im.sendTo(self.id, reply(p, "S\tEND"));
			Data.User manager = data.users.get(room.manager);
			for (Member m : room.members.values()) {
				im.sendTo(m.id, notice(12, COMMAND, self.id, m.id,
						room.id + "\tEND\t\t" + manager.name + "\t" + room.time));
			}
			return;
		} else if (cmd.equals("TRANS") && managed && target != null && target != self) {
			room.manager = target.id;
			im.sendTo(self.id, reply(p, "S\tTRANS"));
			im.sendTo(target.id, notice(8, COMMAND, self.id, target.id, room.id + "\tTRANS"));
			for (Member m : room.members.values()) {
				if (m != self && m != target) {
					im.sendTo(m.id, notice(12, COMMAND, self.id, m.id, room.id + "\tTRANS\t" + target.id));
				}
			}
			return;
		} else if (cmd.equals("STOP") && managed && target != null && target.video) {
			target.video = false;
			im.sendTo(self.id, reply(p, "S\tSTOP\t" + target.id));
			im.sendTo(target.id, notice(8, COMMAND, self.id, target.id, room.id + "\tSTOP"));
			states(room, target, target);
			return;
		} else {
			im.sendTo(self.id, reply(p, "F\t" + cmd));
			return;
		}
		im.sendTo(self.id, reply(p, "S\t" + cmd));
		states(room, self, self);
	}

	/** Tells the members, but one, the new state of m: "roomId\tid\tstate". */
	private void states(Room room, Member m, Member skipped) {
		for (Member other : room.members.values()) {
			if (other != skipped) {
				im.sendTo(other.id, notice(12, COMMAND, room.manager, other.id, room.id + "\t" + m.id + "\t" + m.state()));
			}
		}
	}

	/** op "0" invites ids (again), op "1" takes one id out of the room; the manager's only. */
	private void members(Room room, Data.User user, ImPacket p, String op, String[] ids) {
		if (!user.id.equals(room.manager) || !(op.equals("0") || op.equals("1"))) {
			im.sendTo(user.id, reply(p, "F\t" + room.id + "\t" + op));
			return;
		}
		Data.Group discussion = data.groups.get(room.discussionId);
		List<String> changed = new ArrayList<String>();
		for (String id : ids) {
			if (op.equals("0") && data.users.containsKey(id)
					&& data.groups.get(room.groupId).members.contains(id)) {
				if (!room.members.containsKey(id)) {
					room.members.put(id, new Member(id));
					discussion.members.add(id);
				}
				changed.add(id);
			} else if (op.equals("1") && room.members.containsKey(id) && !id.equals(room.manager)) {
				room.members.remove(id);
				discussion.members.remove(id);
				im.sendTo(id, notice(8, MEMBERS, user.id, id, room.id));
				changed.add(id);
				break;
			}
		}
		if (changed.isEmpty()) {
			im.sendTo(user.id, reply(p, "F\t" + room.id + "\t" + op));
			return;
		}
		String list = String.join("|", changed);
		im.sendTo(user.id, reply(p, "S\t" + room.id + "\t" + op + (op.equals("1") ? "\t" + list : "")));
		for (Member m : room.members.values()) {
			if (!m.id.equals(user.id) && !(op.equals("0") && changed.contains(m.id))) {
				im.sendTo(m.id, notice(12, MEMBERS, user.id, m.id, room.id + "\t" + op + "\t" + list));
			}
		}
		if (op.equals("0")) {
			invite(room, changed);
		}
	}

	/**
	 * The reply (flow 4) to p. Bodies go without a trailing tab: the client's decoder adds one, and
	 * the room state's last fields are counted with it.
	 */
	private static ImPacket reply(ImPacket p, String body) {
		ImPacket r = new ImPacket(p.type() | 4, p.code, p.oid, p.tid, body);
		r.num = p.num;
		return r;
	}

	private static ImPacket notice(int flow, byte code, String oid, String tid, String body) {
		return new ImPacket(flow, code, oid, tid, body);
	}
}
