/*
 * Builds, reads and writes JSON objects whose values are kept in a LinkedHashMap. The nested
 * Parser turns text into objects and is also used by LiJSONArray. valueToString, numberToString
 * and quote turn values back into text, and LiJSONArray shares them. Typed getters all go through
 * get, which throws on a missing key, and they convert numbers through toNumber. JSON null is held
 * as the NULL sentinel, which only the parser stores, since put removes a key when given null.
 */
package renbedor.LiJson;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import renbedor.LiCore.LiField;

/**
 * An ordered collection of name/value pairs, read from and written to JSON text.
 * Keys keep the order in which they were put, so toString() of the same values
 * put in the same order is always the same text (rows are signed with it).
 * Values keep their boxed type: Boolean, Integer, Long, Float, Double, String,
 * LiJSONObject, LiJSONArray. Keys are Strings or LiField enums (by their toString()).
 */
public class LiJSONObject {

	/** The type of a value, as getType returns it. */
	public enum ObjectType {
		BOOLEAN, DOUBLE, FLOAT, INT, STRING, LONG, JSON_ARRAY, JSON_OBJECT
	}

	/** The value of a JSON null. */
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public LiJSONObject() {
	}

	/** An independent copy: nested objects and arrays are copied too. */
	public LiJSONObject(LiJSONObject other) {
		// Top-level keys keep their order, and values go through copyValue, so changing the copy
		// never reaches nested objects of the original.
		for (Map.Entry<String, Object> e : other.map.entrySet()) {
			map.put(e.getKey(), copyValue(e.getValue()));
		}
	}

	public LiJSONObject(String source) throws LiJSONException {
		Parser p = new Parser(source);
		Object value = p.nextValue();
		// Text after the closing brace is rejected.
		p.end();
		if (!(value instanceof LiJSONObject)) {
			throw new LiJSONException("A JSONObject text must begin with '{'");
		}
		// The parsed map is copied in order; its values are shared with the temporary parsed
		// object, which is then dropped.
		map.putAll(((LiJSONObject) value).map);
	}

	static Object copyValue(Object v) {
		if (v instanceof LiJSONObject) {
			return new LiJSONObject((LiJSONObject) v);
		}
		if (v instanceof LiJSONArray) {
			return new LiJSONArray((LiJSONArray) v);
		}
		// Strings, boxed numbers, booleans and NULL cannot change, so sharing them is enough.
		return v;
	}

	// region put

	/** Puts a value; a null value removes the key. */
	public LiJSONObject put(String key, Object value) throws LiJSONException {
		if (key == null) {
			throw new LiJSONException("Null key.");
		}
		// So put("k", null) on an object that has "k" deletes it, and has("k") turns false.
		if (value == null) {
			map.remove(key);
		} else {
			// Double or Float NaN and infinities throw before the map changes.
			testValidity(value);
			map.put(key, value);
		}
		return this;
	}

	public LiJSONObject put(LiField key, Object value) throws LiJSONException {
		return put(key.toString(), value);
	}

	/** Puts every key of other into this object. */
	public void putAll(LiJSONObject other) {
		if (other != null) {
			// This is shallow: nested objects and arrays are shared with other, and its keys
			// replace equal keys here.
			map.putAll(other.map);
		}
	}

	// endregion

	// region get

	public Object get(String key) throws LiJSONException {
		// A missing key and a null key both raise not-found.
		Object value = key == null ? null : map.get(key);
		if (value == null) {
			throw new LiJSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return value;
	}

	public Object get(LiField key) throws LiJSONException {
		return get(key.toString());
	}

	/** The value as text (objects and arrays as their JSON text). */
	public String getObject(String key) throws LiJSONException {
		return get(key).toString();
	}

	public String getString(String key) throws LiJSONException {
		return get(key).toString();
	}

	public String getString(LiField key) throws LiJSONException {
		return getString(key.toString());
	}

	public boolean getBoolean(String key) throws LiJSONException {
		Object o = get(key);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		// A string counts only as the word true or false, in any case; "yes" fails.
		if (o instanceof String && ((String) o).equalsIgnoreCase("true")) {
			return true;
		}
		if (o instanceof String && ((String) o).equalsIgnoreCase("false")) {
			return false;
		}
		if (o instanceof Number) {
			// Numbers are truncated to int first, so 0.5 reads as false and 2 reads as true.
			return ((Number) o).intValue() != 0;
		}
		throw new LiJSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
	}

	public boolean getBoolean(LiField key) throws LiJSONException {
		return getBoolean(key.toString());
	}

	public double getDouble(String key) throws LiJSONException {
		return toNumber(key, get(key)).doubleValue();
	}

	public float getFloat(String key) throws LiJSONException {
		return toNumber(key, get(key)).floatValue();
	}

	public float getFloat(LiField key) throws LiJSONException {
		return getFloat(key.toString());
	}

	public int getInt(String key) throws LiJSONException {
		return toNumber(key, get(key)).intValue();
	}

	public int getInt(LiField key) throws LiJSONException {
		return getInt(key.toString());
	}

	public long getLong(String key) throws LiJSONException {
		return toNumber(key, get(key)).longValue();
	}

	public long getLong(LiField key) throws LiJSONException {
		return getLong(key.toString());
	}

	public LiJSONObject getJSONObject(String key) throws LiJSONException {
		Object o = get(key);
		if (o instanceof LiJSONObject) {
			return (LiJSONObject) o;
		}
		throw new LiJSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public LiJSONArray getJSONArray(String key) throws LiJSONException {
		Object o = get(key);
		if (o instanceof LiJSONArray) {
			return (LiJSONArray) o;
		}
		throw new LiJSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	public LiJSONArray getJsonArray(String key) throws LiJSONException {
		return getJSONArray(key);
	}

	/** The type of the value under key, or null when it is missing or of no known type. */
	public ObjectType getType(String key) {
		// Values of no listed type, such as the NULL sentinel, give null just as a missing key
		// does.
		return typeOf(map.get(key));
	}

	static ObjectType typeOf(Object o) {
		if (o instanceof Boolean) return ObjectType.BOOLEAN;
		if (o instanceof Double) return ObjectType.DOUBLE;
		if (o instanceof Float) return ObjectType.FLOAT;
		// Short and Byte report INT.
		if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ObjectType.INT;
		if (o instanceof Long) return ObjectType.LONG;
		if (o instanceof String) return ObjectType.STRING;
		if (o instanceof LiJSONArray) return ObjectType.JSON_ARRAY;
		if (o instanceof LiJSONObject) return ObjectType.JSON_OBJECT;
		return null;
	}

	static Number toNumber(Object key, Object o) throws LiJSONException {
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof String) {
			try {
				// Numeric strings are parsed as Double: "12" becomes 12.0, and getInt on "3.9"
				// gives 3 by truncation.
				return Double.valueOf((String) o);
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		// The key is used only in the message, and it may be an array index.
		throw new LiJSONException("JSON value [" + key + "] is not a number.");
	}

	// endregion

	// region keys

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public boolean has(LiField key) {
		return has(key.toString());
	}

	/** True when the key is missing or its value is a JSON null. */
	public boolean isNull(String key) {
		Object o = map.get(key);
		// Unlike has, this is true for a key the parser stored as JSON null.
		return o == null || o == NULL;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public Object remove(LiField key) {
		return remove(key.toString());
	}

	public Iterator<String> keys() {
		return map.keySet().iterator();
	}

	public int length() {
		return map.size();
	}

	/** The keys as an array (empty when the object is). */
	public LiJSONArray names() {
		LiJSONArray names = new LiJSONArray();
		for (String key : map.keySet()) {
			// Keys are added in insertion order.
			names.put(key);
		}
		return names;
	}

	/** The keys of an object (empty when it has none). */
	public static String[] getNames(LiJSONObject jo) {
		return jo.map.keySet().toArray(new String[0]);
	}

	// endregion

	// region text

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Length 1 means only the opening brace has been written, so no comma goes before the
			// first pair.
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
		}
		return sb.append('}').toString();
	}

	static String valueToString(Object value) {
		if (value == null || value == NULL) {
			return "null";
		}
		if (value instanceof Number) {
			return numberToString((Number) value);
		}
		if (value instanceof Boolean || value instanceof LiJSONObject || value instanceof LiJSONArray) {
			return value.toString();
		}
		// Anything else, such as an LiField enum, is written as the quoted text of its toString.
		return quote(value.toString());
	}

	static String numberToString(Number n) {
		String s = n.toString();
		// Only plain decimals are trimmed: Double 3.0 prints "3.0", then the trailing zero and the
		// dot are cut, giving "3"; exponent forms such as 1.0E10 are left alone, because trimming
		// their zeros would change the value.
		if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
			while (s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(".")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}

	static void testValidity(Object o) throws LiJSONException {
		if ((o instanceof Double && (((Double) o).isInfinite() || ((Double) o).isNaN()))
				|| (o instanceof Float && (((Float) o).isInfinite() || ((Float) o).isNaN()))) {
			throw new LiJSONException("JSON does not allow non-finite numbers.");
		}
	}

	/** A string in double quotes, with backslash escapes ("</" is written "<\/"). */
	public static String quote(String string) {
		// Null and empty both give an empty quoted string.
		if (string == null || string.length() == 0) {
			return "\"\"";
		}
		char b;
		char c = 0;
		int len = string.length();
		StringBuilder sb = new StringBuilder(len + 4);
		sb.append('"');
		for (int i = 0; i < len; i += 1) {
			// b keeps the previous character, which is needed to spot "</".
			b = c;
			c = string.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				sb.append('\\').append(c);
				break;
			case '/':
				if (b == '<') {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				// Characters below space, 0x80 to 0x9f and 0x2000 to 0x20ff are written as
				// six-character unicode escapes; for 0x1f, "000" plus "1f" keeps its last four
				// digits, "001f".
				if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
					String t = "000" + Integer.toHexString(c);
					sb.append("\\u").append(t.substring(t.length() - 4));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	// endregion

	/** Reads JSON text. */
	static final class Parser {
		private final String s;
		/**
		 * Index of the next unread character; next() advances it, and code that has read one
		 * character too far steps it back.
		 */
		private int pos;

		Parser(String source) throws LiJSONException {
			if (source == null) {
				throw new LiJSONException("Null JSON text.");
			}
			this.s = source;
		}

		private char next() {
			// Returns 0 at the end without advancing, so callers treat 0 as the end of the text.
			return pos < s.length() ? s.charAt(pos++) : 0;
		}

		private char nextClean() {
			char c;
			do {
				c = next();
			} while (c != 0 && c <= ' ');
			return c;
		}

		void end() throws LiJSONException {
			if (nextClean() != 0) {
				throw error("Text after the end of the JSON value");
			}
		}

		LiJSONException error(String message) {
			// The message carries the position and the full source text.
			return new LiJSONException(message + " at " + pos + " [" + s + "]");
		}

		Object nextValue() throws LiJSONException {
			char c = nextClean();
			switch (c) {
			case '"':
			// Single-quoted strings are accepted as well and are ended by the same quote.
			case '\'':
				return nextString(c);
			case '{':
				return nextObject();
			case '[':
				return nextArray();
			case 0:
				throw error("Missing value");
			default:
				int start = pos - 1;
				// Unquoted words run until a delimiter, a control character or the end; for "12,"
				// the scan stops on ',' with the word "12".
				while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
					c = next();
				}
				// The delimiter is pushed back for the caller to read, but at the end of the text
				// next() did not advance, so there is nothing to undo.
				if (c != 0) {
					pos--;
				}
				String word = s.substring(start, pos).trim();
				if (word.length() == 0) {
					throw error("Missing value");
				}
				return wordToValue(word);
			}
		}

		private Object wordToValue(String word) throws LiJSONException {
			if (word.equals("true")) return Boolean.TRUE;
			if (word.equals("false")) return Boolean.FALSE;
			if (word.equals("null")) return NULL;
			char b = word.charAt(0);
			// Words starting with a digit or '-' must be numbers; anything else, like the key in
			// {a:1}, is kept as an unquoted string.
			if ((b >= '0' && b <= '9') || b == '-') {
				try {
					if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
						long l = Long.parseLong(word);
						// Whole numbers that fit in an int come back as Integer and wider ones as
						// Long; 3000000000 becomes a Long, and values past the long range fail as
						// a bad number.
						if (l == (int) l) {
							return Integer.valueOf((int) l);
						}
						return Long.valueOf(l);
					}
					// A dot or an exponent always gives Double, so "1.0" is never an Integer.
					return Double.valueOf(word);
				} catch (NumberFormatException e) {
					throw error("Bad number " + word);
				}
			}
			return word;
		}

		private String nextString(char quote) throws LiJSONException {
			StringBuilder sb = new StringBuilder();
			for (;;) {
				char c = next();
				// A 0 with the position at the end means the text ran out, while a NUL inside the
				// text is kept; a raw line break also ends the string as an error.
				if (c == 0 && pos >= s.length() || c == '\n' || c == '\r') {
					throw error("Unterminated string");
				}
				if (c == quote) {
					return sb.toString();
				}
				if (c == '\\') {
					c = next();
					switch (c) {
					case 'b':
						sb.append('\b');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 'u':
						// Four hex digits must follow; fewer than four left, or non-hex digits,
						// make a bad escape.
						if (pos + 4 > s.length()) {
							throw error("Bad escape");
						}
						try {
							sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						} catch (NumberFormatException e) {
							throw error("Bad escape");
						}
						pos += 4;
						break;
					default:
						// Any other escaped character stands for itself, so a backslash before '/'
						// reads as '/'.
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}

		private LiJSONObject nextObject() throws LiJSONException {
			LiJSONObject jo = new LiJSONObject();
			char c = nextClean();
			if (c == '}') {
				return jo;
			}
			// The first character is pushed back so nextValue reads the whole key.
			pos--;
			for (;;) {
				Object key = nextValue();
				// The key must be a quoted or unquoted string; a number such as 1 used as a key is
				// rejected.
				if (!(key instanceof String)) {
					throw error("A JSONObject key must be a string");
				}
				if (nextClean() != ':') {
					throw error("Expected a ':' after a key");
				}
				// Values go straight into the map and bypass put: JSON null stays as NULL, and a
				// repeated key keeps its last value.
				jo.map.put((String) key, nextValue());
				c = nextClean();
				if (c == '}') {
					return jo;
				}
				// ';' is accepted as a separator too.
				if (c != ',' && c != ';') {
					throw error("Expected a ',' or '}'");
				}
			}
		}

		private LiJSONArray nextArray() throws LiJSONException {
			LiJSONArray ja = new LiJSONArray();
			char c = nextClean();
			if (c == ']') {
				return ja;
			}
			// Pushed back as in nextObject; elements go through put, so their order is kept.
			pos--;
			for (;;) {
				ja.put(nextValue());
				c = nextClean();
				if (c == ']') {
					return ja;
				}
				if (c != ',' && c != ';') {
					throw error("Expected a ',' or ']'");
				}
			}
		}
	}
}
