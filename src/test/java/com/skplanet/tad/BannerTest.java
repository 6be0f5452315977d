package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adhost.test.Wait;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.view.LogoView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class BannerTest extends TadTestBase {

	private AdView banner(String clientId) {
		AdView adView = new AdView(activity);
		adView.setClientId(clientId).setListener(new BannerListener());
		activity.setContentView(adView);
		return adView;
	}

	private MraidView loadedCreative(AdView adView) {
		Wait.until(() -> field(adView, "nextView") != null);
		MraidView creative = field(adView, "nextView");
		finishPage(creative);
		return creative;
	}

	@Test
	public void bannerLoadsShowsCreativeSendsImpressionOnceAndShowsLogo() throws Exception {
		AdView adView = banner("AX0000001");
		adView.loadAd();
		MraidView creative = loadedCreative(adView);

		assertEquals(server.server.url("/tad/banner.html"), shadowOf(creative).getLastLoadedUrl());
		JSONObject request = server.adRequests().get(0);
		assertEquals("AX0000001", request.getString("m_client_id"));
		assertEquals("2", request.getString("m_slot"));
		untilAnimated(() -> adView.getChildCount() == 2 && adView.getChildAt(1) instanceof LogoView);
		assertEquals(creative, adView.getChildAt(0));
		assertTrue(shadowOf(creative).getLastEvaluatedJavascript().contains("mraid"));
		Wait.until(() -> server.events().size() == 1);
		JSONObject impression = server.events().get(0);
		assertEquals("0", impression.getString("k_event"));
		assertEquals("rid-1", impression.getString("x_rid"));
		assertEquals("prod-banner", impression.getString("x_products"));
		creative.onDisplayed();
		assertEquals(Arrays.asList("willLoad", "loaded"), calls);
	}
}
