/*
 * Stand-in for the Facebook Android SDK 3.x Settings: only addLoggingBehavior. The stand-in sends
 * no requests, so there is nothing to log.
 */
package com.facebook;

public class Settings {

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
