/*
 * Checks that admob-key yields the admob adapter for a banner and admobecpm for an interstitial,
 * each named in the callbacks.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Config entries admob and admobecpm serve banners and interstitials under their own names. */
public class AdmobAdapterTest extends AdMixerTestBase {

	@Test
	public void admobServesBanner() {
		startBanner("admob-key");
		runUntil(() -> events.size() == 1);

		assertEquals(Arrays.asList("received:admob"), events);
	}

	@Test
	public void admobEcpmServesInterstitial() {
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdInfo(new AdInfo("admob-key"), activity);
		interstitial.setInterstitialAdListener(this);
		interstitial.startInterstitial();
		// Received and shown both come before the dialog is dismissed; closing it gives the third
		// event.
		runUntil(() -> events.size() == 2);
		// The interstitial shows as the latest Dialog, so dismissing it closes the ad.
		ShadowDialog.getLatestDialog().dismiss();
		runUntil(() -> events.size() == 3);

		assertEquals(Arrays.asList("received:admobecpm", "shown:admobecpm", "closed"), events);
	}
}
