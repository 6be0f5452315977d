/*
 * Checks InterstitialAd's flow from start or load through show to close, and its failure once
 * every adapter has been waited for. Each test builds the ad with create, runs the looper until
 * enough listener events arrive and compares them as strings. The listener overrides here tag
 * closed and failed events with the ad they carry whenever it isn't the test's instance.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialAdTest extends AdMixerTestBase {
	InterstitialAd interstitial;

	void create(String axKey) {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdInfo(new AdInfo(axKey), activity);
		interstitial.setInterstitialAdListener(this);
	}

	/** Closed and failed must carry this ad, as received and shown do. */
	@Override
	public void onInterstitialAdClosed(InterstitialAd ad) {
		// Compares by identity, so a callback carrying another ad or null adds a longer string and
		// breaks the expected list.
		events.add(ad == interstitial ? "closed" : "closed:" + ad);
	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
		events.add("failed:" + errorCode + (ad == interstitial ? "" : ":" + ad));
	}

	@Test
	public void startInterstitialLoadsShowsAndCloses() {
		create("interstitial-key");
		interstitial.startInterstitial();
		runUntil(() -> events.size() == 2);
		runUntil(() -> logs("imp").size() == 1);
		assertEquals("adam", logs("imp").get(0).params.get("adnet_succ"));
		assertEquals("interstitial", logs("imp").get(0).params.get("ads_type"));

		ShadowDialog.getLatestDialog().dismiss();
		runUntil(() -> events.size() == 3);
		assertEquals(Arrays.asList("received:adam", "shown:adam", "closed"), events);
	}

	@Test
	public void secondLoadReportsItsCloseToo() {
		create("interstitial-key");
		interstitial.startInterstitial();
		runUntil(() -> events.size() == 2);
		ShadowDialog.getLatestDialog().dismiss();
		runUntil(() -> events.size() == 3);

		// the app stops the closed ad and starts it again
		interstitial.stopInterstitial();
		interstitial.setInterstitialAdListener(this);
		interstitial.startInterstitial();
		// The second load's expected events put shown before received for the adapter that serves
		// it.
		runUntil(() -> events.size() == 5);
		ShadowDialog.getLatestDialog().dismiss();
		// One more tick of the clock lets the second dialog's close reach the listener before the
		// list is checked.
		advance(1);
		assertEquals(Arrays.asList("received:adam", "shown:adam", "closed", "shown:cauly", "received:cauly", "closed"), events);
	}

	@Test
	public void loadOnlySkipsAdapterThatCantHoldAndShowsOnDemand() {
		create("interstitial-key");
		interstitial.loadInterstitial();
		// the load's own impression log first, so the shown one is the second the server gets
		runUntil(() -> events.size() == 1 && logs("imp").size() == 1);
		assertEquals("received:cauly", events.get(0));
		// A load alone shows nothing; the dialog appears only when showInterstitial is called.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		assertTrue(interstitial.showInterstitial());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		runUntil(() -> logs("imp").size() == 2);
		assertEquals("cauly", logs("imp").get(1).params.get("adnet_succ"));
		shown.dismiss();
		runUntil(() -> events.size() == 3);
		assertEquals(Arrays.asList("received:cauly", "shown:cauly", "closed"), events);
	}

	@Test
	public void slotFailsWhenInterstitialTimeoutPasses() {
		create("interstitial-silent-key");
		interstitial.startInterstitial();
		runUntil(() -> "adam".equals(interstitial.getLoadingAdapterName()));
		// Timeline from the first adapter's start: after 7 the next adapter is loading, at 19 the
		// slot still hasn't failed, and at 20 the failure arrives.
		advance(7);
		assertEquals("cauly", interstitial.getLoadingAdapterName());
		advance(12);
		assertTrue(events.isEmpty());

		advance(1);
		assertEquals(Arrays.asList("failed:-2147483645"), events);
	}
}
