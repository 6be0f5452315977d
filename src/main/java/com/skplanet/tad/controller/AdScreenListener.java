/*
 * Callbacks for an ad screen being shown or dismissed, or for leaving the app.
 */
package com.skplanet.tad.controller;

public interface AdScreenListener {

    public void onPresentScreen();
    public void onDismissScreen();
    public void onLeaveApplication();
}
