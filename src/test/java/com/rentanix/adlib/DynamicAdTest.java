/*
 * Tests dynamic ads requested through AdlibManager and through AdlibImageAdView. Each result comes
 * back to the kept listener as a what code plus an object: either an AdlibDynamicView or an error
 * value. Meanwhile the test reads what the server logged under /adlib/dynamic, /adlib/imp and
 * /adlib/click. The LoadingWebView shadow makes every web view finish its page as soon as it gets
 * a client, so views report loaded without a real browser. gateway serves the app config and
 * server adds the dynamic ad endpoints on top of it. tearDown destroys the managers and empties
 * DynamicAdManager's shared cache, so retry state does not carry over between tests.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adhost.test.Wait;
import com.rentanix.adlib.dynamicad.AdCacheEntry;
import com.rentanix.adlib.dynamicad.DynamicAdManager;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.IntervalConstants;
import com.rentanix.adlib.stub.AdlibServer;
import com.rentanix.adlib.stub.DialogDynamicAdServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The dynamic ad and image ad view jobs from an app's Activity against the stand-in server, then the dynamic error and retry rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DynamicAdTest.LoadingWebView.class)
public class DynamicAdTest {
	/** A web view that finishes each page it is given, as a device's does. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Override
		@Implementation
		protected void setWebViewClient(WebViewClient client) {
			super.setWebViewClient(client);
			performSuccessfulPageLoadClientCallbacks();
		}
	}

	AdlibServer gateway;
	DialogDynamicAdServer server;
	Activity activity;
	/**
	 * Records each callback's what code in whats and its object in objects, in arrival order.
	 */
	final InterstitialTest.Kept kept = new InterstitialTest.Kept();
	final List<AdlibManagerCore> managers = new ArrayList<AdlibManagerCore>();

	@Before
	public void setUp() throws Exception {
		gateway = AdlibTestSupport.startServer();
		server = new DialogDynamicAdServer(gateway);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		AdlibTestSupport.destroy(managers, activity);
		DynamicAdManager.getInstance().cache.clear();
		server.stop();
	}

	/** Key, type, width, height and fallback of the n-th dynamic ad request the stand-in received. */
	String sent(int n) {
		com.adhost.stub.StubServer.Request r = server.server.requests("/adlib/dynamic").get(n);
		return r.params.get("key") + " " + r.params.get("type") + " " + r.params.get("w") + " " + r.params.get("h") + " " + r.params.get("fallback");
	}

	/**
	 * Goes through AdlibTestSupport, so the manager is registered in managers and set up on the
	 * test's Activity.
	 */
	AdlibManager manager(String key) {
		return AdlibTestSupport.manager(managers, activity, key);
	}

	/** An app's manager for the key, created and resumed; direct requests need no schedule. */
	AdlibManager started(String key) {
		// Unlike manager(), this runs onCreate and onResume itself. The manager is still added to
		// managers so tearDown destroys it.
		AdlibManager manager = new AdlibManager(key);
		managers.add(manager);
		manager.onCreate(activity);
		manager.onResume(activity);
		return manager;
	}

	@Test
	public void dynamicBannerRequestGivesAnHtmlViewThatSendsItsImpressionAndClick() {
		AdlibManager manager = manager("dyn-ads");
		manager.requestDynamicBannerView(320, 50, kept);
		Wait.until(() -> kept.whats.size() == 1);
		assertEquals("[1]", kept.whats.toString());
		// The banner request is sent as type 1 with width 320, height 50 and fallback 0, and the
		// listener gets what 1 together with the view.
		assertEquals("dyn-ads 1 320 50 0", sent(0));

		AdlibDynamicView view = (AdlibDynamicView) kept.objects.get(0);
		assertTrue(view.loaded);
		WebView webView = find(view, WebView.class);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Dynamic ad"));
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
		// The impression is awaited only after the view has been attached to the Activity's
		// content frame.
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("dynamic", server.server.requests("/adlib/imp").get(0).params.get("ad"));

		String link = server.server.url("/landing/dynamic");
		// The link the client takes over is reported to the server as url, opened as an intent
		// whose data is the link, and reported to the listener as what 2.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		assertEquals(link, server.server.requests("/adlib/click").get(0).params.get("url"));
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("[1, 2]", kept.whats.toString());
	}

	@Test
	public void scheduledInterstitialFallsBackToTheNextEntryAndShowsItsImage() {
		AdlibManager manager = manager("dyn-fallback");
		manager.loadDynamicIntersView(320, 480, kept);
		Wait.until(() -> kept.whats.size() == 1);
		assertEquals("[1]", kept.whats.toString());
		// Scheduled interstitials ask with type 2. A second request with fallback 1 follows the
		// first one with fallback 0, and that second answer supplies the image view.
		assertEquals("dyn-fallback 2 320 480 0", sent(0));
		assertEquals("dyn-fallback 2 320 480 1", sent(1));

		AdlibDynamicView view = (AdlibDynamicView) kept.objects.get(0);
		ImageView image = find(view, ImageView.class);
		assertNotNull(image.getDrawable());
		// performClick returns true only when a click listener is set, which shows that the image
		// takes clicks.
		assertTrue(image.performClick());
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		assertEquals(server.server.url("/landing/fallback"), server.server.requests("/adlib/click").get(0).params.get("url"));
	}

	@Test
	public void imageAdViewLoadsShowsCountsAndOpensTheClickUrl() {
		List<String> seen = new ArrayList<String>();
		AdlibImageAdView adView = new AdlibImageAdView(activity, "dyn-image");
		adView.setAdListener(new AdlibAdListener() {
			public void onReceiveAd() { seen.add("received"); }
			public void onFailedToReceiveAd() { seen.add("failed"); }
		});
		adView.loadAd(320, 50);
		Wait.until(() -> adView.loaded);
		assertEquals("[received]", seen.toString());
		assertEquals("dyn-image 2 320 50 0", sent(0));
		assertNotNull(adView.imageView.getDrawable());
		// getBgColor returns the colour that came with the loaded ad.
		assertEquals("#1565c0", adView.getBgColor());

		((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView);
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("image", server.server.requests("/adlib/imp").get(0).params.get("ad"));

		// openBrowser launches the click endpoint rather than the landing page, with the landing
		// URL and the key carried as query parameters.
		adView.openBrowser();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		Uri click = browser.getData();
		// clearQuery leaves the scheme, host and path, so this compares only the endpoint.
		assertEquals(server.server.url("/adlib/click"), click.buildUpon().clearQuery().build().toString());
		assertEquals(server.server.url("/landing/image"), click.getQueryParameter("url"));
		assertEquals("dyn-image", click.getQueryParameter("key"));
		((FrameLayout) activity.findViewById(android.R.id.content)).removeView(adView);
	}

	@Test
	public void errorsComeBackWithTheirCodes() {
		AdlibManager none = manager("dyn-none");
		// A schedule before the settings, then one whose entries all have no ad.
		AdlibManager early = new AdlibManager("dyn-none");
		early.loadDynamicBannerView(320, 50, kept);
		none.loadDynamicIntersView(320, 480, kept);
		Wait.until(() -> kept.whats.size() == 2);
		assertEquals("[-1, -1]", kept.whats.toString());
		assertEquals("[Error Schdule, Fail Ad]", kept.objects.toString());
		assertEquals(2, server.server.requests("/adlib/dynamic").size());

		// No ad (200), more than one ad (200), a broken answer (400).
		kept.whats.clear();
		kept.objects.clear();
		String[] keys = { "dyn-none", "dyn-two", "dyn-broken" };
		for (int i = 0; i < keys.length; i++) {
			// Each key gets a freshly started manager, and the loop waits for each answer before
			// sending the next. That keeps objects in key order: 200 for no ad, 200 for two ads,
			// 400 for the broken answer.
			started(keys[i]).requestDynamicIntersView(320, 480, kept);
			int count = i + 1;
			Wait.until(() -> kept.whats.size() == count);
		}
		assertEquals("[-1, -1, -1]", kept.whats.toString());
		assertEquals("[200, 200, 400]", kept.objects.toString());
	}

	@Test
	public void aScheduleWhoseHouseEntriesAllLoseTheirRollFails() {
		gateway.settings = "no-house";
		AdlibManager manager = manager("dyn-ads");
		// With the "no-house" settings the ad percent becomes 0. Waiting for that value makes the
		// schedule run under the new settings, so every house entry loses its roll and no request
		// is sent.
		Wait.until(() -> AdlibPlatform.getInstance().settings.getAdPercent() == 0);
		manager.loadDynamicIntersView(320, 480, kept);
		Wait.until(() -> kept.whats.size() == 1);
		assertEquals("[Fail Ad]", kept.objects.toString());
		assertTrue(server.server.requests("/adlib/dynamic").isEmpty());
	}

	@Test
	public void networkErrorsWaitTheRetryIntervalBeforeAskingAgain() {
		AdlibManager manager = started("dyn-down");
		// "dyn-down" fails with a network error, and the failure is stored in the key's cache
		// entry. That entry's timestamp and retryIndex decide when the key is asked again.
		manager.requestDynamicBannerView(320, 50, kept);
		Wait.until(() -> kept.whats.size() == 1);
		// Within the first interval the key is answered 300 without a request.
		manager.requestDynamicBannerView(320, 50, kept);
		Wait.until(() -> kept.whats.size() == 2);
		assertEquals("[-1, -1]", kept.whats.toString());
		assertEquals("[300, 300]", kept.objects.toString());
		assertEquals(1, server.server.requests("/adlib/dynamic").size());

		// Once it has passed the key is asked again, and the next failure waits the next interval.
		AdCacheEntry entry = DynamicAdManager.getInstance().cache.get("dyn-down");
		// Moves the timestamp back by NETWORK_INTERVAL[0] seconds, so the first interval counts as
		// passed without sleeping. The 1000L multiplier turns seconds into milliseconds and does
		// the arithmetic in long.
		entry.timestamp = new Date(entry.timestamp.getTime() - IntervalConstants.NETWORK_INTERVAL[0] * 1000L);
		manager.requestDynamicBannerView(320, 50, kept);
		Wait.until(() -> kept.whats.size() == 3);
		assertEquals(2, server.server.requests("/adlib/dynamic").size());
		// After the second network failure retryIndex is 1, which points at the next entry of
		// NETWORK_INTERVAL.
		assertEquals(1, DynamicAdManager.getInstance().cache.get("dyn-down").retryIndex);
	}
}
