/*
 * Stand-in for Millennial Media's MMException: the error handed to RequestListener.requestFailed.
 */
package com.millennialmedia.android;

public class MMException extends Exception {
}
