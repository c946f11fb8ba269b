// Stands in for a JSON library on the servers' side (the stand-in servers run as plain Java): reads and writes JSON text.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objects are read into LinkedHashMaps, arrays into Lists, whole numbers into Longs, other numbers into Doubles. */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.space();
		if (j.i != text.length()) {
			throw new IllegalArgumentException("JSON: trailing text at " + j.i);
		}
		return v;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		space();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			i++;
			space();
			if (s.charAt(i) == '}') {
				i++;
				return map;
			}
			do {
				space();
				String key = string();
				space();
				expect(':');
				map.put(key, value());
				space();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == '}');
			return map;
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			i++;
			space();
			if (s.charAt(i) == ']') {
				i++;
				return list;
			}
			do {
				list.add(value());
				space();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == ']');
			return list;
		} else if (c == '"') {
			return string();
		} else if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		} else if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		} else if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		// Any run of these characters counts as a number, so forms the JSON standard forbids, such
		// as +1 or 01, are read as well. A bad run fails in Long.valueOf or Double.valueOf.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		check(i > start);
		String number = s.substring(start, i);
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
					break;
				// Any other escaped character stands for itself, so \/ and \" work. Escapes the
				// JSON standard rejects, such as \x, are also read, unlike in standard JSON.
				default:
					break;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private void expect(char c) {
		check(s.charAt(i++) == c);
	}

	private void check(boolean ok) {
		if (!ok) {
			throw new IllegalArgumentException("JSON: unexpected text at " + (i - 1));
		}
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null || v instanceof Boolean || v instanceof Number) {
			b.append(v);
		} else if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(']');
		} else {
			b.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	/** A map of the given keys and values, in order. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			map.put((String) kv[k], kv[k + 1]);
		}
		return map;
	}
}
