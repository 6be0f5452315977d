/*
 * Adapts Google Mobile Ads to the mediation contract. loadAd builds a banner of fixed size, adds
 * it hidden to the container and reports its load result. loadInterstitialAd loads a full-screen
 * ad that is shown at once or, with loadOnly set, kept until show(). Both methods need appCode.
 * Each SDK callback maps to the matching BaseAdAdapter fire method, and closeAdapter detaches the
 * callbacks and drops both ads.
 */
package com.admixer;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * com.google.android.gms.ads adapter. The config's app_code is the ad unit id; one instance drives a banner
 * through adView or an interstitial through interstitial.
 */
public class AdmobAdapter extends BaseAdAdapter {
	com.google.android.gms.ads.AdView adView;
	InterstitialAd interstitial;
	Activity activity;
	boolean isBanner;
	boolean hasAd = false;

	@Override
	public String getAdapterName() {
		return "admob";
	}

	@Override
	public View getView() {
		// Only a banner has a view for the container to place. An interstitial draws itself full
		// screen, so getView gives null for it.
		return isBanner ? adView : null;
	}

	@Override
	public boolean canLoadOnly(boolean isBanner) {
		// An interstitial can be held until show(); a banner can't.
		return !isBanner;
	}

	@Override
	public boolean loadAd(Activity activity, RelativeLayout container) {
		if (appCode == null) return false;

		adView = new com.google.android.gms.ads.AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(appCode);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				fireOnAdReceived();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				fireOnAdReceiveAdFailed(error.getCode(), error.getMessage());
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		adView.setLayoutParams(params);
		// The banner starts GONE, so nothing appears in the container until something sets it
		// visible.
		adView.setVisibility(View.GONE);
		container.addView(adView);

		// isBanner decides what getView returns. A later loadInterstitialAd on the same instance
		// sets it back to false.
		isBanner = true;
		adView.loadAd(new AdRequest.Builder().build());
		Logger.writeLog(Logger.LogLevel.Debug, getAdapterName() + " load banner");
		return true;
	}

	@Override
	public boolean loadInterstitialAd(Activity activity, RelativeLayout container) {
		if (appCode == null) return false;

		// The Activity is kept for show(), which runs after the load callback and needs an
		// Activity to show in.
		this.activity = activity;
		isBanner = false;
		InterstitialAd.load(activity, appCode, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				// A late ad for a closed adapter is dropped.
				if (adConfig == null) return;

				interstitial = ad;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						fireOnInterstitialAdShown();
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						fireOnInterstitialAdClosed();
					}

					@Override
					public void onAdClicked() {
						fireOnInterstitialAdClick();
					}
				});
				// The view hears of the ad before it is shown, including when loadOnly holds it
				// back.
				fireOnAdReceived();

				if (loadOnly) {
					// hasAd marks a held ad as not yet shown. show() clears it, so the ad is shown
					// at most once.
					hasAd = true;
				} else {
					ad.show(AdmobAdapter.this.activity);
				}
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				fireOnAdReceiveAdFailed(error.getCode(), error.getMessage());
			}
		});
		Logger.writeLog(Logger.LogLevel.Debug, getAdapterName() + " load interstitial");
		return true;
	}

	@Override
	public boolean show() {
		// Shows an interstitial held back by loadOnly, once.
		if (interstitial == null || !hasAd) return false;

		hasAd = false;
		interstitial.show(activity);
		return true;
	}

	@Override
	public void closeAdapter() {
		super.closeAdapter();

		if (adView != null) {
			// Listeners are cleared before destroy, so a callback that arrives afterwards can't
			// reach a closed adapter.
			adView.setAdListener(null);
			adView.destroy();
			adView = null;
		}
		if (interstitial != null) {
			interstitial.setFullScreenContentCallback(null);
			interstitial = null;
		}
	}
}
