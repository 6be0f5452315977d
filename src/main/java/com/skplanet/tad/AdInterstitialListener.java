package com.skplanet.tad;

/**
 * Listener for receiving state change notifications during interstitial ad
 * lifecycle events.
 */
public interface AdInterstitialListener {
   /**
    * Called when the mraid is dismissed and the user is returning to the
    * application.
    */
   public void onAdDismissScreen();

   /**
    * Called when the mraid fails to retrieve an ad. The error code indicates why
    * the ad could not be retrieved.
    * 
    * @param errorCode - the reason the ad could not be retrieved
    */
   public void onAdFailed(AdRequest.ErrorCode errorCode);

   /**
    * Called when the mraid is clicked and the user is about to return to the
    * application.
    */
   public void onAdLeaveApplication();

   /**
    * Called when the mraid has loaded an ad.
    */
   public void onAdLoaded();

   /**
    * Called when an mraid has been displayed.
    */
   public void onAdPresentScreen();

   /**
    * Called when an ad is about to be loaded.
    */
   public void onAdWillLoad();
}
