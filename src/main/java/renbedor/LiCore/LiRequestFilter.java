/*
 * Holds a request as an ordered list of name/value pairs, so it can be passed anywhere an
 * ArrayList of NameValuePair is expected, such as LiJson.writeJSON; the add overrides only
 * delegate to ArrayList.
 */
package renbedor.LiCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 
 * Client request filter: a list of name / value pairs describing the request
 * specified by client
 * 
 * 
 */
public final class LiRequestFilter extends ArrayList<NameValuePair> {
	private static final long serialVersionUID = 1L;
	public Map<String, String> test = new HashMap<String, String>();

	public LiRequestFilter() {
		// The empty list passed here leaves the filter empty at construction.
		super(new ArrayList<NameValuePair>());
	}

	@Override
	public void add(int index, NameValuePair object) {
		super.add(index, object);
	}

	@Override
	public boolean add(NameValuePair object) {
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends NameValuePair> collection) {
		return super.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends NameValuePair> collection) {
		return super.addAll(index, collection);
	}

	public ArrayList<NameValuePair> get() {
		// Returns this list itself rather than a copy, so changes made through the result change
		// the filter.
		return this;
	}

}
