/*
 * A checked exception that MarkupCache.getMarkup throws for markup older than EXPIRY_MS; it
 * carries only a message.
 */
package com.obderen.sdk;

/**
 * Thrown when cached markup is older than its cache allows.
 */
public class ExpiredCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpiredCacheException(String message) {
		super(message);
	}
}
