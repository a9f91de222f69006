/*
 * Stand-in for Millennial Media's MMAd: the ad handed to RequestListener callbacks.
 */
package com.millennialmedia.android;

public interface MMAd {
}
