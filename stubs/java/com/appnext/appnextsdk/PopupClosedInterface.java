/*
 * Stand-in for Appnext's PopupClosedInterface: the callback popupClosed().
 */
package com.appnext.appnextsdk;

public interface PopupClosedInterface {

	void popupClosed();
}
