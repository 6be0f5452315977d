package com.skplanet.tad;

/**
 * Listener for receiving state change notifications during banner ad lifecycle
 * events.
 */
public interface AdListener {
  /**
   * Called when the ad is clicked before switching to an overlaying activity.
   */
  public void onAdClicked();

  /**
   * Called when the mraid (full-screen) is dismissed and control is returning to your application.
   */
  public void onAdDismissScreen();

  /**
   * Called when the expanded ad is closed and control is returning your application.
   */
  public void onAdExpandClosed();

  /**
   * Called when the ad is expanded.
   */
  public void onAdExpanded();

  /**
   * Called when the mraid fails to retrieve an ad. The error code indicates why the ad could not be
   * retrieved.
   * 
   * @param errorCode - the reason the ad could not be retrieved
   */
  public void onAdFailed(AdRequest.ErrorCode errorCode);

  /**
   * Called when the ad is clicked and control is about to return to your application.
   */
  public void onAdLeaveApplication();

  /**
   * Called when an ad has been loaded.
   */
  public void onAdLoaded();

  /**
   * Called when an ad has been displayed to the user.
   */
  public void onAdPresentScreen();

  /**
   * Called when the resized ad is closed and control is returning to your application.
   */
  public void onAdResizeClosed();

  /**
   * Called when the ad is resized.
   */
  public void onAdResized();

  /**
   * Called when an ad is about to be loaded.
   */
  public void onAdWillLoad();
}
