// Stands in for the IM server's live streaming (code -102: "C" create, "V" on air and watching, "F" end, "Q" recordings; notes/media.md section 5).
package server;

import static server.ImPacket.reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lives of the groups, one at a time per group, and the recordings of those that went on air.
 * A live gets its stream URL and a discussion (kept as a group of the data, so its chat is relayed
 * as group chat: the publisher and those watching). When the publisher reports it on air ("V" with
 * "0") the group's members are told "C\tgroupId\turl"; when he ends it ("F") they are told
 * "F\tgroupId\turl" and it joins the group's recordings. Notices are flow 12 pushes.
 */
final class LiveServer {
	static final byte CODE = -102;
	/** Recordings per page of "Q": eight keep a page within the client's frame limit. */
	static final int PAGE_SIZE = 8;

	static final class Live {
		String groupId, publisher, url, discussionId;
		/** 0 until the publisher reports the stream on air. */
		int startTime;
	}

	static final class Recording {
		String url, title;
		int start, end;
	}

	private final Data data;
	private final ImServer im;
	/** The host of the streaming server the URLs name. */
	private final String streamHost;
	private final Map<String, Live> lives = new LinkedHashMap<String, Live>();
	private final Map<String, List<Recording>> recordings = new HashMap<String, List<Recording>>();
	private int serial;

	LiveServer(Data data, ImServer im, String streamHost) {
		this.data = data;
		this.im = im;
		this.streamHost = streamHost;
	}

	/** f: the body's tab-separated fields, command letter first (sendQuad leaves out null parts). */
	void handle(Data.User user, ImPacket p, String[] f) {
		if ("C".equals(f[0])) {
			create(user, p, field(f, 1));
		} else if ("V".equals(f[0])) {
			watch(user, p, field(f, 1), field(f, 2), field(f, 3));
		} else if ("F".equals(f[0])) {
			end(user, field(f, 1), field(f, 2));
		} else if ("Q".equals(f[0])) {
			list(user, p, field(f, 1), field(f, 2));
		} else {
			System.out.println("IM: no live command " + f[0] + " from " + user.id);
		}
	}

	/** "C\tgroupId": "S\tC\tgroupId\turl\tdiscussionId", or "F\tgroupId" when not a member or a live is on. */
	private void create(Data.User user, ImPacket p, String groupId) {
		Data.Group group = data.groups.get(groupId);
		if (group == null || !group.members.contains(user.id) || lives.containsKey(groupId)) {
			im.sendTo(user.id, reply(p, "F\t" + groupId));
			return;
		}
		int now = now();
		Live live = new Live();
		live.groupId = groupId;
		live.publisher = user.id;
		live.url = "rtmp://" + streamHost + "/live/" + groupId + "_" + now;
		// a packet carries at most 10 characters of target id: "DL", the time in base 36, a serial digit
		live.discussionId = "DL" + Integer.toString(now, 36).toUpperCase() + (++serial % 10);
		lives.put(groupId, live);
		Data.Group discussion = new Data.Group();
		discussion.id = live.discussionId;
		discussion.name = group.name;
		discussion.owner = user.id;
		discussion.members.add(user.id);
		data.groups.put(discussion.id, discussion);
		System.out.println("IM: " + user.id + " opened live " + live.url);
		im.sendTo(user.id, reply(p, "S\tC\t" + groupId + "\t" + live.url + "\t" + live.discussionId));
	}

	/**
	 * "V\tgroupId\tstate\turl": from the publisher "0" puts the live on air; from another member
	 * "0" joins its discussion and "1" leaves it. Always answered "S\tV\tgroupId\tstate\turl".
	 */
	private void watch(Data.User user, ImPacket p, String groupId, String state, String url) {
		Live live = lives.get(groupId);
		if (live != null && live.url.equals(url)) {
			List<String> talking = data.groups.get(live.discussionId).members;
			if (user.id.equals(live.publisher)) {
				if ("0".equals(state) && live.startTime == 0) {
					live.startTime = now();
					tell(live, "C\t" + groupId + "\t" + live.url);
				}
			} else if ("0".equals(state) && !talking.contains(user.id)) {
				talking.add(user.id);
			} else if ("1".equals(state)) {
				talking.remove(user.id);
			}
		}
		im.sendTo(user.id, reply(p, "S\tV\t" + groupId + "\t" + state + "\t" + url));
	}

	/** "F\tgroupId\turl", the publisher's only: ends the live; one that went on air is told and kept. */
	private void end(Data.User user, String groupId, String url) {
		Live live = lives.get(groupId);
		if (live == null || !live.publisher.equals(user.id) || !live.url.equals(url)) {
			return;
		}
		lives.remove(groupId);
		data.groups.remove(live.discussionId);
		if (live.startTime == 0) {
			return;
		}
		Recording recording = new Recording();
		recording.url = "http://" + streamHost + ":8080/vod/" + groupId + "_" + live.startTime;
		recording.title = user.name + "的直播";
		recording.start = live.startTime;
		recording.end = now();
		List<Recording> list = recordings.get(groupId);
		if (list == null) {
			list = new ArrayList<Recording>();
			recordings.put(groupId, list);
		}
		list.add(0, recording);
		System.out.println("IM: " + user.id + " ended live " + live.url);
		tell(live, "F\t" + groupId + "\t" + live.url);
	}

	/**
	 * "Q\tgroupId\tpage" (from 1), newest first: "S\tgroupId\tpage\turl|title|start|end\t...\ttotal",
	 * or "S\tgroupId" past the last one; "F\tgroupId" to one not in the group.
	 */
	private void list(Data.User user, ImPacket p, String groupId, String page) {
		Data.Group group = data.groups.get(groupId);
		if (group == null || !group.members.contains(user.id)) {
			im.sendTo(user.id, reply(p, "F\t" + groupId));
			return;
		}
		List<Recording> list = recordings.containsKey(groupId) ? recordings.get(groupId) : new ArrayList<Recording>();
		int from = (Integer.parseInt(page) - 1) * PAGE_SIZE;
		if (from < 0 || from >= list.size()) {
			im.sendTo(user.id, reply(p, "S\t" + groupId));
			return;
		}
		StringBuilder b = new StringBuilder("S\t" + groupId + "\t" + page);
		for (Recording r : list.subList(from, Math.min(from + PAGE_SIZE, list.size()))) {
			b.append('\t').append(r.url).append('|').append(r.title).append('|').append(r.start).append('|').append(r.end);
		}
		b.append('\t').append(list.size());
		im.sendTo(user.id, reply(p, b.toString()));
	}

	/** A notice (flow 12) to each member of the live's group, kept for those offline. */
	private void tell(Live live, String body) {
		for (String id : data.groups.get(live.groupId).members) {
			im.push(id, new ImPacket(12, CODE, live.publisher, id, body + "\t"));
		}
	}


	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}
}
