/*
 * Interstitial variant of BaseAdView: it asks each adapter for an interstitial, tracks the adapter
 * still loading separately from the current one, and reports events through a weakly held
 * listener, passing null for the ad argument. closeFired makes the close callback fire at most
 * once per load, and loadModule resets it together with the failure flag whenever it starts a new
 * load.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

import com.admixer.Logger.LogLevel;

import java.lang.ref.WeakReference;

class InterstitialAdView extends BaseAdView {
	WeakReference<InterstitialAdListener> listener;
	boolean closeFired = false;

	public InterstitialAdView(Context activity) {
		super(activity);
	}

	public void closeInterstitial() {
		// Closing needs an adapter that supports it and has already reported being shown;
		// otherwise the call does nothing and no close event is sent.
		if (currentAdapter != null && currentAdapter.isSupportInterstitialClose() && currentAdapter.onShownFired()) {
			Logger.writeLog(LogLevel.Debug, "Interstitial Ad will closed ( "+currentAdapter+" )");
			currentAdapter.closeAdapter();
			onInterstitialAdClosed(currentAdapter.getAdapterName());
		}
	}

	@Override
	protected void closeLastAdapter() {
		// Closes the adapter still loading, not the current one, then drops the reference to it.
		closeAdapter(loadingAdapter, this);
		loadingAdapter = null;
	}

	@Override
	protected void fireOnAdClicked(String adapterName) {
	}

	@Override
	protected void fireOnAdFailedToReceive(int errorCode, String errorMsg) {
		if (listener != null) {
			InterstitialAdListener ias = listener.get();
			if (ias != null) {
				ias.onInterstitialAdFailedToReceive(errorCode, errorMsg, null);
			}
		}
	}

	@Override
	protected void fireOnAdReceived(String adapterName) {
		if (listener != null) {
			InterstitialAdListener interstitialAdListener = listener.get();
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdReceived(adapterName, null);
			}
		}
	}
	
	protected void fireOnInterstitialAdShown(String adapterName) {
		if (listener != null) {
			InterstitialAdListener interstitialAdListener = listener.get();
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdShown(adapterName, null);
			}
		}
	}

	@Override
	protected String getAdShape() {
		return "interstitial";
	}

	@Override
	protected String getAdShapeId() {
		return Common.AD_SHAPE_ID_INTERSTITIAL;
	}

	@Override
	protected void initAdControl() {
	}

	@Override
	protected boolean loadAdapter(AdAdapter adapter, Activity adwhirlActivity) {
		return adapter.loadInterstitialAd(adwhirlActivity, this);
	}

	@Override
	protected AdAdapter loadModule() {
		isInterstitialFailed = false;
		closeFired = false;
		// The selected adapter is kept as loadingAdapter, and the start time and timeout timer are
		// set only when one was found; a null result is returned unchanged.
		loadingAdapter = super.loadModule();
		if (loadingAdapter != null) {
			startLoadTime = System.currentTimeMillis();
			startLoadTimeoutTimer();
		}
		return loadingAdapter;
	}

	@Override
	public void onInterstitialAdClosed(String adapterName) {
		if (!closeFired) {
			closeFired = true;

			if (listener != null) {
				InterstitialAdListener interstitialAdListener = listener.get();
				if (interstitialAdListener != null) {
					interstitialAdListener.onInterstitialAdClosed(null);
				}
			}
		}
	}

	@Override
	public void onInterstitialAdShown(String adapterName) {
		fireOnInterstitialAdShown(adapterName);
		if (loadOnly) {
			sendImpressionLog(currentAdapter);
		}
	}

	@Override
	public void onLeftClicked(String adapterName) {
		if (listener != null) {
			InterstitialAdListener interstitialAdListener = listener.get();
			if (interstitialAdListener != null) {
				interstitialAdListener.onLeftClicked(adapterName, null);
			}
		}
	}

	@Override
	public void onRightClicked(String adapterName) {
		if (listener != null) {
			InterstitialAdListener interstitialAdListener = listener.get();
			if (interstitialAdListener != null) {
				interstitialAdListener.onRightClicked(adapterName, null);
			}
		}
	}

	public void setAdViewListener(InterstitialAdListener listener) {
		// Only a weak reference is kept, so the listener has to stay strongly reachable elsewhere
		// or its events are silently dropped.
		this.listener = new WeakReference<InterstitialAdListener>(listener);
	}

	public boolean showIntersitial() {
		// Returns false when there is no current adapter; otherwise it returns the adapter's own
		// show result.
		return (currentAdapter == null) ? false : currentAdapter.show();
	}

	public void stopInterstitial() {
		// Stops loading first, then closes whichever adapter was still loading.
		stopLoad(false);
		closeLastAdapter();
	}
}
