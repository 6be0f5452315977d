package com.skplanet.tad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.content.NativeContent;
import com.skplanet.tad.controller.AdCallback;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.GetEventSender;
import com.skplanet.tad.controller.NativeAdDownloader;
import com.skplanet.tad.impl.DrawableImage;
import com.skplanet.tad.impl.NativeAppInstallAdImpl;
import com.skplanet.tad.impl.NativeContentAdImpl;
import com.skplanet.tad.impl.NativeProductAdImpl;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;

/**
 * Native ad class. <br>
 * The loaded {@link NativeAd} is passed to {@link AdNativeListener#onAdLoaded(NativeAd)};
 * lay out its assets in your own view and call {@link #bind(View, NativeAd)}.
 */
public final class AdNative {
   private final Activity activity;

   // listener for events
   private AdNativeListener listener = null;
   /**
    * Default slot number. loadAd compares slotNo against 7, so the two must stay in step.
    */
   private int slotNo = AdSlot.NATIVE;
   private String clientId = null;
   private boolean testMode = false;
   private boolean destroyed = false;
   private boolean ready = false;
   private boolean returnUrlsForImageAssets = false;
   private boolean requestMultipleImages = false;

   // bit mask of requested ad types: 1 content, 2 app install, 4 product
   private int adTypeMask = 7;
   /**
    * Holds the numeric value of the enum, because that is what the downloader receives.
    */
   private int layoutStyle = LayoutStyle.CONTENT_STREAM.value;

   private NativeAdDownloader fetchTask;
   private NativeContent nativeContent;
   private NativeAd nativeAd;

   private final com.skplanet.tad.controller.AdListener downloaderListener = new com.skplanet.tad.controller.AdListener() {
      // Maps the response into NativeContent. The build methods below read these same fields back,
      // so any change must be made in both places.
      private NativeContent buildNativeContent(AdResponse response) {
         NativeContent nativeContent = new NativeContent(response.x_rid, response.x_bypass, response.x_products);

         // A null or non-numeric c_type throws here. So does a missing c_data_native. onAdLoaded
         // catches this and reports INTERNAL_ERROR.
         nativeContent.adType = Integer.parseInt(response.c_type);
         nativeContent.headline = response.c_data_native.headline;
         nativeContent.body = response.c_data_native.body;

         // The images array drives the loop. When drawables are requested, drawable_images must
         // hold an entry for every index, or the resulting exception turns the load into
         // INTERNAL_ERROR.
         for (int i = 0; i < response.c_data_native.images.length; i++) {
            // With returnUrlsForImageAssets set, only URIs are kept; the downloader was told to
            // skip image loading in that case.
            Drawable d = returnUrlsForImageAssets ? null : response.c_data_native.drawable_images.get(i);
            Uri uri = Uri.parse(response.c_data_native.images[i]);
            nativeContent.images.add(new DrawableImage(d, uri));
         }

         if (response.c_data_native.logo != null) {
            nativeContent.logo = new DrawableImage(response.c_data_native.drawable_logo, Uri.parse(response.c_data_native.logo));
         }

         if (response.c_data_native.icon != null) {
            nativeContent.icon = new DrawableImage(response.c_data_native.drawable_icon, Uri.parse(response.c_data_native.icon));
         }

         nativeContent.landingUrl = response.c_data_native.click_through_url;
         nativeContent.callToAction = response.c_data_native.call_to_action;
         nativeContent.advertiser = response.c_data_native.advertiser;
         nativeContent.store = response.c_data_native.store;
         nativeContent.price = response.c_data_native.price;
         nativeContent.salePrice = response.c_data_native.sale_price;
         // rating keeps its default when star_rating is null or empty; a non-numeric value throws
         // and fails the load.
         if (!TextUtils.isEmpty(response.c_data_native.star_rating)) {
            nativeContent.rating = Double.parseDouble(response.c_data_native.star_rating);
         }

         nativeContent.clickEventUrl = response.k_event_click_url;
         nativeContent.impressionEventUrl = response.k_event_impression_url;

         return nativeContent;
      }

      // A content ad shows the response logo (nativeContent.logo) and the advertiser, but no price
      // or store.
      private NativeContentAdImpl buildContentAd(NativeContent nativeContent) {
         NativeContentAdImpl contentAdImpl = new NativeContentAdImpl(AdNative.this, measureListener);

         contentAdImpl.headline = nativeContent.headline;
         contentAdImpl.images = nativeContent.images;
         contentAdImpl.body = nativeContent.body;
         contentAdImpl.landingUrl = nativeContent.landingUrl;
         contentAdImpl.logo = nativeContent.logo;
         contentAdImpl.callToAction = nativeContent.callToAction;
         contentAdImpl.advertiser = nativeContent.advertiser;
         contentAdImpl.clickUrl = nativeContent.clickEventUrl;
         contentAdImpl.impressionUrl = nativeContent.impressionEventUrl;
         contentAdImpl.preferredBrowsers = nativeContent.preferredBrowsers;

         return contentAdImpl;
      }

      // An app install ad shows the response icon (nativeContent.icon) and the star rating,
      // but no logo.
      private NativeAppInstallAdImpl buildAppInstallAd(NativeContent nativeContent) {
         NativeAppInstallAdImpl appInstallAdImpl = new NativeAppInstallAdImpl(AdNative.this, measureListener);

         appInstallAdImpl.headline = nativeContent.headline;
         appInstallAdImpl.images = nativeContent.images;
         appInstallAdImpl.body = nativeContent.body;
         appInstallAdImpl.landingUrl = nativeContent.landingUrl;
         appInstallAdImpl.icon = nativeContent.icon;
         appInstallAdImpl.callToAction = nativeContent.callToAction;
         appInstallAdImpl.store = nativeContent.store;
         appInstallAdImpl.price = nativeContent.price;
         appInstallAdImpl.starRating = nativeContent.rating;
         appInstallAdImpl.clickUrl = nativeContent.clickEventUrl;
         appInstallAdImpl.impressionUrl = nativeContent.impressionEventUrl;
         appInstallAdImpl.preferredBrowsers = nativeContent.preferredBrowsers;

         return appInstallAdImpl;
      }

      // A product ad adds the sale price and uses the response logo.
      private NativeProductAdImpl buildProductAd(NativeContent nativeContent) {
         NativeProductAdImpl productAdImpl = new NativeProductAdImpl(AdNative.this, measureListener);

         productAdImpl.headline = nativeContent.headline;
         productAdImpl.images = nativeContent.images;
         productAdImpl.body = nativeContent.body;
         productAdImpl.landingUrl = nativeContent.landingUrl;
         productAdImpl.logo = nativeContent.logo;
         productAdImpl.callToAction = nativeContent.callToAction;
         productAdImpl.store = nativeContent.store;
         productAdImpl.price = nativeContent.price;
         productAdImpl.salePrice = nativeContent.salePrice;
         productAdImpl.clickUrl = nativeContent.clickEventUrl;
         productAdImpl.impressionUrl = nativeContent.impressionEventUrl;
         productAdImpl.preferredBrowsers = nativeContent.preferredBrowsers;

         return productAdImpl;
      }

      @Override
      public void onError(AdRequest.ErrorCode errorCode) {
         if (destroyed) {
            AdLog.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
         } else {
            AdListenerNotifier.notifyAdFailed(listener, errorCode);
         }
      }

      @Override
      public void onNoAd() {
         if (destroyed) {
            AdLog.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
         } else {
            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
         }
      }

      @Override
      public void onAdLoaded(int adType, AdResponse response) {
         if (destroyed) {
            AdLog.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
            return;
         }
         try {
            nativeContent = buildNativeContent(response);

            // adType 5, 6 and 7 select the ad class; these differ from the request mask bits 1, 2
            // and 4. Any other value throws and is reported below.
            switch (adType) {
            case 5: // content ad
               nativeAd = buildContentAd(nativeContent);
               break;

            case 6: // app install ad
               nativeAd = buildAppInstallAd(nativeContent);
               break;

            case 7: // product ad
               nativeAd = buildProductAd(nativeContent);
               break;

            default:
               throw new Exception("native ad type is wrong.");
            }
            // ready is set only after the ad object is built, so a failed build never marks the
            // instance ready.
            ready = true;
            AdListenerNotifier.notifyAdLoaded(listener, nativeAd);
         } catch (Exception e) {
            AdLog.error("AdNative.DownloaderListener.onFinished()", e);
            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
         }
      }
   };

   /**
    * Holds AdNative weakly so that pending messages do not keep it alive; once it is collected,
    * messages are dropped.
    */
   private static class AdNativeHandler extends Handler {
      private WeakReference<AdNative> adNative;

      public AdNativeHandler(AdNative adNative) {
         this.adNative = new WeakReference<AdNative>(adNative);
      }

      @Override
      public void handleMessage(Message message) {
         AdNative adNativeEx = adNative.get();
         if (adNativeEx != null) {
            adNativeEx.dispatchMessage(message);
         }
      }
   }

   private final AdNativeHandler messageHandler = new AdNativeHandler(this);

   // message codes: 0 dismiss screen, 1 present screen, 2 leave application
   private void registerActivityCallbacks() {
      if (messageHandler != null) {
         AdActivity.setOnLeaveApplication(messageHandler.obtainMessage(2));
         AdActivity.setOnDismissScreen(messageHandler.obtainMessage(0));
         AdActivity.setOnPresentScreen(messageHandler.obtainMessage(1));
      }
   }

   private void dispatchMessage(Message message) {
      switch (message.what) {

      case 2:
         AdListenerNotifier.notifyLeaveApplication(listener);
         break;
      case 0:
         AdListenerNotifier.notifyDismissScreen(listener);
         break;

      // Presenting the landing screen is also reported as a click, and onAdClicked comes first.
      case 1:
         AdListenerNotifier.notifyAdClicked(listener);
         AdListenerNotifier.notifyPresentScreen(listener);
         break;
      }

   }

   private AdCallback measureListener = new AdCallback() {
      @Override
      public void onClick(String measureUrl, String targetUrl, String[] preferredBrowsers) {
         if (!TextUtils.isEmpty(targetUrl)) {
            if (!TextUtils.isEmpty(measureUrl)) {
               AdLog.warn("MeasureListener.onClick(), send event url : " + measureUrl + " ,landingUrl : " + targetUrl);
               Thread t = new Thread(new GetEventSender(measureUrl));
               t.start();
            }
            registerActivityCallbacks();
            AdActivity.openUri(activity, targetUrl, preferredBrowsers);
         }
      }

      @Override
      public void onImpression(String url) {
         // Impression URLs are fired on a separate thread; an empty URL is ignored.
         if (!TextUtils.isEmpty(url)) {
            AdLog.warn("MeasureListener.onImpression(), send event url : " + url);
            Thread t = new Thread(new GetEventSender(url));
            t.start();
         }
      }
   };

   /**
    * Replaces any click listener the app had set on the view and every descendant. Passing null
    * clears them all.
    */
   private static void setClickListenerRecursive(View view, View.OnClickListener clickListener) {
      view.setOnClickListener(clickListener);
      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); ++i)
            setClickListenerRecursive(group.getChildAt(i), clickListener);
      }
   }

   /**
    * Binds native ads to the views which will be used to display the ads.<br>
    * The click listener is also set on all child views of a ViewGroup.
    *
    * @param view - the view which contains the native ad
    * @param nativeAd - the downloaded ad to bind to the view
    */
   public static void bind(final View view, final NativeAd nativeAd) {
      AdLog.info("AdNative.bind() is called.");

      if (nativeAd == null || view == null) {
         AdLog.warn("AdNative.bind(), View or NativeAd is null");
         return;
      }
      // The impression is reported on every bind call, before the click listener is attached.
      nativeAd.impression(view.getContext());
      setClickListenerRecursive(view, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            nativeAd.click(v.getContext());
         }
      });
   }

   /**
    * Clears click listeners on the whole view tree, including ones the app set itself.
    */
   public static void unbind(final View view, final NativeAd nativeAd) {
      setClickListenerRecursive(view, null);
   }

   /**
    * Instantiates a new native ad with the specified activity.
    * 
    * @param activity the activity
    */
   public AdNative(Activity activity) {
      AdLog.info("AdNative.AdNative() is called.");
      this.activity = activity;
   }

   /**
    * Disables requests for native app install ads, enabled by default, using this method. Successive
    * calls to this method results in additional types being disabled in the request.
    * 
    * @return the ad native
    */
   public final AdNative disableAppInstallAd() {
      AdLog.info("AdNative.disableAppInstallAd() is called.");
      // Clears bit 2. For example, 7 & ~2 = 5 (content and product). Disabling all three leaves 0.
      adTypeMask = adTypeMask & ~2;
      return this;
   }

   /**
    * Disables requests for native content ads, enabled by default, using this method. Successive
    * calls to this method results in additional types being disabled in the request.
    * 
    * @return the ad native
    */
   public final AdNative disableContentAd() {
      AdLog.info("AdNative.disableContentAd() is called.");
      // Clears bit 1; for example, 7 & ~1 = 6.
      adTypeMask = adTypeMask & ~1;
      return this;
   }

   /**
    * Disables requests for native product ads, enabled by default, using this method. Successive calls to
    * this method results in additional types being disabled in the request.
    * 
    * @return the ad native
    */
   public final AdNative disableProductAd() {
      AdLog.info("AdNative.disableProductAd() is called.");
      // Clears bit 4; for example, 7 & ~4 = 3.
      adTypeMask = adTypeMask & ~4;
      return this;
   }

   /**
    * Destroys the ad native and its associated resources.
    */
   public final void destroyAd() {
      AdLog.info("AdNative.destroyAd() is called.");
      if (destroyed) {
         AdLog.warn("AdNative.destroyAd(), AdNative is already destroyed.");
         return;
      }

      destroyed = true;
      ready = false;
      listener = null;
      if (fetchTask != null) {
         fetchTask.cancel(true);
         fetchTask = null;
      }
   }

   /**
    * Enables native app install ads in the request. This will have no effect if the option has not
    * been previously disabled.
    * 
    * @return the ad native
    */
   public final AdNative enableAppInstallAd() {
      AdLog.info("AdNative.enableAppInstallAd() is called.");
      // Sets bit 2; for example, 5 | 2 = 7. Setting an already set bit changes nothing.
      adTypeMask = adTypeMask | 2;
      return this;
   }

   /**
    * Enables native content ads in the request. This will have no effect if the option has not been
    * previously disabled.
    * 
    * @return the ad native
    */
   public final AdNative enableContentAd() {
      AdLog.info("AdNative.enableContentAd() is called.");
      adTypeMask = adTypeMask | 1;
      return this;
   }

   /**
    * Enables native product ads in the request. This will have no effect if the option has not been
    * previously disabled.
    * 
    * @return the ad native
    */
   public final AdNative enableProductAd() {
      AdLog.info("AdNative.enableProductAd() is called.");
      adTypeMask = adTypeMask | 4;
      return this;
   }

   public final boolean isReady() {
      AdLog.info("AdNative.isReady() is called.");
      return ready;
   }

   /**
    * Loads a new native ad.
    * 
    * @throws Exception
    */
   public final void loadAd() throws Exception {
      AdLog.info("AdNative.loadAd() is called.");
      loadAd(null);
   }

   /**
    * Loads a new native ad with the specified ad request to target ads.
    * 
    * @param adRequest the ad request
    * @throws Exception
    */
   public final void loadAd(AdRequest adRequest) throws Exception {
      AdLog.info("AdNative.loadAd(adRequest) is called.");
      // If this check throws, onAdWillLoad is not sent and any earlier download keeps running.
      SdkContext.getInstance(activity).verifyLoadAd(AdView.class.getCanonicalName(), destroyed, slotNo != AdSlot.NATIVE, clientId);
      AdListenerNotifier.notifyWillLoad(listener);
      if (fetchTask != null) fetchTask.cancel(true);
      fetchTask = new NativeAdDownloader(activity, downloaderListener, clientId, slotNo, adTypeMask, layoutStyle, adRequest, testMode);
      // The same flag makes buildNativeContent leave drawables null, so the two must stay in step.
      fetchTask.setSkipImageLoad(returnUrlsForImageAssets);
      fetchTask.setCacheEnabled(requestMultipleImages);
      fetchTask.execute();
   }

   /**
    * Sets the client id.
    *
    * @param clientId the client id
    */
   public final AdNative setClientId(String clientId) {
      AdLog.info("AdNative.setClientId() is called.");
      this.clientId = clientId;
      return this;
   }

   public final AdNative setLayoutStyle(LayoutStyle layoutType) {
      AdLog.info("AdNative.setLayoutStyle() is called.");
      layoutStyle = layoutType.value;
      return this;
   }

   /**
    * Sets the native ad listener.
    *
    * @param listener the native ad listener
    */
   public final AdNative setListener(AdNativeListener listener) {
      AdLog.info("AdNative.setListener() is called.");
      this.listener = listener;
      return this;
   }

   public final AdNative setLogLevel(int logLevel) {
      AdLog.info("AdNative.setLogLevel() is called.");
      AdLog.setLogLevel(logLevel);
      return this;
   }

   /**
    * Sets whether multiple images are requested instead of one.
    *
    * @return this same object, for use in chained calls.
    */
   public final AdNative setRequestMultipleImages(boolean requesting) {
      AdLog.info("AdNative.setRequestMultipleImages() is called.");
      requestMultipleImages = requesting;
      return this;
   }

   /**
    * Sets whether the image assets of native ads are returned as URIs only, without drawables.<br>
    * The default is {@code false}.<br>
    *
    * @return this same object, for use in chained calls.
    */
   public final AdNative setReturnUrlsForImageAssets(boolean setting) {
      AdLog.info("AdNative.setReturnUrlsForImageAssets() is called.");
      returnUrlsForImageAssets = setting;
      return this;
   }

   /**
    * Sets the slot number.
    *
    * @param slotNo the slot no
    */
   public final AdNative setSlotNo(int slotNo) {
      AdLog.info("AdNative.setSlotNo() is called.");
      this.slotNo = slotNo;
      return this;
   }

   /**
    * Sets the test mode.
    *
    * @param testMode the test mode
    */
   public final AdNative setTestMode(boolean testMode) {
      AdLog.info("AdNative.setTestMode() is called.");
      this.testMode = testMode;
      return this;
   }

   public enum LayoutStyle {
      CONTENT_WALL(1),
      APP_WALL(2),
      NEWS_FEED(3),
      CHAT_LIST(4),
      CAROUSEL(5),
      CONTENT_STREAM(6),
      GRID_ADJOINING_THE_CONTENT(7);
      
      /**
       * This is the number passed to NativeAdDownloader as the layout style.
       */
      int value;
      
      private LayoutStyle(int value) {
         this.value = value;
      }
   }
}
