package com.skplanet.tad;

/**
 * AdNative Listener For receiving state change notifications during native ad lifecycle events.
 **/
public interface AdNativeListener {
   /**
    * Called when the ad is clicked, even before the control is passed to an overlaying Activity.
    */
   public void onAdClicked();

   /**
    * Called when the mraid (full-screen) is dismissed and control is returning your application.
    */
   public void onAdDismissScreen();

   /**
    * Called when the mraid fails to retrieve an ad. The error code indicates why the ad could not
    * be retrieved.
    * 
    * @param errorCode - the reason the ad could not be retrieved
    */
   public void onAdFailed(AdRequest.ErrorCode errorCode);

   /**
    * Called when the ad is clicked and control is about to return your application.
    */
   public void onAdLeaveApplication();

   /**
    * Called when an ad has been loaded.
    * 
    * @param nativeAd the ad that you can display to the user and pass to
    *           {@link AdNative#bind(android.view.View, NativeAd)}
    */
   public void onAdLoaded(NativeAd nativeAd);

   /**
    * Called when an ad has been displayed to the user.
    */
   public void onAdPresentScreen();

   /**
    * Called when an ad is about to be loaded.
    */
   public void onAdWillLoad();
}
