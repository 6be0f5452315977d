/*
 * Tests native ads, which the server returns as content, app-install or product ads whose texts
 * and downloaded images reach an AdNativeListener as typed objects. The request's
 * m_nativead_enabled carries a bit mask of the enabled types, which the enable and disable calls
 * change, and m_nativead_layout carries the layout style. Loads fail with NO_FILL, INTERNAL_ERROR
 * or INVALID_REQUEST for an empty mask, a non-native or malformed answer, or an unknown client.
 * Binding a view sends one impression GET, and clicks on the view open the landing until it is
 * unbound.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.skplanet.tad.common.SdkContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class NativeAdTest extends TadTestBase {

	private NativeAd loaded;

	private AdNative nativeAd(String clientId) {
		// The anonymous listener records every callback in calls and keeps the delivered ad in
		// loaded for the tests to inspect.
		return new AdNative(activity).setClientId(clientId).setListener(new AdNativeListener() {
			public void onAdClicked() { calls.add("clicked"); }
			public void onAdDismissScreen() { calls.add("dismiss"); }
			public void onAdFailed(AdRequest.ErrorCode errorCode) { calls.add("failed " + errorCode); }
			public void onAdLeaveApplication() { calls.add("leave"); }
			public void onAdLoaded(NativeAd ad) { loaded = ad; calls.add("loaded"); }
			public void onAdPresentScreen() { calls.add("present"); }
			public void onAdWillLoad() { calls.add("willLoad"); }
		});
	}

	private NativeAd load(AdNative adNative) throws Exception {
		adNative.loadAd();
		// A successful load yields exactly willLoad then loaded, so two calls mark its end;
		// clearing afterwards lets the next load be counted the same way.
		Wait.until(() -> calls.size() == 2);
		assertEquals("loaded", calls.get(1));
		calls.clear();
		return loaded;
	}

	private long gets(String path) {
		// Counts the GETs the stub server received on one event path, such as impression/content
		// or click/content.
		return server.server.requests("/tad/event/" + path).size();
	}

	@Test
	public void contentAdLoadsWithItsTextsAndDownloadedImages() throws Exception {
		AdNative adNative = nativeAd("AX0000001").setLayoutStyle(AdNative.LayoutStyle.NEWS_FEED);
		adNative.loadAd();
		Wait.until(() -> calls.size() == 2);
		assertEquals(Arrays.asList("willLoad", "loaded"), calls);
		assertTrue(adNative.isReady());

		JSONObject request = server.adRequests().get(0);
		assertEquals("7", request.getString("m_slot"));
		// All three types enabled gives 7. Later requests give 6 without content, 4 without app
		// install as well, and 0 with none enabled, so content is bit 1, app install bit 2 and
		// product bit 4.
		assertEquals("7", request.getString("m_nativead_enabled"));
		assertEquals("3", request.getString("m_nativead_layout"));

		NativeContentAd ad = (NativeContentAd) loaded;
		assertEquals("Autumn reading list", ad.getHeadline());
		assertEquals("Ten books for long evenings", ad.getBody());
		assertEquals("Read more", ad.getCallToAction());
		assertEquals("Book Club", ad.getAdvertiser());
		assertEquals(server.server.url("/tad/native_logo.png"), ad.getLogo().getUri().toString());
		// Intrinsic widths of 16, 32 and 24 show that each image was downloaded and decoded, not
		// just named by its URI.
		assertEquals(16, ad.getLogo().getDrawable().getIntrinsicWidth());
		assertEquals(2, ad.getImages().size());
		assertEquals(32, ad.getImages().get(0).getDrawable().getIntrinsicWidth());
		assertEquals(24, ad.getImages().get(1).getDrawable().getIntrinsicWidth());
		assertEquals(server.server.url("/tad/native_icon.png"), ad.getImages().get(1).getUri().toString());
	}

	@Test
	public void typeMaskChoosesTheAdTypeAndItsFields() throws Exception {
		NativeAppInstallAd app = (NativeAppInstallAd) load(nativeAd("AX0000001").disableContentAd());
		// Content off leaves app install and product, 2 + 4 = 6, so the server answers with an
		// app-install ad.
		assertEquals("6", server.adRequests().get(0).getString("m_nativead_enabled"));
		assertEquals("Puzzle Garden", app.getHeadline());
		assertEquals(4.5, app.getStarRating(), 0);
		assertEquals("Free", app.getPrice());
		assertEquals("App Market", app.getStore());
		assertEquals(24, app.getIcon().getDrawable().getIntrinsicWidth());

		NativeProductAd product = (NativeProductAd) load(nativeAd("AX0000001").disableContentAd().disableAppInstallAd());
		assertEquals("4", server.adRequests().get(1).getString("m_nativead_enabled"));
		assertEquals("Rain jacket", product.getHeadline());
		assertEquals("59,000", product.getPrice());
		assertEquals("39,000", product.getSalePrice());
		assertEquals("Outdoor Shop", product.getStore());
		assertEquals(16, product.getLogo().getDrawable().getIntrinsicWidth());

		// Enabling again sets the bit back.
		load(nativeAd("AX0000001").disableContentAd().disableProductAd().enableContentAd());
		// Disabling content and product leaves 2; enabling content again adds bit 1, giving 3 and
		// a content ad.
		assertEquals("3", server.adRequests().get(2).getString("m_nativead_enabled"));
		assertTrue(loaded instanceof NativeContentAd);
	}

	@Test
	public void noFillWrongTypeBadAnswerAndBadRequestFail() throws Exception {
		// No type asked for: the server has nothing to fill.
		AdNative none = nativeAd("AX0000001").disableContentAd().disableAppInstallAd().disableProductAd();
		none.loadAd();
		Wait.until(() -> calls.contains("failed NO_FILL"));
		// Even with nothing enabled the request is still sent, carrying a mask of 0, and NO_FILL
		// comes back from the answer.
		assertEquals("0", server.adRequests().get(0).getString("m_nativead_enabled"));
		assertFalse(none.isReady());

		// A video ad where a native one was asked for.
		calls.clear();
		nativeAd("AX0000002").loadAd();
		Wait.until(() -> calls.contains("failed INTERNAL_ERROR"));

		// An unknown client: the server refuses the request.
		calls.clear();
		nativeAd("AX0000099").loadAd();
		Wait.until(() -> calls.contains("failed INVALID_REQUEST"));

		// An answer without its content type.
		calls.clear();
		// The route answers with a ret code and nothing more, and requestUrl is pointed at it so
		// the next load goes there.
		server.server.route("/bad/ad_request", request -> StubServer.Response.json("{\"ret_code\":\"200\"}"));
		SdkContext.getInstance(activity).requestUrl = server.server.url("/bad/ad_request");
		nativeAd("AX0000001").loadAd();
		Wait.until(() -> calls.contains("failed INTERNAL_ERROR"));
		// loaded stays null because no load in this test succeeded.
		assertNull(loaded);
	}

	@Test
	public void bindSendsImpressionAndClickOpensLandingThroughAdActivityUntilUnbound() throws Exception {
		installBrowser("com.example.browser");
		NativeAd ad = load(nativeAd("AX0000001"));
		LinearLayout view = new LinearLayout(activity);
		TextView headline = new TextView(activity);
		view.addView(headline);
		activity.setContentView(view);

		AdNative.bind(view, ad);
		// The impression GET is sent after bind, not during it, so the test waits for its count.
		Wait.until(() -> gets("impression/content") == 1);

		headline.performClick();
		Wait.until(() -> gets("click/content") == 1);
		// A click sends its own GET and also starts the landing through AdActivity.
		landAndReturn(shadowOf(activity).getNextStartedActivity(), "http://books.adplatform.example/autumn");

		AdNative.unbind(view, ad);
		// After unbind, clicks on the child and on the bound view are not handled and start
		// nothing.
		assertFalse(headline.performClick());
		assertFalse(view.performClick());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bindingAgainSendsNoSecondImpression() throws Exception {
		NativeAd ad = load(nativeAd("AX0000001"));
		TextView view = new TextView(activity);
		AdNative.bind(view, ad);
		AdNative.bind(view, ad); // bound again, as a recycled list row is
		view.performClick();
		// The click GET is sent after both binds; by then a second impression would have had its turn.
		Wait.until(() -> gets("click/content") == 1 && gets("impression/content") >= 1);
		// Exactly one impression, although the view was bound twice.
		assertEquals(1, gets("impression/content"));
	}
}
