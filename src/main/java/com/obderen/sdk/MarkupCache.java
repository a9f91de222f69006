/*
 * Stores one markup string with the time it was stored. All three methods synchronize on the
 * instance, so the markup and its time always change together.
 */
package com.obderen.sdk;

/**
 * Holds one piece of ad markup. Markup older than EXPIRY_MS is expired: getMarkup then throws and
 * leaves it in place.
 */
abstract class MarkupCache {

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; the check is strictly greater, so markup read
	 * exactly 1,800,000 ms after storing is still returned.
	 */
	static final long EXPIRY_MS = 30 * 60 * 1000;

	private String markup;
	private long cacheTime;

	public synchronized void setMarkup(String markup) {
		this.markup = markup;
		cacheTime = System.currentTimeMillis();
	}

	/**
	 * @return the cached markup, or null when nothing is cached
	 * @throws ExpiredCacheException when the cached markup has expired
	 */
	public synchronized String getMarkup() throws ExpiredCacheException {
		if (markup != null && System.currentTimeMillis() - cacheTime > EXPIRY_MS) {
			throw new ExpiredCacheException("Markup cached " + (System.currentTimeMillis() - cacheTime) + " ms ago has expired");
		}
		return markup;
	}

	public synchronized void clear() {
		markup = null;
	}
}
