/*
 * Loads and shows one full-screen ad at a time for a single Activity. loadAd hands the destroyed
 * flag, the slot check and clientId to SdkContext, announces the load, and starts a
 * DisplayAdDownloader whose results come back through downloaderListener. That listener stores
 * MraidContent or VideoContent in adContent and sets ready. showAd uses up that ready state once,
 * then either starts AdActivity to play the video or opens an InterstitialDialog for MRAID. Screen
 * events return through the AdScreenListener methods to the app listener. destroyAd cancels the
 * dialog and the download, after which load results are ignored and showAd throws.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.content.AdContent;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.content.VideoContent;
import com.skplanet.tad.controller.AdInfo;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.controller.PostEventSender;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.view.InterstitialDialog;

/**
 * Interstitial ad class.
 * Call {@link #loadAd()} and, once {@link AdInterstitialListener#onAdLoaded()} is called, {@link #showAd()}.
 * Call {@link #destroyAd()} to release all associated resources.
 */
public class AdInterstitial implements AdScreenListener {
   private final Activity activity;

   // listener for interstitial events
   private AdInterstitialListener listener = null;
   /**
    * Null until setClientId; the same value goes to verifyLoadAd, the downloader and every AdInfo
    * built in showAd.
    */
   private String clientId = null;
   private int slotNo = AdSlot.INTERSTITIAL;
   private boolean testMode = false;
   // 일정 시간 노출 후 닫힘
   private boolean autoCloseWhenNoInteraction = false;
   // ad 클릭 후 닫힘
   private boolean autoCloseAfterLeaveApplication = false;
   /**
    * Set only by destroyAd and never cleared, so an instance cannot be reused after destruction.
    */
   private boolean destroyed = false;
   /**
    * True from a successful type 2 or 3 load until showAd or destroyAd clears it; a second showAd
    * without a new load throws "Nothing is ready to show."
    */
   private boolean ready = false;
   /**
    * Only the MRAID path sets this, so the "already shown" guard never blocks a repeated video
    * show.
    */
   private boolean shown = false;

   /**
    * Replaced on every loadAd; the previous task is cancelled first, so at most one download
    * belongs to this instance.
    */
   private DisplayAdDownloader fetchTask;
   private InterstitialDialog dialog;
   /**
    * Kept after showAd and overwritten only by the next successful type 2 or 3 load.
    */
   private AdContent adContent;

   /**
    * Each callback checks destroyed first, so a result that arrives after destroyAd is logged
    * instead of being reported or stored.
    */
   private final com.skplanet.tad.controller.AdListener downloaderListener = new com.skplanet.tad.controller.AdListener() {
      @Override
      public void onError(AdRequest.ErrorCode errorCode) {
         if (destroyed) {
            AdLog.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
         } else {
            AdListenerNotifier.notifyAdFailed(listener, errorCode);
         }
      }

      @Override
      public void onNoAd() {
         if (destroyed) {
            AdLog.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
         } else {
            // An empty result is reported to the app as NO_FILL rather than as an error.
            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
         }
      }

      @Override
      public void onAdLoaded(int adType, AdResponse response) {
         if (destroyed) {
            AdLog.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
            return;
         }
         // The server type picks the content class: 2 is MRAID and 3 is video. Any other value
         // reports INTERNAL_ERROR and leaves ready and adContent as they were.
         switch (adType) {
         case 2: // MRAID interstitial
            adContent = new MraidContent(response.x_rid,
                  response.x_bypass,
                  response.x_products,
                  -1,
                  -1,
                  response.c_url);

            // preferredBrowsers is only overwritten by a non-empty list; a null or empty list leaves what
            // the MraidContent constructor set.
            if (response.k_preferred_browsers != null && response.k_preferred_browsers.length > 0) adContent.preferredBrowsers = response.k_preferred_browsers;
            ready = true;
            // Null is passed as the ad because AdInterstitialListener.onAdLoaded takes no
            // argument.
            AdListenerNotifier.notifyAdLoaded(listener, null);
            break;
         case 3: // video interstitial
            // Unlike the MRAID case, video content never takes the server's preferred browsers, so
            // it keeps whatever the constructor set.
            adContent = new VideoContent(response.x_rid,
                  response.x_bypass,
                  response.x_products,
                  response.c_url);
            ready = true;
            AdListenerNotifier.notifyAdLoaded(listener, null);
            break;
         default:
            AdLog.warn("[Adinterstitial]Not Defined c_type");
            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
            break;
         }
      }
   };

   /**
    * Instantiates a new interstitial ad with the specified activity.
    * 
    * @param activity the activity
    */
   public AdInterstitial(Activity activity) {
      AdLog.info("AdInterstitial.AdInterstitial() is called.");
      this.activity = activity;
   }

   /*
    * Starts the full-screen video player for the given URL.
    *
    * Returns true if the player activity was started.
    */
   private boolean playVideo(Context context, String playerUrl) {
      // Stays false for an empty URL, for properties that are not full screen, or when no activity
      // can handle the intent; showAd then sends no event.
      boolean result = false;
      if (!TextUtils.isEmpty(playerUrl)) {
         MraidController.PlayerProperties playerProperties = new MraidController.PlayerProperties();

         playerProperties.setProperties(true, true, true,
               false,
               "fullscreen",
               "normal");
         Bundle extras = new Bundle();
         extras.putInt(AdActivity.LANDING_TYPE, AdActivity.PLAY_VIDEO);
         extras.putString("player_url", playerUrl);
         extras.putParcelable("player_properties", playerProperties);

         if (playerProperties.isFullScreen()) {
            try {
               Intent intent = new Intent(activity, AdActivity.class);
               intent.putExtras(extras);
               // Both callbacks are posted through a main-looper Handler, so onPresentScreen and
               // onDismissScreen run on the UI thread even if AdActivity sends them from
               // elsewhere. They are registered before startActivity so they are in place when the
               // activity starts.
               Handler main = new Handler(Looper.getMainLooper());
               AdActivity.setOnPresentScreen(Message.obtain(main, this::onPresentScreen));
               AdActivity.setOnDismissScreen(Message.obtain(main, this::onDismissScreen));
               activity.startActivity(intent);
               // True only means startActivity returned without throwing, not that playback began.
               result = true;
            } catch (ActivityNotFoundException e) {
               AdLog.error("AdInterstitial.playVideo()", e);
            }
         }
      }
      return result;
   }

   /**
    * Reached from AdActivity (video) or from InterstitialDialog (MRAID) and forwarded to the app
    * listener through the notifier.
    */
   @Override
   public void onPresentScreen() {
      AdListenerNotifier.notifyPresentScreen(listener);
   }

   @Override
   public void onDismissScreen() {
      AdListenerNotifier.notifyDismissScreen(listener);
   }

   @Override
   public void onLeaveApplication() {
      AdListenerNotifier.notifyLeaveApplication(listener);
   }

   /**
    * Logs each call, so polling this method in a loop fills the log.
    */
   public boolean isReady() {
      AdLog.info("AdInterstitial.isReady() is called.");
      return ready;
   }

   /**
    * Set true if the interstitial ad closes automatically when the user
    * touches the ad. Defaults to false.
    * 
    * @param autoCloseAfterLeaveApplication true or false
    */
   public final AdInterstitial setAutoCloseAfterLeaveApplication(boolean autoCloseAfterLeaveApplication) {
      AdLog.info("AdInterstitial.setAutoCloseAfterLeaveApplication() is called.");
      // Read only when showAd builds the dialog, so a change made while a dialog is open does not
      // affect that dialog.
      this.autoCloseAfterLeaveApplication = autoCloseAfterLeaveApplication;
      return this;
   }

   public final AdInterstitial setAutoCloseWhenNoInteraction(boolean autoCloseWhenNoInteraction) {
      AdLog.info("AdInterstitial.setAutoCloseWhenNoInteraction() is called.");
      this.autoCloseWhenNoInteraction = autoCloseWhenNoInteraction;
      return this;
   }

   /**
    * Sets the client id.
    * 
    * @param clientId the client id
    */
   public final AdInterstitial setClientId(String clientId) {
      AdLog.info("AdInterstitial.setClientId() is called.");
      this.clientId = clientId;
      return this;
   }

   /**
    * Sets the interstitial ad listener.
    * 
    * @param listener the interstitial ad listener
    */
   public final AdInterstitial setListener(AdInterstitialListener listener) {
      AdLog.info("AdInterstitial.setListener() is called.");
      this.listener = listener;
      return this;
   }

   public final AdInterstitial setLogLevel(int logLevel) {
      AdLog.info("AdInterstitial.setLogLevel() is called.");
      // The level is set on AdLog itself, so it applies to logging across the SDK, not just to
      // this instance.
      AdLog.setLogLevel(logLevel);
      return this;
   }

   /**
    * Sets the slot number.
    *
    * @param slotNo the slot no
    */
   public final AdInterstitial setSlotNo(int slotNo) {
      AdLog.info("AdInterstitial.setSlotNo() is called.");
      // loadAd passes verifyLoadAd whether this differs from AdSlot.INTERSTITIAL, so a
      // non-interstitial slot is flagged there.
      this.slotNo = slotNo;
      return this;
   }

   /**
    * Sets the test mode.
    * 
    * @param testMode the test mode
    */
   public final AdInterstitial setTestMode(boolean testMode) {
      AdLog.info("AdInterstitial.setTestMode() is called.");
      this.testMode = testMode;
      return this;
   }

   /**
    * Loads a new interstitial ad.
    * 
    * @throws Exception
    */
   public final void loadAd() throws Exception {
      AdLog.info("AdInterstitial.loadAd() is called.");
      // A null request means the ad is loaded without any targeting data.
      loadAd(null);
   }

   /**
    * Loads a new interstitial ad with the specified ad request to target ads.
    * 
    * @param adRequest the ad request
    * @throws Exception
    */
   public final void loadAd(AdRequest adRequest) throws Exception {
      AdLog.info("AdInterstitial.loadAd(adRequest) is called.");
      // Runs before the will-load notice and before the old task is cancelled, so an exception
      // here leaves any earlier download running.
      SdkContext.getInstance(activity).verifyLoadAd(AdView.class.getCanonicalName(), destroyed, slotNo != AdSlot.INTERSTITIAL, clientId);
      AdListenerNotifier.notifyWillLoad(listener);
      // Only the newest request's task is kept in fetchTask.
      if (fetchTask != null) fetchTask.cancel(true);
      fetchTask = new DisplayAdDownloader(activity, downloaderListener, clientId, slotNo, adRequest, testMode);
      fetchTask.execute();
   }

   /**
    * Shows the interstitial ad.
    * 
    * @throws Exception
    */
   public final void showAd() throws Exception {
      AdLog.info("AdInterstitial.show() is called.");
      if (destroyed) {
         AdLog.warn("AdInterstitial.showAd(), The instance is already destroyed.");
         throw new Exception("The instance is already destroyed.");
      }
      if (shown) {
         AdLog.warn("AdInterstitial.showAd(), Ad is already shown.");
         throw new Exception("Ad is already shown.");
      }
      if (!isReady()) {
         AdLog.warn("AdInterstitial.showAd(), Nothing is ready to show.");
         throw new Exception("Nothing is ready to show.");
      } else {
         // Cleared before adContent is checked, so even a failed show uses up the load and needs a
         // new loadAd.
         ready = false;
      }

      // Guards against a ready flag without usable content.
      if (adContent == null || adContent.getType() == null) {
         AdLog.warn("AdInterstitial.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
         AdLog.warn("AdInterstitial.showAd(), Nothing is ready to show.");
         throw new Exception("Nothing is ready to show.");
      }

      if (adContent.getType() == AdContent.AdFormat.VIDEO) {
         // The event post runs on its own thread and only after the player activity actually
         // started.
         if (playVideo(activity, ((VideoContent) adContent).videoUrl)) {
            AdInfo adInfo = AdInfo.create(clientId, slotNo, adContent.products, adContent.preferredBrowsers, adContent.adId, testMode);
            Thread t = new Thread(new PostEventSender(activity, 0, adInfo));
            t.start();
         }
      } else if (adContent.getType() == AdContent.AdFormat.MRAID) {
         // shown is set before the dialog exists and is reset by the dismiss listener, by
         // destroyAd, or here when the dialog fails or is not shown.
         shown = true;
         // AdInfo is built once here and given to the dialog, so slot, client and test mode are
         // fixed at show time.
         AdInfo adInfo = AdInfo.create(clientId, slotNo, adContent.products, adContent.preferredBrowsers, adContent.adId, testMode);
         try {
            // The final false and MraidViewType.INTERSTITIAL select the interstitial form of the
            // view; this instance is passed as the AdScreenListener for screen callbacks.
            dialog = new InterstitialDialog(activity, ((MraidContent) adContent).url, adInfo, false, autoCloseAfterLeaveApplication, autoCloseWhenNoInteraction,
                  MraidView.MraidViewType.INTERSTITIAL, this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialogInterface) {
                  shown = false;
               }
            });
            // When the activity is finishing, no dialog appears and shown is reset. Because ready
            // was already cleared, the ad cannot be shown again without a new load.
            if (!activity.isFinishing()) dialog.show();
            else shown = false;
         } catch (Throwable t) {
            // Any Throwable from building or showing the dialog resets shown and is rethrown to
            // the caller as a plain Exception.
            AdLog.error("AdInterstitial.showAd(), dialog.show()", t);
            shown = false;
            throw new Exception("internal error");
         }

      }

   } // showAd

   /**
    * Destroys the interstitial and its associated resources.
    */
   public final void destroyAd() {
      AdLog.info("AdInterstitial.destroyAd() is called.");
      if (destroyed) {
         AdLog.warn("AdInterstitial.destroyAd(), AdInterstitial is already destroyed.");
         return;
      }

      // Cancelling a dialog also dismisses it, which runs the dismiss listener and clears shown
      // before the flags below are set.
      if (dialog != null) dialog.cancel();

      destroyed = true;
      ready = false;
      shown = false;
      // Dropping the listener means no app callback can fire for this instance after destruction.
      listener = null;
      if (fetchTask != null) {
         // The task is cancelled and released so a pending result is not kept alive by this
         // instance.
         fetchTask.cancel(true);
         fetchTask = null;
      }
   } // destroyAd
}
