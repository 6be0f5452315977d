/*
 * Exercises the banner AdView end to end against the ad server from TadTestBase: each test makes a
 * banner for a client id, loads it, and waits in showCreative until its MraidView creative is
 * attached. The server records ad requests and events as JSON, and the listener appends each
 * callback to calls, so tests check both what was sent and what the app heard. The default locale
 * is saved at construction and restored after each test because one test switches it to Turkish.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;

import com.adhost.test.Wait;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class BannerTest extends TadTestBase {

	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void bannerLoadsShowsCreativeSendsImpressionOnceAndShowsLogo() throws Exception {
		AdView adView = banner("AX0000001");
		adView.loadAd();
		MraidView creative = showCreative(adView);

		// The creative is loaded from the server's banner page.
		assertEquals(server.server.url("/tad/banner.html"), shadowOf(creative).getLastLoadedUrl());
		JSONObject request = server.adRequests().get(0);
		assertEquals("AX0000001", request.getString("m_client_id"));
		// A banner with no slot set sends m_slot "2".
		assertEquals("2", request.getString("m_slot"));
		assertEquals(SdkContext.getInstance(activity).said, request.getString("d_uid"));
		assertEquals(creative, adView.getChildAt(0));
		assertTrue(SdkContext.getInstance(activity).getTadMraidJs().contains("window.mraid"));
		// After display, the creative has been told through evaluated script that it is viewable.
		assertTrue(shadowOf(creative).getLastEvaluatedJavascript().contains("mraid._setViewable(true)"));
		// Event 0 is the impression and carries x_rid and x_products.
		JSONObject impression = event(0);
		assertEquals("rid-1", impression.getString("x_rid"));
		assertEquals("prod-banner", impression.getString("x_products"));

		// Shown again: no second impression (checked once a later event has arrived).
		creative.onDisplayed();
		((TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME)).sendEventCode(5);
		event(5);
		// k_event is compared as the string "0"; exactly one such event may exist.
		assertEquals(1, server.events().stream().filter(e -> e.optString("k_event").equals("0")).count());
		// Only load callbacks were heard: the second display and event 5 add nothing.
		assertEquals(Arrays.asList("willLoad", "loaded"), calls);
	}

	@Test
	public void bannerFromXmlLayoutLoadsWithItsAttributesAndRefreshesInATurkishLocale() throws Exception {
		// Turkish upper-cases the layout's "slide_..." with a dotted capital I and lower-cases "RESIZED" with a dotless i.
		Locale.setDefault(new Locale("tr", "TR"));
		int layout = activity.getResources().getIdentifier("tad_banner", "layout", activity.getPackageName());
		AdView adView = (AdView) LayoutInflater.from(activity).inflate(layout, null);
		banners.add(adView);
		adView.setListener(new BannerListener());
		activity.setContentView(adView);

		MraidView creative = showCreative(adView);
		// The background color comes from the layout's attributes.
		assertEquals(0xFF202020, ((android.graphics.drawable.ColorDrawable) adView.getBackground()).getColor());
		TadController bridge = (TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME);
		bridge.resize(300, 250);
		shadowOf(Looper.getMainLooper()).idle();
		// Under the Turkish locale the state is still sent as lower-case "resized".
		assertEquals("mraid._setState('resized');", shadowOf(creative).getLastEvaluatedJavascript());
		bridge.close();
		// The refresh interval (15 s, the minimum) runs on a timer from display.
		Wait.until(() -> server.adRequests().size() == 2, 25000);
		// The first load, the resize, its close, then the timer's reload.
		Wait.until(() -> calls.size() == 6);
		assertEquals(Arrays.asList("willLoad", "loaded", "resized", "resizeClosed", "willLoad", "loaded"), calls);
	}

	@Test
	public void failuresReportTheirErrorCodeAndOnlyNoFillRetries() throws Exception {
		// No ad for the slot: NO_FILL, and a refresh is scheduled.
		AdView noFill = banner("AX0000001").setSlotNo(AdSlot.MEDIUM_RECTANGLE);
		noFill.loadAd();
		Wait.until(() -> calls.contains("failed NO_FILL"));
		// A NO_FILL failure leaves refreshTimer set, read by reflection.
		assertTrue(field(noFill, "refreshTimer") != null);

		// Unknown client: the server answers an invalid request; no refresh.
		calls.clear();
		AdView invalid = banner("AX0000099");
		invalid.loadAd();
		Wait.until(() -> calls.contains("failed INVALID_REQUEST"));
		assertEquals(null, field(invalid, "refreshTimer"));

		// No server: a network error.
		calls.clear();
		// With the server stopped, the next load cannot connect.
		server.stop();
		banner("AX0000001").loadAd();
		Wait.until(() -> calls.contains("failed NETWORK_ERROR"));
	}

	@Test
	public void noFillAndStopAdLeaveTheBannerEmptyAndTheNextAdAlone() throws Exception {
		AdView adView = banner("AX0000001");
		adView.loadAd();
		showCreative(adView);
		// Reloading the same view into a slot with no fill removes the creative already shown.
		adView.setSlotNo(AdSlot.MEDIUM_RECTANGLE).loadAd();
		Wait.until(() -> calls.contains("failed NO_FILL"));
		assertEquals(0, adView.getChildCount());

		adView.setSlotNo(AdSlot.BANNER).loadAd();
		MraidView shown = showCreative(adView);
		assertEquals(shown, adView.getChildAt(0));
		// stopAd also takes the shown creative out of the view.
		adView.stopAd();
		assertEquals(0, adView.getChildCount());
	}

	@Test
	public void loadAdRefusesInvalidClientIdsSlotsAndDestroyedViews() {
		// Each is refused: wrong prefix, ten characters instead of nine, a null id, and slot 3.
		for (Object[] bad : new Object[][] { { "BX0000001", 2 }, { "AX00000001", 2 }, { null, 2 }, { "AX0000001", 3 } }) {
			AdView adView = banner((String) bad[0]).setSlotNo((Integer) bad[1]);
			assertLoadRefused(adView);
		}
		AdView destroyed = banner("AX0000001");
		destroyed.destroyAd();
		assertLoadRefused(destroyed);
		// None of the refused loads reached the server.
		assertTrue(server.adRequests().isEmpty());
	}

	/**
	 * Any exception counts as a refusal; a loadAd that returns normally fails the test.
	 */
	private void assertLoadRefused(AdView adView) {
		try {
			adView.loadAd();
			fail("loadAd accepted " + adView);
		} catch (Exception expected) {
		}
	}
}
