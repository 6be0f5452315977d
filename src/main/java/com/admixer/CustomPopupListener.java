/*
 * Declares the callbacks that CustomPopup.handleDialogEvent invokes through the popup's lifecycle,
 * from start through show and close, or when there is no popup.
 */
package com.admixer;

public interface CustomPopupListener {
	public void onStartedCustomPopup();
	public void onWillShowCustomPopup(String pageName);  // pageName can be null
	public void onShowCustomPopup(String pageName);
	
	public void onWillCloseCustomPopup(String pageName);
	public void onCloseCustomPopup(String pageName);
	
	public void onHasNoCustomPopup();
}
