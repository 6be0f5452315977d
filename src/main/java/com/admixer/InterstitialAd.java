/*
 * Public handle for an interstitial ad: it owns an InterstitialAdView, registers itself as that
 * view's listener, and relays each view event to the app's listener with itself in place of the
 * view's null ad argument. Loading through loadInterstitial or startInterstitial records the
 * instance in a static field. A close, a failed load or stopInterstitial clears both that field
 * and the app listener, so a listener must be set again before each new load.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd implements InterstitialAdListener {
	/**
	 * Strong reference to the instance whose load is running; while it is set, the view's weak
	 * reference to that instance cannot be cleared.
	 */
	static InterstitialAd currentInterstitialAd;
	InterstitialAdView adView;
	InterstitialAdListener listener;
	
	public InterstitialAd(Context activity) {
		adView = new InterstitialAdView(activity);
		adView.setAdViewListener(this);
	}

	void clear() {
		listener = null;
		// Only the instance that started the most recent load resets the static field; an older
		// instance clearing itself leaves a newer load registered.
		if (currentInterstitialAd == this) {
			currentInterstitialAd.setInterstitialAdListener(null);
			currentInterstitialAd = null;
		}
	}

	public void closeInterstitial() {
		if (adView != null)
			adView.closeInterstitial();
	}

	public String getCurrentAdapterName() {
		return adView.getCurrentAdapterName();
	}

	public String getLoadingAdapterName() {
		return adView.getLoadingAdapterName();
	}

	public void loadInterstitial() {
		adView.startLoad(true);
		currentInterstitialAd = this;
	}

	@Override
	public void onInterstitialAdClosed(InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onInterstitialAdClosed(this);
		clear();
	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String adapterName, InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onInterstitialAdFailedToReceive(errorCode, adapterName, this);
		clear();
	}

	@Override
	public void onInterstitialAdReceived(String adapterName, InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onInterstitialAdReceived(adapterName, this);
	}
	
	@Override
	public void onInterstitialAdShown(String adapterName, InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onInterstitialAdShown(adapterName, this);
	}

	@Override
	public void onLeftClicked(String adapterName, InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onLeftClicked(adapterName, this);
	}

	@Override
	public void onRightClicked(String adapterName, InterstitialAd interstitialAd) {
		if (listener != null)
			listener.onRightClicked(adapterName, this);
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
		adView.setAdInfo(adInfo, activity);
	}

	/**
	 * adapterName must be non-null because equals is called on it; the name admob_full is passed
	 * on as admob.
	 */
	public void setAdapterOption(String adapterName, String testDeviceKey, Boolean isTesting) {
		if (adapterName.equals("admob_full"))
			adapterName = "admob";
		adView.setAdapterOption(adapterName, testDeviceKey, isTesting);
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public boolean showInterstitial() {
		return adView.showIntersitial();
	}

	public void startInterstitial() {
		adView.startLoad(false);
		currentInterstitialAd = this;
	}

	public void stopInterstitial() {
		adView.stopInterstitial();
		clear();
	}

}
