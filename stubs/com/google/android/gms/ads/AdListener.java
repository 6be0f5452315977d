/* Stand-in for the com.google.android.gms.ads SDK: what a banner AdView reports. */
package com.google.android.gms.ads;

/**
 * Lacks the real class's onAdOpened, onAdClosed, onAdClicked and onAdImpression, so these events
 * are never reported here.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
