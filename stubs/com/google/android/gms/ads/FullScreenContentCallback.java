/* Stand-in for the com.google.android.gms.ads SDK: what a shown interstitial reports. */
package com.google.android.gms.ads;

/**
 * Lacks the real class's onAdImpression and onAdFailedToShowFullScreenContent.
 */
public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {
	}

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdClicked() {
	}
}
