/*
 * Checked exception used for every parse, lookup and type failure in the LiJSON classes; it
 * carries only a message.
 */
package renbedor.LiJson;

/**
 * The LiJSONException is thrown by the LiJSON classes when things are amiss
 * (a syntax error in a JSON text, a missing key, a value of the wrong type).
 */
public class LiJSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public LiJSONException(String message) {
		super(message);
	}
}
