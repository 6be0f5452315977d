/*
 * Tests the banner view AdlibAdView under Robolectric against a local ad server, recording what
 * its listener reports in told. Each test builds an Activity and passes the view to show(), which
 * puts it on screen, waits for the platform's ad list, sets the listener and starts the ad. The
 * first test follows a keyed view through a finished page, then stop and destroy. The second
 * covers a view inflated from a layout and a keyless one, and both end in a failure. setUp creates
 * the server and the Activity, and tearDown ends them in reverse order.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.finishPage;
import static com.rentanix.adlib.AdlibTestSupport.findWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.adhost.test.Wait;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.AdlibServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
	private AdlibServer server;
	private ActivityController<Activity> controller;
	private Activity activity;
	/**
	 * Holds the events the shared listener reports, in arrival order, as "received" or "failed".
	 * Tests poll it with Wait.until instead of asserting right away.
	 */
	private final List<String> told = new ArrayList<String>();

	private final AdlibAdListener listener = new AdlibAdListener() {
		@Override
		public void onReceiveAd() {
			told.add("received");
		}

		@Override
		public void onFailedToReceiveAd() {
			told.add("failed");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AdlibTestSupport.startServer();
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
	}

	/** Adds the view to the screen and starts it once the gateway's config is in. */
	private void show(AdlibAdView view) {
		activity.setContentView(view);
		// The platform's ad list fills from the gateway's config, so this wait keeps startAd from
		// running before any config has arrived.
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		// The listener is set before startAd, so a result delivered right after the start is still
		// recorded.
		view.setAdlibAdListener(listener);
		view.startAd();
	}

	@Test
	public void viewFromCodeShowsItsAdAndStopsAndDestroys() {
		AdlibAdView view = new AdlibAdView(activity, "adlib-view");
		show(view);

		Wait.until(() -> findWebView(view) != null);
		NonLeakingWebView webView = findWebView(view);
		// The first exchange request carries the key that was given to the constructor.
		assertEquals("adlib-view", server.server.requests("/adlib/exchange").get(0).params.get("key"));
		// finishPage from AdlibTestSupport completes the web view's page load, and only after that
		// does the view report "received".
		finishPage(webView);
		Wait.until(() -> told.contains("received"));
		assertEquals(View.VISIBLE, webView.getVisibility());

		view.stopAd();
		// stopAd clears the core's refresh thread. destroyAd then empties the container, both as a
		// view group and in its own adViews list.
		assertNull(view.adCore.refreshThread);
		view.destroyAd();
		assertEquals(0, view.container.getChildCount());
		assertTrue(view.container.adViews.isEmpty());
	}

	@Test
	public void viewFromLayoutTakesItsKeyAndTellsAFailure() {
		int layout = activity.getResources().getIdentifier("adlib_ad_view", "layout", activity.getPackageName());
		AdlibAdView view = (AdlibAdView) LayoutInflater.from(activity).inflate(layout, null);
		show(view);

		Wait.until(() -> told.contains("failed"));
		// The key sent is the one the inflated layout gives the view, not one set in code.
		assertEquals("adlib-none", server.server.requests("/adlib/exchange").get(0).params.get("key"));
		assertTrue(view.container.adViews.isEmpty());
		view.destroyAd();

		// A view made in code with a context alone has no key and tells a failure too.
		told.clear();
		AdlibAdView keyless = new AdlibAdView(activity);
		show(keyless);
		Wait.until(() -> told.contains("failed"));
		keyless.destroyAd();
	}
}
