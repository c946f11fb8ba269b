// Stands in for the organisation's directory (users, departments, groups) behind its servers; seeded from data.txt.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The seed data, one record a line, fields separated by tabs, '#' starts a comment line:
 * <pre>
 * dept   id  name  parentId
 * user   id  loginName  password  name  deptId  role  cardNo  tel  mail  [head]
 * group  id  name  ownerId  memberId,memberId,...
 * checkin  id  longitude  latitude  text
 * knowledge  id  question  answer
 * exam  id  title  question|question|...
 * </pre>
 * A user's head is the name of a picture file beside the data file (AvatarServer).
 */
final class Data {
	static final class User {
		String id, login, password, name, dept, role, card, tel, mail;
		/** The head picture, or null. */
		File head;
	}

	static final class Dept {
		String id, name, parent;
	}

	static final class Group {
		String id, name, owner;
		/** The profile text and the member-list version (GroupRequests). */
		String description = "";
		int version = 1;
		List<String> members = new ArrayList<String>();
		/** The notice, head, kind ("G"), managers, invited users (each with who invited him) and nicknames (GroupAdmin). */
		String notice = "", head = "", type = "G";
		Set<String> managers = new HashSet<String>();
		Map<String, String> invited = new HashMap<String, String>();
		Map<String, String> nicknames = new HashMap<String, String>();
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Dept> depts = new LinkedHashMap<String, Dept>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	/** A check-in: where it was made (longitude, latitude) and its text. */
	static final class Checkin {
		String id, lng, lat, text;
	}

	final Map<String, Checkin> checkins = new LinkedHashMap<String, Checkin>();

	/** A knowledge item (知会): its question and answer (Notices). */
	static final class Knowledge {
		String id, question, answer;
	}

	/** An exam paper: its title and questions (Notices). */
	static final class Exam {
		String id, title;
		List<String> questions = new ArrayList<String>();
	}

	final Map<String, Knowledge> knowledge = new LinkedHashMap<String, Knowledge>();
	final Map<String, Exam> exams = new LinkedHashMap<String, Exam>();

	static Data load(String path) throws IOException {
		Data data = new Data();
		for (String line : Files.readAllLines(Paths.get(path), Charset.forName("UTF-8"))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = Arrays.copyOf(line.split("\t", -1), 11);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i] == null ? "" : f[i].trim();
			}
			if ("user".equals(f[0])) {
				User u = new User();
				u.id = f[1];
				u.login = f[2];
				u.password = f[3];
				u.name = f[4];
				u.dept = f[5];
				u.role = f[6];
				u.card = f[7];
				u.tel = f[8];
				u.mail = f[9];
				u.head = f[10].isEmpty() ? null : Paths.get(path).resolveSibling(f[10]).toFile();
				data.users.put(u.id, u);
			} else if ("dept".equals(f[0])) {
				Dept d = new Dept();
				d.id = f[1];
				d.name = f[2];
				d.parent = f[3];
				data.depts.put(d.id, d);
			} else if ("group".equals(f[0])) {
				Group g = new Group();
				g.id = f[1];
				g.name = f[2];
				g.owner = f[3];
				g.members.addAll(Arrays.asList(f[4].split(",")));
				data.groups.put(g.id, g);
			} else if ("checkin".equals(f[0])) {
				Checkin c = new Checkin();
				c.id = f[1];
				c.lng = f[2];
				c.lat = f[3];
				c.text = f[4];
				data.checkins.put(c.id, c);
			} else if ("knowledge".equals(f[0])) {
				Knowledge k = new Knowledge();
				k.id = f[1];
				k.question = f[2];
				k.answer = f[3];
				data.knowledge.put(k.id, k);
			} else if ("exam".equals(f[0])) {
				Exam e = new Exam();
				e.id = f[1];
				e.title = f[2];
				e.questions.addAll(Arrays.asList(f[3].split("\\|")));
				data.exams.put(e.id, e);
			} else {
				throw new IOException(path + ": unknown record: " + line);
			}
		}
		return data;
	}

	/** A group of one, its owner, with the next free id. */
	Group newGroup(User owner, String name) {
		int max = 20000;
		for (String id : groups.keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// not a number: not ours
			}
		}
		Group g = new Group();
		g.id = String.valueOf(max + 1);
		g.name = name;
		g.owner = owner.id;
		g.members.add(owner.id);
		groups.put(g.id, g);
		return g;
	}

	User byLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equals(login)) {
				return u;
			}
		}
		return null;
	}
}
