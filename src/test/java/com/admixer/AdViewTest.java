/*
 * Runs one banner through load, impression log, click and reload, checking the callbacks and the
 * parameters of each request the server saw.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.adhost.stub.StubServer;
import com.admixer.stub.AdMixerServer;

import java.util.Arrays;

import org.junit.Test;

public class AdViewTest extends AdMixerTestBase {

	@Test
	public void bannerLoadsFromFirstNetworkLogsImpressionAndClickAndRotates() {
		startBanner("banner-key");
		runUntil(() -> events.contains("received:cauly"));

		assertEquals("banner-key", stub.requests(AdMixerServer.DISPATCH).get(0).params.get("app_key"));
		assertEquals(1, stub.requests("/AdImage/default_ad.png").size());
		// The impression log is a separate request from the received callback, so the test waits
		// for it instead of asserting at once.
		runUntil(() -> logs("imp").size() == 1);
		StubServer.Request imp = logs("imp").get(0);
		assertEquals("banner-key", imp.params.get("app_key"));
		assertEquals("banner", imp.params.get("ads_type"));
		assertEquals("cauly", imp.params.get("adnet_succ"));
		// adnet_fail is an empty string, not absent, when no network failed.
		assertEquals("", imp.params.get("adnet_fail"));
		assertEquals("1", imp.params.get("slot_req"));
		assertEquals("1.4.2", imp.params.get("sdk_version"));
		assertEquals("android", imp.params.get("os"));

		// a tap near the right edge of the ad, which is narrower than the banner and centred in it
		Rect ad = new Rect();
		adView.currentAdapter.getView().getGlobalVisibleRect(ad);
		assertTrue(ad.width() < adView.getWidth());
		tap(ad.right - 2, ad.centerY());
		runUntil(() -> logs("click").size() == 1);
		assertEquals("cauly", logs("click").get(0).params.get("adnet_succ"));

		// Moving the clock 30 s brings the next load. The click is itself an event, so the third
		// event is the reload's received:cauly, and a second impression follows.
		advance(30);
		runUntil(() -> events.size() == 3);
		assertEquals(Arrays.asList("received:cauly", "clicked:cauly", "received:cauly"), events);
		runUntil(() -> logs("imp").size() == 2);
	}
}
