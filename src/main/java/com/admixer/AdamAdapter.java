/*
 * Adapter that wraps a third-party ad SDK's banner view and interstitial. loadAd builds the
 * banner, registers this object for its callbacks and adds it behind the other children of the
 * given layout; loadInterstitialAd does the same for an interstitial. SDK callbacks are forwarded
 * to the base class's fire methods, and closeAdapter detaches the listeners and destroys the
 * banner. initAdapter reads optional caching and render-priority settings from the adapter's JSON
 * config.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.kakao.adfit.publisher.AdInterstitial;
import com.kakao.adfit.publisher.impl.AdError;

import org.json.JSONException;
import org.json.JSONObject;

public class AdamAdapter extends BaseAdAdapter 
	implements com.kakao.adfit.publisher.AdView.OnAdClickedListener, com.kakao.adfit.publisher.AdView.OnAdClosedListener,
	com.kakao.adfit.publisher.AdView.OnAdFailedListener, com.kakao.adfit.publisher.AdView.OnAdLoadedListener,
	com.kakao.adfit.publisher.AdView.OnAdWillLoadListener {
	
	/**
	 * Set by loadAd and cleared by closeAdapter; getView returns it, so it can be null.
	 */
	com.kakao.adfit.publisher.AdView adView;
	AdInterstitial adInterstitial;
	String adShape;
	boolean useCache = true;
	WebSettings.RenderPriority webViewRenderPriority = WebSettings.RenderPriority.LOW;
	
	/**
	 * Set to true only by loadAd; an adapter used only for interstitials keeps false, and
	 * OnAdLoaded then also reports the interstitial as shown.
	 */
	boolean isBanner;
	
	@Override
	public void OnAdClicked() {
	}

	@Override
	public void OnAdClosed() {
		Logger.writeLog(Logger.LogLevel.Debug, "AD@M OnAdClosed");
		fireOnInterstitialAdClosed();
	}

	@Override
	public void OnAdFailed(AdError errorCode, String errorMessage) {
		Logger.writeLog(Logger.LogLevel.Debug, "AD@M OnAdFailed : " + errorMessage);
		// The SDK's error enum is passed on as its ordinal, used as the numeric error code.
		fireOnAdReceiveAdFailed(errorCode.ordinal(), errorMessage);
	}

	@Override
	public void OnAdLoaded() {
		Logger.writeLog(Logger.LogLevel.Debug, "AD@M OnAdLoaded");
		fireOnAdReceived();

		if (isBanner == false) fireOnInterstitialAdShown();
	}

	@Override
	public void OnAdWillLoad(String url) {
	}

	@Override
	public boolean canLoadOnly(boolean isBanner) {
		// Always false, for banners and interstitials alike.
		return false;
	}

	@Override
	public void closeAdapter() {
		super.closeAdapter();
		
		if (adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AD@M close banner");
			// Listeners are cleared before destroy, so no callback reaches an adapter that has
			// been closed.
			adView.setOnAdClickedListener(null);
			adView.setOnAdFailedListener(null);
			adView.setOnAdLoadedListener(null);
			adView.setOnAdWillLoadListener(null);
			
			adView.destroy();
			
			adView = null;
		}
		
		if (adInterstitial != null) {
			// The interstitial reference is only dropped; no destroy call is made on it.
			adInterstitial = null;
			
			Logger.writeLog(Logger.LogLevel.Debug, "AD@M close interstitial");
		}
	}

	@Override
	public String getAdapterName() {
		return "adam";
	}
	
	WebSettings.RenderPriority getRenderPriority(String name) {
		// Matching ignores case, and any other value, such as medium, gives NORMAL.
		if (name.equalsIgnoreCase("low")) {
			return WebSettings.RenderPriority.LOW;
		} else if (name.equalsIgnoreCase("high")) {
			return WebSettings.RenderPriority.HIGH;
		} else {
			return WebSettings.RenderPriority.NORMAL;
		}
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	public void initAdapter(Context context, JSONObject jsonObject,
			AdInfo adInfo) {
		super.initAdapter(context, jsonObject, adInfo);
		
		try {
			// Missing keys keep the defaults of true and LOW; a value of the wrong type throws,
			// and the remaining key is then left unread.
			if (jsonObject.has("use_cache")) {
				useCache = jsonObject.getBoolean("use_cache");
			}
			
			if (jsonObject.has("web_view_render_priority")) {
				webViewRenderPriority = getRenderPriority(jsonObject.getString("web_view_render_priority"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isSupportClickEvent() {
		return true;
	}

	@Override
	public boolean loadAd(Activity activity, RelativeLayout adViewLayout) {
		boolean result = false;
		
		// With no app code nothing is created, and the load reports false.
		if (appCode == null) return result;
		
		isBanner = true;
		try {
			
			adView = new com.kakao.adfit.publisher.AdView(activity);
			adView.setOnAdClickedListener(this);
			adView.setOnAdFailedListener(this);
			adView.setOnAdLoadedListener(this);
			adView.setOnAdWillLoadListener(this);
			
			// Test mode sends a fixed test client id instead of appCode.
			if (adInfo.isTestMode()) adView.setClientId("TestClientId");
			else {
				adView.setClientId(appCode);
			}
			
			adView.setRequestInterval(60);
			// The SDK's own transition is turned off; AdView runs its own in and out animations on
			// this view.
			adView.setAnimationType(com.kakao.adfit.publisher.AdView.AnimationType.NONE);
			adView.setAdCache(useCache);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(params);
			
			
			// Index 0 puts the new banner behind the ad still on screen; AdView.onAdReceived
			// brings it to the front.
			adViewLayout.addView(adView, 0);
			
			Logger.writeLog(Logger.LogLevel.Debug, "AD@M load banner ad");
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean loadInterstitialAd(Activity activity,
			RelativeLayout adViewLayout) {
		
		boolean result = false;
		
		if (appCode == null) return result;
		
		adInterstitial = new AdInterstitial(activity);
		
		if (adInfo.isTestMode()) adInterstitial.setClientId("InterstitialTestClientId");
		else {
			adInterstitial.setClientId(appCode);
		}
		
		adInterstitial.setAdCache(useCache);
		adInterstitial.setOnAdLoadedListener(this);
		adInterstitial.setOnAdClosedListener(this);
		adInterstitial.setOnAdFailedListener(this);
		
		adInterstitial.loadAd();
		
		Logger.writeLog(Logger.LogLevel.Debug, "AD@M load interstitial");
		
		// True means only that the request was sent; the outcome arrives later through OnAdLoaded
		// or OnAdFailed.
		result = true;
		
		return result;
	}

	@Override
	public boolean show() {
		return false;
	}
}
