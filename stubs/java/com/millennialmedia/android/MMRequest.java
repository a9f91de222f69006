/*
 * Stand-in for Millennial Media's MMRequest: the ad request's targeting data; the SDK sets none.
 */
package com.millennialmedia.android;

public class MMRequest {
}
