/*
 * A thin wrapper over an ArrayList that shares LiJSONObject's parser, number checks and value
 * formatting; parsing reuses the object parser and then copies its list.
 */
package renbedor.LiJson;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered sequence of values, read from and written to JSON text. Values are
 * kept as they are put (an LiDbObject put in is handed back by get).
 */
public class LiJSONArray {

	private final ArrayList<Object> list = new ArrayList<Object>();

	public LiJSONArray() {
	}

	/**
	 * Deep copy used by LiJSONObject's copy constructor: nested objects and arrays are copied,
	 * other values are shared.
	 */
	LiJSONArray(LiJSONArray other) {
		for (Object o : other.list) {
			list.add(LiJSONObject.copyValue(o));
		}
	}

	public LiJSONArray(String source) throws LiJSONException {
		LiJSONObject.Parser p = new LiJSONObject.Parser(source);
		Object value = p.nextValue();
		// Trailing text is rejected, so "[1] x" fails.
		p.end();
		if (!(value instanceof LiJSONArray)) {
			throw new LiJSONException("A JSONArray text must start with '['");
		}
		list.addAll(((LiJSONArray) value).list);
	}

	public LiJSONArray put(Object value) {
		list.add(value);
		return this;
	}

	public LiJSONArray put(double value) throws LiJSONException {
		Double d = Double.valueOf(value);
		// NaN and infinities are refused before they are added.
		LiJSONObject.testValidity(d);
		return put((Object) d);
	}

	public int length() {
		return list.size();
	}

	public Object get(int index) throws LiJSONException {
		// An index out of range and a stored null both raise the same not-found error.
		Object o = index < 0 || index >= list.size() ? null : list.get(index);
		if (o == null) {
			throw new LiJSONException("JSONArray[" + index + "] not found.");
		}
		return o;
	}

	public LiJSONObject getJSONObject(int index) throws LiJSONException {
		Object o = get(index);
		if (o instanceof LiJSONObject) {
			return (LiJSONObject) o;
		}
		throw new LiJSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public String getString(int index) throws LiJSONException {
		return get(index).toString();
	}

	public double getDouble(int index) throws LiJSONException {
		return LiJSONObject.toNumber(index, get(index)).doubleValue();
	}

	/** The values as a list. */
	public List<Object> getList() {
		// This is the backing list itself, so changes to it show in this array.
		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(LiJSONObject.valueToString(list.get(i)));
		}
		return sb.append(']').toString();
	}
}
