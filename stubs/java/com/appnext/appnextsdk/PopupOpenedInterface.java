/*
 * Stand-in for Appnext's PopupOpenedInterface: the callback popupOpened().
 */
package com.appnext.appnextsdk;

public interface PopupOpenedInterface {

	void popupOpened();
}
