// Stands in for the IM server's message history: what it relayed, per session, handed out again for code 36 (the client's SyncTask).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every chat message the server relayed under its session key and seq. A request (code 36,
 * body "key\tnewSeq\toldSeq") gets the messages between the two seqs, both left out, at most the
 * PAGE nearest newSeq, as one relayed batch: flow 16 (user) or 20 (group), the flag's low bits 1
 * for each part and 3 for the last, index batch * 10000 + part number (the last: the count). The
 * requester must be in the session.
 */
final class History {
	static final byte SYNC = 36;
	static final int PAGE = 20;

	private final Data data;
	private final Map<String, List<ImPacket>> sessions = new HashMap<String, List<ImPacket>>();
	private int batch;

	History(Data data) {
		this.data = data;
	}

	/** p as the sender sent it, with the seq and time the server gave it. */
	void add(String key, ImPacket p, String from, int seq, String name, int time) {
		ImPacket m = p.copy();
		m.flag = 0x20 | p.flow();
		m.oid = from;
		m.seq = seq;
		m.name = name;
		m.time = time;
		List<ImPacket> list = sessions.get(key);
		if (list == null) {
			list = new ArrayList<ImPacket>();
			sessions.put(key, list);
		}
		list.add(m);
	}

	/**
	 * The batch for a request of user uid; num is the user's sync number, which the client acks
	 * (FIN) after a batch.
	 */
	List<ImPacket> answer(String uid, String[] f, int num) {
		List<ImPacket> out = new ArrayList<ImPacket>();
		String key = f[0];
		int newSeq = Integer.parseInt(f[1].trim());
		int oldSeq = Integer.parseInt(f[2].trim());
		if (!member(uid, key) || !sessions.containsKey(key)) {
			return out;
		}
		for (ImPacket m : sessions.get(key)) {
			if (m.seq > oldSeq && m.seq < newSeq) {
				out.add(m.copy());
			}
		}
		if (out.size() > PAGE) {
			out = new ArrayList<ImPacket>(out.subList(out.size() - PAGE, out.size()));
		}
		batch++;
		for (int i = 0; i < out.size(); i++) {
			ImPacket m = out.get(i);
			boolean last = i == out.size() - 1;
			m.flag = 0x20 | (m.flow() == 8 ? 16 : 20) | (last ? 3 : 1);
			m.index = batch * 10000 + (last ? out.size() : i + 1);
			m.num = num;
		}
		return out;
	}

	/** "F2F_a_b" holds its two users; "G" + id the members of that group. */
	private boolean member(String uid, String key) {
		if (key.startsWith("F2F_")) {
			String[] ids = key.split("_");
			return uid.equals(ids[1]) || uid.equals(ids[2]);
		}
		Data.Group g = key.startsWith("G") ? data.groups.get(key.substring(1)) : null;
		return g != null && g.members.contains(uid);
	}
}
