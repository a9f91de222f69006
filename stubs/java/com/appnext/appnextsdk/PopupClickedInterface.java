/*
 * Stand-in for Appnext's PopupClickedInterface: the callback popupClicked().
 */
package com.appnext.appnextsdk;

public interface PopupClickedInterface {

	void popupClicked();
}
