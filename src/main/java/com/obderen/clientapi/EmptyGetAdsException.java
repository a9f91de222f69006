/*
 * A checked exception that carries only a message, for a request that found no ad.
 */
package com.obderen.clientapi;

/**
 * No ad was available for a request.
 */
public class EmptyGetAdsException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyGetAdsException(String message) {
		super(message);
	}
}
