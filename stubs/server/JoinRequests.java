// Stands in for the IM server's joining of groups: applying (code 55) and its approval or refusal (code 30 "IN"/"R"), refusing an invitation (30 "IR"), finding a group by its invite code (47 INVITE), face-to-face groups (code 0xA0) and the search of groups by name (HTTP /searchGroup on 8080).
package server;

import static server.ImPacket.reply;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers from the groups of the data. A user applies to a group he is not in; the owner and the
 * managers get the request on flow 8 and one of them agrees (the applicant joins; everyone in the
 * group is told on flow 12 as GroupAdmin does) or refuses. A group's invite code is its id, six
 * digits with leading zeros. Users who type the same four digits within 1 km of each other share a
 * face-to-face room; the first is its owner; whoever enters first creates the group, everyone else
 * who enters joins it, and once the owner has entered the code is gone.
 */
final class JoinRequests {
	static final byte MEMBERS = 30, INVITE = 47, APPLY = 55, FACE_TO_FACE = (byte) 0xA0;
	private static final String KEY = "AES_KEY_16_BYTES", IV = "1234567890123456";

	private final Data data;
	private final ImServer im;
	/** group id -> applicant id -> the applicant's reason. */
	private final Map<String, Map<String, String>> applications = new HashMap<String, Map<String, String>>();
	private final List<Room> rooms = new ArrayList<Room>();

	/** A face-to-face room: who is in it (in order; the first is the owner) and the group once formed. */
	static final class Room {
		String code;
		double lat, lng;
		final Map<String, Data.User> present = new LinkedHashMap<String, Data.User>();
		Data.Group group;
		boolean ownerEntered;
	}

	JoinRequests(Data data, ImServer im) {
		this.data = data;
		this.im = im;
	}

	void register(HttpServer http8080) {
		http8080.handle("/searchGroup", this::search);
	}

	/** 30 only for the answers to applications and the refusal of an invitation; 47 only INVITE. */
	boolean handles(byte code, String[] f) {
		if (code == MEMBERS) {
			return f.length > 2 && ("IR".equals(f[2]) || ("R".equals(f[2]) || "IN".equals(f[2])) && applied(f[0], f[1]));
		}
		return code == APPLY || code == FACE_TO_FACE || (code == INVITE && "INVITE".equals(f[0]));
	}

	private boolean applied(String groupId, String userId) {
		return applications.containsKey(groupId) && applications.get(groupId).containsKey(userId);
	}

	void handle(Data.User user, ImPacket p, String[] f) {
		if (p.code == APPLY) {
			apply(user, p, f);
		} else if (p.code == MEMBERS) {
			answer(user, p, f[0], f[1], f[2]);
		} else if (p.code == INVITE) {
			invite(user, p, f[1]);
		} else {
			faceToFace(user, p, f);
		}
	}

	/**
	 * "gid\tname|id|reason" (with a reason) or "gid\tuid": the owner and managers get
	 * "gid\tname|reason|" on flow 8 from the applicant; the reply is "S" or "F\treason".
	 */
	private void apply(Data.User user, ImPacket p, String[] f) {
		Data.Group g = data.groups.get(f[0]);
		if (g == null || g.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, g == null ? "F\t该群不存在" : "F\t您已在该群中"));
			return;
		}
		String[] parts = f.length > 1 ? f[1].split("\\|", -1) : new String[0];
		String reason = parts.length > 2 ? parts[2] : "";
		Map<String, String> mine = applications.get(g.id);
		if (mine == null) {
			mine = new LinkedHashMap<String, String>();
			applications.put(g.id, mine);
		}
		mine.put(user.id, reason);
		im.sendTo(user.id, reply(p, "S"));
		List<String> admins = new ArrayList<String>(g.managers);
		admins.add(0, g.owner);
		for (String id : admins) {
			if (g.members.contains(id)) {
				im.push(id, new ImPacket(8, APPLY, user.id, id, g.id + "\t" + user.name + "|" + reason.replace('|', ' ') + "|\t"));
			}
		}
	}

	/**
	 * "gid\tuid\tIN" or "R" from the owner or a manager answers uid's application; "gid\tself\tIR"
	 * refuses one's invitation. The reply is "S\tgid" or "F\tgid" (the request is gone). A refused
	 * applicant gets "gid\tuid\tR\trefuser's name\tgroup name\tinvite code" on flow 8, the one who
	 * invited a user who refuses "gid\tuid\tIR\trefuser's name\tgroup name\tinvite code".
	 */
	private void answer(Data.User user, ImPacket p, String groupId, String uid, String what) {
		Data.Group g = data.groups.get(groupId);
		if ("IR".equals(what)) {
			String inviter = g != null && user.id.equals(uid) ? g.invited.remove(uid) : null;
			im.sendTo(user.id, reply(p, (inviter != null ? "S\t" : "F\t") + groupId));
			if (inviter != null) {
				im.push(inviter, new ImPacket(8, MEMBERS, user.id, inviter, g.id + "\t" + uid + "\tIR\t" + user.name + "\t"
						+ g.name + "\t" + inviteCode(g) + "\t"));
			}
			return;
		}
		if (g == null || !(user.id.equals(g.owner) || g.managers.contains(user.id))) {
			im.sendTo(user.id, reply(p, "F\t" + groupId));
			return;
		}
		applications.get(groupId).remove(uid);
		if ("IN".equals(what) && !g.members.contains(uid)) {
			g.members.add(uid);
			g.version++;
			im.sendTo(user.id, reply(p, "S\t" + g.id));
			for (String id : g.members) {
				if (!id.equals(user.id)) {
					im.push(id, new ImPacket(12, MEMBERS, user.id, id, g.id + "\t" + uid + "\t"));
				}
			}
			return;
		}
		im.sendTo(user.id, reply(p, "S\t" + g.id));
		if ("R".equals(what)) {
			im.push(uid, new ImPacket(8, MEMBERS, user.id, uid, g.id + "\t" + uid + "\tR\t" + user.name + "\t" + g.name + "\t"
					+ inviteCode(g) + "\t"));
		}
	}

	/** "INVITE\tcode": "S\tINVITE\tnotice\tgid\tname\tdescription\thead\ttype" or "F\tINVITE". */
	private void invite(Data.User user, ImPacket p, String code) {
		Data.Group g = null;
		for (Data.Group each : data.groups.values()) {
			if (code.equals(inviteCode(each))) {
				g = each;
			}
		}
		im.sendTo(user.id, reply(p, g == null ? "F\tINVITE" : "S\tINVITE\t" + g.notice + "\t" + g.id + "\t" + g.name
				+ "\t" + g.description + "\t" + g.head + "\t" + g.type));
	}

	static String inviteCode(Data.Group g) {
		StringBuilder code = new StringBuilder(g.id);
		while (code.length() < 6) {
			code.insert(0, '0');
		}
		return code.toString();
	}

	/**
	 * "S|L|E\tlatitude\tlongitude\tcode". S: the reply "S\tS\tlat\tlng\tcode\townerFlag"; the others
	 * in the room get "S\tcode\t\tid|name|dept" and the newcomer gets one of those for each of them.
	 * L: the others get "L\tcode\t\t\tuid". E: "S\tE\tlat\tlng\tcode\tgid\tname\t\t\thead\tnotice",
	 * or "F" once the owner has entered.
	 */
	private void faceToFace(Data.User user, ImPacket p, String[] f) {
		String action = f[0], code = f[3];
		double lat = Double.parseDouble(f[1]), lng = Double.parseDouble(f[2]);
		Room room = null;
		for (Room r : rooms) {
			if (r.code.equals(code) && !r.ownerEntered && distance(r.lat, r.lng, lat, lng) < 1000) {
				room = r;
			}
		}
		if ("S".equals(action)) {
			if (room == null) {
				room = new Room();
				room.code = code;
				room.lat = lat;
				room.lng = lng;
				rooms.add(room);
			}
			boolean owner = room.present.isEmpty() || room.present.keySet().iterator().next().equals(user.id);
			im.sendTo(user.id, reply(p, "S\tS\t" + f[1] + "\t" + f[2] + "\t" + code + "\t" + (owner ? "1" : "0")));
			for (Data.User other : room.present.values()) {
				if (!other.id.equals(user.id)) {
					im.sendTo(other.id, new ImPacket(8, FACE_TO_FACE, user.id, other.id, "S\t" + code + "\t\t" + card(user) + "\t"));
					im.sendTo(user.id, new ImPacket(8, FACE_TO_FACE, other.id, user.id, "S\t" + code + "\t\t" + card(other) + "\t"));
				}
			}
			room.present.put(user.id, user);
		} else if ("L".equals(action)) {
			im.sendTo(user.id, reply(p, "S\tL"));
			if (room != null && room.present.remove(user.id) != null) {
				for (String id : room.present.keySet()) {
					im.sendTo(id, new ImPacket(8, FACE_TO_FACE, user.id, id, "L\t" + code + "\t\t\t" + user.id + "\t"));
				}
				if (room.present.isEmpty()) {
					rooms.remove(room);
				}
			}
		} else if ("E".equals(action)) {
			if (room == null || !room.present.containsKey(user.id)) {
				im.sendTo(user.id, reply(p, "F"));
				return;
			}
			Data.Group g = room.group;
			if (g == null) {
				g = data.newGroup(user, "面对面群" + code);
				room.group = g;
			} else if (!g.members.contains(user.id)) {
				g.members.add(user.id);
				g.version++;
			}
			if (room.present.keySet().iterator().next().equals(user.id)) {
				room.ownerEntered = true;
				rooms.remove(room);
			}
			im.sendTo(user.id, reply(p, "S\tE\t" + f[1] + "\t" + f[2] + "\t" + code + "\t" + g.id + "\t" + g.name + "\t\t\t"
					+ g.head + "\t" + g.notice));
		}
	}

	private String card(Data.User u) {
		Data.Dept d = data.depts.get(u.dept);
		return u.id + "|" + u.name + "|" + (d == null ? "" : d.name);
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * POST "and" + the AES text of "keyword=..&request_time=..&request_userid=..&sign=..": the
	 * groups whose name has the keyword, as the AES text of
	 * {"result":"success","group_list":[{group_id,group_name,group_image,group_note,group_type}]}, or
	 * {"result":"fail"} when nothing is found (the sign is not checked: its key differs between callers).
	 */
	private void search(HttpExchange exchange) throws IOException {
		String body = new String(HttpServer.body(exchange), "UTF-8");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String plain = body.startsWith("and") ? crypt(Cipher.DECRYPT_MODE, body.substring(3)) : "";
		for (String pair : plain.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		List<Object> list = new ArrayList<Object>();
		String keyword = fields.get("keyword");
		if (keyword != null) {
			synchronized (im) {
				for (Data.Group g : data.groups.values()) {
					if (g.name.contains(keyword)) {
						list.add(Json.obj("group_id", g.id, "group_name", g.name, "group_image", g.head, "group_note",
								g.description, "group_type", g.type));
					}
				}
			}
		}
		Object json = list.isEmpty() ? Json.obj("result", "fail") : Json.obj("result", "success", "group_list", list);
		HttpServer.reply(exchange, 200, "text/plain", crypt(Cipher.ENCRYPT_MODE, Json.write(json)));
	}

	/** The client's SessionEncoder: AES/CBC (PKCS#7 padding is PKCS#5 for AES), Base64 text. */
	private static String crypt(int mode, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
			if (mode == Cipher.DECRYPT_MODE) {
				return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8");
			}
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}
}
