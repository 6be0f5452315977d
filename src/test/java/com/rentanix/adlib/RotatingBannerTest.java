/*
 * Drives a BannerActivity under Robolectric against a local ad server, one key per test, to check
 * what the banner container shows and reports. Most tests go through start, which creates the
 * activity with the key as an intent extra, waits until the config reply has filled the platform's
 * ad list, and only then binds the container and resumes. Results are read from three places: the
 * handler's seen list of "code:name" strings, the requests the server recorded per path, and the
 * views inside the container. tearDown pauses, stops and destroys the activity before stopping the
 * server, so the rotation is halted while the server still answers.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.finishPage;
import static com.rentanix.adlib.AdlibTestSupport.findWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.AdlibServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RotatingBannerTest {

	/** An app screen: an AdlibActivity with a container in its layout, its key and handler set in onCreate. */
	public static class BannerActivity extends AdlibActivity {
		/**
		 * Fixed view id that lets setAdsContainer find this container by id once onCreate has made
		 * it the content view.
		 */
		static final int CONTAINER_ID = 0x7f0a0001;
		/**
		 * Collects each handler callback as a "code:name" string; every test waits on or compares
		 * this list.
		 */
		final AdlibTestSupport.Events events = new AdlibTestSupport.Events();
		AdlibAdViewContainer container;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			container = new AdlibAdViewContainer(this);
			container.setId(CONTAINER_ID);
			setContentView(container);
			setAdsHandler(events);
			// The key comes from the intent extra that start and the offline test put in; without
			// that extra getStringExtra yields null.
			setAdlibKey(getIntent().getStringExtra("key"));
		}
	}

	/** Platform classes an app binds to its own keys. */
	public static class FirstBanner extends SubAdlibAdViewCore {
		public FirstBanner(Context context) {
			super(context);
		}

		@Override
		public void query() {
			// Asks for an ad and reports it received straight away, with no network, so every
			// scheduled turn on this platform gives a "1:" event with the class name.
			queryAd();
			gotAd();
		}
	}

	/**
	 * Exists only to give the second binding a distinct class name; the rotation test tells the
	 * two apart with instanceof.
	 */
	public static class SecondBanner extends FirstBanner {
		public SecondBanner(Context context) {
			super(context);
		}
	}

	private AdlibServer server;
	private ActivityController<BannerActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = AdlibTestSupport.startServer();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}

	/** Creates the screen for the key once the gateway's config is in, then binds the container and resumes. */
	private BannerActivity start(String key) {
		// Created and started only; resume is held back until the container is bound below.
		controller = Robolectric.buildActivity(BannerActivity.class, new Intent().putExtra("key", key)).create().start();
		final BannerActivity activity = controller.get();
		// The key set in onCreate triggers the config request, and its reply fills the platform's
		// ad list, which the container needs before it is bound.
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		activity.setAdsContainer(BannerActivity.CONTAINER_ID);
		controller.resume();
		return activity;
	}

	private NonLeakingWebView waitForWebView(BannerActivity activity, int exchangeRequests) {
		// Ready means the exchange was asked at least exchangeRequests times and the found web
		// view has received HTML through loadDataWithBaseURL.
		Wait.until(() -> server.server.requests("/adlib/exchange").size() >= exchangeRequests
				&& findWebView(activity.container) != null
				&& shadowOf(findWebView(activity.container)).getLastLoadDataWithBaseURL() != null);
		return findWebView(activity.container);
	}

	@Test
	public void houseBannerShowsTheExchangeAdAndReportsShowAndClick() {
		BannerActivity activity = start("adlib-house");
		NonLeakingWebView webView = waitForWebView(activity, 1);
		// The exchange reply's markup is loaded as data, so its text is checked in what the shadow
		// recorded.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("House ad"));
		// The config request for this test is picked out by its key parameter.
		StubServer.Request config = server.server.requests("/adlib/config").stream()
				.filter(r -> "adlib-house".equals(r.params.get("key"))).findFirst().get();
		assertEquals(32, config.params.get("udid").length());
		assertEquals("2", server.server.requests("/adlib/exchange").get(0).params.get("mode"));

		// Finishing the page load is what the test waits on before expecting the 1:ADLIB event and
		// the impression request.
		finishPage(webView);
		Wait.until(() -> activity.events.seen.contains("1:ADLIB") && !server.server.requests("/adlib/imp").isEmpty());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());
		assertEquals("house", server.server.requests("/adlib/imp").get(0).params.get("ad"));

		String landing = server.server.url("/landing/house");
		// A true return means the web view does not load the landing itself; the library instead
		// reports a click with the URL and key, and starts an ACTION_VIEW intent for it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));
		Wait.until(() -> activity.events.seen.contains("2:ADLIB") && !server.server.requests("/adlib/click").isEmpty());
		StubServer.Request click = server.server.requests("/adlib/click").get(0);
		assertEquals(landing, click.params.get("url"));
		assertEquals("adlib-house", click.params.get("key"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(landing, opened.getDataString());
	}

	@Test
	public void scheduleRotatesTheAppBoundPlatformsAtTheirIntervals() {
		// Bindings go into the shared config before the activity starts, so the config for
		// adlib-rotate can resolve platform ids 101 and 102 to these classes.
		AdlibConfig.getInstance().bindPlatform("101", FirstBanner.class.getName());
		AdlibConfig.getInstance().bindPlatform("102", SecondBanner.class.getName());
		BannerActivity activity = start("adlib-rotate");

		// The handler is told each bound platform by its class name.
		Wait.until(() -> String.join(",", activity.events.seen).contains(
				"1:RotatingBannerTest$FirstBanner,1:RotatingBannerTest$SecondBanner,1:RotatingBannerTest$FirstBanner"));
		// Three turns in, the rotation is back on the first platform: index 0 holds the
		// FirstBanner, it is visible, and 101 is recorded as shownPlatform.
		SubAdlibAdViewCore shown = activity.container.adViews.get(0);
		assertTrue(shown instanceof FirstBanner && !(shown instanceof SecondBanner));
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals("101", activity.container.shownPlatform);
	}

	@Test
	public void failingEntriesAreReportedAndAllFailedEndsTheRound() {
		BannerActivity activity = start("adlib-fail");

		Wait.until(() -> activity.events.seen.contains("-2:null"));
		// The exchange entry fails first, then entry 103, which has no bound class, fails with its
		// bind error, and -2 with a null name closes the round.
		assertEquals("[-1:ADLIB, -1:[SubAdlibAdView BindPlatform Error] 103, -2:null]", activity.events.seen.toString());
		// No view is kept for a failed entry, and the failure count is back at zero once the round
		// has ended.
		assertTrue(activity.container.adViews.isEmpty());
		assertEquals(0, AdlibManagerCore.failCount);
	}

	@Test
	public void pauseStopsTheRotationAndResumeRestartsIt() {
		BannerActivity activity = start("adlib-refresh");
		// The first ad must be shown before pausing, since the refresh thread only exists by then.
		finishPage(waitForWebView(activity, 1));
		Wait.until(() -> activity.events.seen.contains("1:ADLIB"));
		assertNotNull(activity._amanager.refreshThread);

		controller.pause();
		assertNull(activity._amanager.refreshThread);
		// Exchange count taken while paused; a larger count after resume shows the restarted
		// thread made a new request.
		int requested = server.server.requests("/adlib/exchange").size();

		controller.resume();
		assertTrue(activity._amanager.refreshThread.isAlive());
		Wait.until(() -> server.server.requests("/adlib/exchange").size() > requested);
	}

	@Test
	public void offlineTheContainerTellsTheNetworkErrorAndShowsTheBackfillView() {
		// Unlike start, setup has already resumed the activity before any container is bound.
		controller = Robolectric.buildActivity(BannerActivity.class, new Intent().putExtra("key", "adlib-house")).setup();
		BannerActivity activity = controller.get();
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		// Runs 100 ms of pending main-looper work in shadow time before the backfill view is set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Copy-on-write list, since the polling wait reads it while an attach may add to it.
		List<Thread> addedOn = new CopyOnWriteArrayList<Thread>();
		View backfill = new View(activity) {
			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				addedOn.add(Thread.currentThread());
			}
		};
		activity._amanager.setBannerBackfillView(backfill);
		// With no active network, binding the container first reports -1:Network Error and then
		// shows the backfill view.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.setAdsContainer(BannerActivity.CONTAINER_ID);

		Wait.until(() -> !addedOn.isEmpty());
		assertEquals("-1:Network Error", activity.events.seen.get(0));
		// The shown container takes views from the main thread alone.
		assertEquals(Looper.getMainLooper().getThread(), addedOn.get(0));
		// The backfill is placed directly into the container.
		assertEquals(activity.container, backfill.getParent());
	}
}
