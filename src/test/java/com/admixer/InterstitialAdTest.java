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
	public void loadOnlySkipsAdapterThatCantHoldAndShowsOnDemand() {
		create("interstitial-key");
		interstitial.loadInterstitial();
		runUntil(() -> events.size() == 1);
		assertEquals("received:cauly", events.get(0));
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
		advance(7);
		assertEquals("cauly", interstitial.getLoadingAdapterName());
		advance(12);
		assertTrue(events.isEmpty());

		advance(1);
		assertEquals(Arrays.asList("failed:-2147483645"), events);
	}
}
