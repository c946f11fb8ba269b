// Stands in for the organisation's content search: the IM request 118 (SearchActivity) over the knowledge items and exam papers of the content server.
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Body "keyword\tlastId" ("0": from the first hit). A knowledge item is hit by its question or
 * answer, an exam paper by its title or questions. Answers "S" and, for the hits after lastId, one
 * field "type|id|alreadyFlag|text" each (alreadyFlag 1: the user has read it; text: the question or
 * the title), as many as fit in one frame the client reads; "F\t请输入关键字" for no keyword.
 */
final class Search {
	static final byte CODE = 118;
	/** The body bytes (GBK) that leave a reply frame within ImPacket.CLIENT_FRAME_LIMIT. */
	private static final int BODY_LIMIT = 1000;

	private final Data data;
	private final Notices notices;

	Search(Data data, Notices notices) {
		this.data = data;
		this.notices = notices;
	}

	String answer(Data.User user, String[] f) {
		String key = f[0].trim();
		if (key.isEmpty()) {
			return "F\t请输入关键字";
		}
		List<String[]> hits = new ArrayList<String[]>();
		for (Data.Knowledge k : data.knowledge.values()) {
			if (k.question.contains(key) || k.answer.contains(key)) {
				hits.add(new String[] { "KNOWLEDGE", k.id, k.question });
			}
		}
		for (Data.Exam e : data.exams.values()) {
			if (e.title.contains(key) || String.join("\n", e.questions).contains(key)) {
				hits.add(new String[] { "EXAM", e.id, e.title });
			}
		}
		String last = f.length > 1 ? f[1].trim() : "0";
		int from = 0;
		for (int i = 0; i < hits.size(); i++) {
			if (hits.get(i)[1].equals(last)) {
				from = i + 1;
			}
		}
		StringBuilder body = new StringBuilder("S");
		synchronized (notices) {
			for (String[] hit : hits.subList(from, hits.size())) {
				String field = "\t" + hit[0] + "|" + hit[1] + "|"
						+ (notices.reads.contains(user.id + "\t" + hit[0] + "\t" + hit[1]) ? "1" : "0") + "|" + hit[2];
				if ((body + field).getBytes(ImPacket.GBK).length > BODY_LIMIT) {
					break;
				}
				body.append(field);
			}
		}
		return body.toString();
	}
}
