/* Stand-in for Google Mobile Ads: what a shown interstitial reports. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {
	}

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdClicked() {
	}
}
