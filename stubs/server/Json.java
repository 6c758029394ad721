// Part of the stand-in servers (JDK only): writes maps, lists, strings, numbers and booleans as
// JSON, and reads the flat JSON objects of the position socket's packets.
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String text;
	private int at;

	private Json(String text) {
		this.text = text;
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null || value instanceof Boolean || value instanceof Number) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object item : (List<?>) value) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	/** Reads an object whose values are strings or objects; returns null for anything else. */
	static Map<String, Object> object(String text) {
		try {
			return new Json(text.trim()).readObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		expect('{');
		skipSpace();
		if (text.charAt(at) == '}') {
			at++;
			return map;
		}
		do {
			skipSpace();
			String key = readString();
			skipSpace();
			expect(':');
			skipSpace();
			map.put(key, text.charAt(at) == '{' ? readObject() : readString());
			skipSpace();
		} while (text.charAt(at++) == ',');
		if (text.charAt(at - 1) != '}')
			throw new IllegalArgumentException("bad object");
		return map;
	}

	private String readString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		char c;
		while ((c = text.charAt(at++)) != '"') {
			if (c == '\\') {
				c = text.charAt(at++);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
					at += 4;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private void expect(char c) {
		if (text.charAt(at++) != c)
			throw new IllegalArgumentException("expected " + c);
	}

	private void skipSpace() {
		while (Character.isWhitespace(text.charAt(at)))
			at++;
	}
}
