/*
 * Runs the house ad adapters end to end against the StubServer, driving a banner slot and an
 * interstitial through AdMixerTestBase and running the looper until listener events and server
 * requests appear. Events are compared as the recorded strings, and server traffic is checked
 * through request counts and the impression log's parameters. The banner test clears
 * LoadCoreModuleCommand.admixerProxy to act as a restart, so the second round shows whether the
 * module saved by the first is reused instead of fetched again.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.adhost.stub.StubServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The house ad adapters, served through the downloaded core module. */
public class HouseAdTest extends AdMixerTestBase {

	@Test
	public void houseBannerLoadsModuleOnceAndNcpiWaitsForIt() {
		startBanner("rtb-key");
		// admixerrtb_ncpi comes first but is refused while no module version was ever loaded
		runUntil(() -> events.size() == 1);
		assertEquals("received:admixerrtb", events.get(0));
		// Waits for both sides of the impression: the log naming the succeeding adapter and the
		// house server's own impress call.
		runUntil(() -> logs("imp").size() == 1 && stub.requests("/house/impress").size() == 1);
		StubServer.Request imp = logs("imp").get(0);
		assertEquals("admixerrtb", imp.params.get("adnet_succ"));
		assertEquals("house", imp.params.get("dsp_name"));

		// The click is a tap at the centre of the adapter view's on-screen rectangle, as a user's
		// would be.
		Rect ad = new Rect();
		adView.currentAdapter.getView().getGlobalVisibleRect(ad);
		tap(ad.centerX(), ad.centerY());
		runUntil(() -> logs("click").size() == 1 && stub.requests("/house/click").size() == 1);

		// the app starts again: the saved module is reused, its version being the server's
		LoadCoreModuleCommand.admixerProxy = null;
		advance(30);
		runUntil(() -> events.size() == 3);
		assertEquals(Arrays.asList("received:admixerrtb", "clicked:admixerrtb", "received:admixerrtb_ncpi"), events);
		assertEquals(1, stub.requests("/house/view_ex").size());
		assertEquals(1, stub.requests("/module/admixer.apk").size());
	}

	@Test
	public void moduleBelowMinimumVersionFailsOverToNextAdapter() {
		startBanner("rtb-min-key");
		runUntil(() -> logs("imp").size() == 1);

		assertEquals(Arrays.asList("received:cauly"), events);
		assertEquals("admixerrtb", logs("imp").get(0).params.get("adnet_fail"));
	}

	@Test
	public void houseInterstitialShowsAndCloses() {
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdInfo(new AdInfo("rtb-key"), activity);
		interstitial.setInterstitialAdListener(this);
		interstitial.startInterstitial();
		runUntil(() -> events.size() == 2 && stub.requests("/house/impress").size() == 1);
		ShadowDialog.getLatestDialog().dismiss();
		runUntil(() -> events.size() == 3);

		assertEquals(Arrays.asList("received:admixerrtb", "shown:admixerrtb", "closed"), events);
	}
}
