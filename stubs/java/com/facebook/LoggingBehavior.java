/*
 * Stand-in for the Facebook Android SDK 3.x LoggingBehavior: the one value the SDK names.
 */
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_RAW_RESPONSES
}
