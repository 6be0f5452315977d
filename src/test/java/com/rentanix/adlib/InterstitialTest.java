/*
 * Runs the library's interstitial flows from a plain Robolectric Activity against AdlibServer. It
 * covers the stand-alone AdlibAdInterstitial, preloading and showing through an AdlibManager, the
 * native video interstitial, the rolling full ad, interstitial and match-parent views, and the
 * rules for stale ads, daily display and the fallback entry. Managers are collected in managers
 * and destroyed with the activity in tearDown, before the server stops. Results come from the
 * shared Events handler, from Kept handlers, from listener lists and from requests the server
 * recorded. startedScreen turns the next intent the library started into a live
 * AdlibDialogActivity, so a shown ad can be inspected and closed with back.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.find;
import static com.rentanix.adlib.AdlibTestSupport.findWebView;
import static com.rentanix.adlib.AdlibTestSupport.preparedMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.adhost.test.Wait;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.rentanix.adlib.stub.AdlibServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The interstitial jobs, each from an app's Activity against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	/** A platform an app binds to its own key; it has no ad. */
	public static class EmptyPlatform {
		public static void loadInterstitial(Context context, Handler handler, String key) {
			// Posts what -1 with obj "501" and loads nothing, so the rolling schedule records
			// "-1:501" for this entry and moves to its next one.
			handler.sendMessage(Message.obtain(handler, -1, "501"));
		}
	}

	AdlibServer server;
	Activity activity;
	/**
	 * Shared by every manager and listener in a test, so its seen list gives the order of all
	 * reported events.
	 */
	final AdlibTestSupport.Events events = new AdlibTestSupport.Events();
	/**
	 * Every manager a test creates is added here, so tearDown can destroy it even when the test
	 * fails.
	 */
	final List<AdlibManagerCore> managers = new ArrayList<AdlibManagerCore>();

	@Before
	public void setUp() throws Exception {
		server = AdlibTestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		AdlibTestSupport.destroy(managers, activity);
		server.stop();
	}

	/** An app's manager for the key, created and resumed once the gateway's schedule for it is in. */
	AdlibManager manager(String key) {
		return AdlibTestSupport.manager(managers, activity, key);
	}

	/** The interstitial screen the library started, created and shown; null when none was started. */
	AdlibDialogActivity startedScreen() {
		// Robolectric records started activities instead of launching them; each call takes the
		// next recorded intent, so a second call sees only a later start, or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null)
			return null;
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		AdlibDialogActivity screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
		// Runs work the screen posted during setup before the caller looks at its views.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Taps a link of the ad's markup, as the web view does. */
	String tapLink(WebView webView, String path) {
		String url = server.server.url(path);
		// shouldOverrideUrlLoading has to return true, meaning the library handles the link
		// itself; the click is then reported to /adlib/click with the tapped URL.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		assertEquals(url, server.server.requests("/adlib/click").get(0).params.get("url"));
		return url;
	}

	@Test
	public void standAloneInterstitialIsReceivedShownAndClosed() {
		List<String> seen = new ArrayList<String>();
		AdlibAdInterstitial ad = new AdlibAdInterstitial(activity, "inters-exchange");
		managers.add(ad.adCore);
		ad.setAdlibAdListener(new AdlibAdInterstitialListener() {
			public void onReceiveAd() { seen.add("received"); }
			public void onFailedToReceiveAd() { seen.add("failed"); }
			public void onShowedAd() { seen.add("showed"); }
			public void onClosedAd() { seen.add("closed"); }
		});
		ad.onResume();
		ad.requestAd();
		Wait.until(() -> seen.contains("received"));
		assertEquals("inters-exchange", server.server.requests("/adlib/inters").get(0).params.get("key"));

		ad.showAd();
		AdlibDialogActivity screen = startedScreen();
		NonLeakingWebView webView = findWebView(screen.getWindow().getDecorView());
		// The markup the server returned for "inters-exchange" is what the screen's web view
		// loaded.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Interstitial ad"));
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("[received, showed]", seen.toString());

		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// A back press finishes the screen and adds closed after received and showed.
		assertTrue(screen.isFinishing());
		assertEquals("[received, showed, closed]", seen.toString());
	}

	@Test
	public void preloadThroughTheManagerIsLoadedShownOnceAndReportsShowAndClose() {
		AdlibManager manager = manager("inters-exchange");
		// isLoadedInterstitial is false before the request and true after "1:ADLIBr".
		// showInterstitial clears it again, so one loaded ad is shown only once.
		assertFalse(manager.isLoadedInterstitial());
		manager.requestInterstitial(events);
		Wait.until(() -> events.seen.contains("1:ADLIBr"));
		assertTrue(manager.isLoadedInterstitial());

		manager.showInterstitial(events);
		AdlibDialogActivity screen = startedScreen();
		assertNotNull(findWebView(screen.getWindow().getDecorView()));
		assertFalse(manager.isLoadedInterstitial());
		// Showing adds 8528 to the events, and the back press below adds 8527.
		assertEquals("[1:ADLIBr, 8528:null]", events.seen.toString());

		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1:ADLIBr, 8528:null, 8527:null]", events.seen.toString());

		// Nothing is left to show.
		manager.showInterstitial(events);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(startedScreen());
		// The fourth event, after request, show and close, comes from the second show, which
		// started no screen.
		assertEquals("-1:null", events.seen.get(3));
	}

	@Test
	public void nativeVideoInterstitialPlaysWhenShownAndStopsOnClose() throws Exception {
		AdlibManager manager = manager("inters-native");
		manager.requestInterstitial(events);
		Wait.until(manager::isLoadedInterstitial);
		manager.showInterstitial(events);
		AdlibDialogActivity screen = startedScreen();
		VideoPlayer player = find(screen.getWindow().getDecorView(), VideoPlayer.class);
		VideoView video = find(player, VideoView.class);
		assertEquals(server.server.url("/adlib/file/native/clip.mp4"), shadowOf(video).getVideoURIString());
		// Playback starts only when the prepared listener is fired by hand; only then is the
		// impression with ad=inters-video sent.
		shadowOf(video).getOnPreparedListener().onPrepared(preparedMedia());
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("inters-video", server.server.requests("/adlib/imp").get(0).params.get("ad"));

		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the screen leaves the player stopped and adds the same close event as the web
		// interstitial.
		assertEquals(VideoPlayer.PlayState.STOP, player.playState);
		assertEquals("[1:ADLIBr, 8528:null, 8527:null]", events.seen.toString());
	}

	@Test
	public void preloadTimerLoadsAfterAPauseAndResumeWithAHandler() {
		AdlibManager manager = manager("inters-exchange");
		manager.onPause(activity);
		// After a pause and a resume that passes events, the no-argument requestInterstitial still
		// loads. Its request carries view=0, where the view requests below send view=1.
		manager.onResume(activity, events);
		manager.requestInterstitial();
		Wait.until(manager::isLoadedInterstitial);
		assertEquals("0", server.server.requests("/adlib/inters").get(0).params.get("view"));
	}

	@Test
	public void rollingFullAdTriesTheScheduleInOrderAndReportsEachEntryAndTheClose() {
		// Binds platform id 501 to EmptyPlatform, so the schedule's 501 entry fails first with
		// "-1:501" and the roll goes on to the ADLIB entry.
		AdlibConfig.getInstance().bindPlatform("501", EmptyPlatform.class.getName());
		AdlibManager manager = manager("inters-roll");
		manager.loadFullInterstitialAd(activity, events);
		Wait.until(() -> events.seen.contains("1:ADLIB"));
		assertEquals("[-1:501, 1:ADLIB]", events.seen.toString());
		// The ADLIB entry was asked as a normal entry, with fallback=0.
		assertEquals("0", server.server.requests("/adlib/inters").get(0).params.get("fallback"));

		// loadFullInterstitialAd starts the screen itself once an entry succeeds; no show call is
		// made.
		AdlibDialogActivity screen = startedScreen();
		assertTrue(shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("House ad"));
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[-1:501, 1:ADLIB, 8528:null, 8527:null]", events.seen.toString());
	}

	@Test
	public void interstitialViewsReachTheHandlerSizedAndReportClicks() {
		AdlibManager manager = manager("inters-exchange");
		Kept kept = new Kept();
		manager.requestInterstitialView(kept);
		// Waiting for the first message before the second request keeps objects in request order:
		// the margins view, then the full view.
		Wait.until(() -> kept.whats.size() == 1);
		manager.requestInterstitialFullView(true, kept);
		Wait.until(() -> kept.whats.size() == 2);
		assertEquals("[1, 1]", kept.whats.toString());
		assertEquals("1", server.server.requests("/adlib/inters").get(0).params.get("view"));
		AdlibInterstitialView margins = (AdlibInterstitialView) kept.objects.get(0);
		AdlibInterstitialView full = (AdlibInterstitialView) kept.objects.get(1);
		assertTrue(margins instanceof AdlibAdInterstitialExchange);
		// The margins view gets a positive pixel width, while the full view asks for MATCH_PARENT.
		assertTrue(margins.getLayoutParams().width > 0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().width);
		// Each of the two views sent its own impression.
		Wait.until(() -> server.server.requests("/adlib/imp").size() == 2);

		List<View> clicked = new ArrayList<View>();
		full.setAdClickListener(clicked::add);
		activity.setContentView(full);
		tapLink(findWebView(full), "/landing/inters");
		// The tap reaches the click listener once, with the full view itself as the argument.
		assertEquals(Arrays.asList(full), clicked);
		full.onAdHidden();
		// onAdHidden removes the web view from the interstitial view.
		assertNull(findWebView(full));
	}

	@Test
	public void matchParentViewShowsStopsAndReportsClicksAndNoAd() {
		AdlibManager manager = manager("inters-exchange");
		Kept kept = new Kept();
		manager.requestIntersMatchParent(false, kept, 720, 1280);
		Wait.until(() -> kept.whats.size() == 1);
		assertEquals("1", server.server.requests("/adlib/inters").get(0).params.get("match"));
		AdlibIntersMatchParentSmart view = (AdlibIntersMatchParentSmart) kept.objects.get(0);
		activity.setContentView(view);
		view.show();
		tapLink(findWebView(view), "/landing/inters");
		shadowOf(Looper.getMainLooper()).idle();
		// The tap sends a second message, with what 2, to the same handler that received the view.
		assertEquals("[1, 2]", kept.whats.toString());
		view.stop();
		assertNull(findWebView(view));

		manager("inters-none").requestIntersMatchParent(false, kept, 720, 1280);
		Wait.until(() -> kept.whats.size() == 3);
		// A key whose server answer has no ad reaches the handler with what -1 instead of a view.
		assertEquals(-1, (int) kept.whats.get(2));
	}

	@Test
	public void matchParentImageAdWithABlankColourShowsItsImage() {
		Kept kept = new Kept();
		manager("inters-image").requestIntersMatchParent(false, kept, 720, 1280);
		Wait.until(() -> kept.whats.size() == 1);
		AdlibIntersMatchParentSmart view = (AdlibIntersMatchParentSmart) kept.objects.get(0);
		activity.setContentView(view);
		view.show();
		// The image ad is shown as an AdlibExIntersImageView even though its colour is blank.
		assertNotNull(find(view, AdlibExIntersImageView.class));
	}

	// Rules

	@Test
	public void anAdOlderThanTenMinutesIsNotShownAndNoAdFails() {
		List<String> seen = new ArrayList<String>();
		AdlibAdInterstitialListener listener = new AdlibAdInterstitialListener() {
			public void onReceiveAd() { seen.add("received"); }
			public void onFailedToReceiveAd() { seen.add("failed"); }
			public void onShowedAd() { seen.add("showed"); }
			public void onClosedAd() { seen.add("closed"); }
		};
		AdlibAdInterstitial stale = new AdlibAdInterstitial(activity, "inters-stale");
		managers.add(stale.adCore);
		stale.setAdlibAdListener(listener);
		stale.requestAd();
		Wait.until(() -> seen.contains("received"));
		stale.showAd();
		// The ad for "inters-stale" is reported as received, but showAd starts no screen for it.
		assertNull(startedScreen());

		AdlibAdInterstitial none = new AdlibAdInterstitial(activity, "inters-none");
		managers.add(none.adCore);
		none.setAdlibAdListener(listener);
		none.requestAd();
		Wait.until(() -> seen.contains("failed"));
		// A key with no ad yields failed. The stale ad added neither showed nor closed.
		assertEquals("[received, failed]", seen.toString());
	}

	@Test
	public void startAndExitInterstitialsShowOnceADay() {
		// The "daily" settings make the start and exit interstitials subject to a once-a-day
		// limit; the wait below holds until the settings have reached the platform.
		server.settings = "daily";
		AdlibManager manager = manager("inters-exchange");
		Wait.until(AdlibPlatform.getInstance().settings::isInterstitialDisplayEnabled);
		manager.requestInterstitial(events);
		Wait.until(manager::isLoadedInterstitial);
		assertTrue(manager.showInterstitial("@exit"));
		startedScreen().onBackPressed();
		// Showing the "@exit" ad stores today's date, formatted yyyyMMdd, under
		// inters_display_date for the key.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
				AdlibPlatform.getInstance().getString(activity, "inters_display_date", "inters-exchange"));

		manager.requestInterstitial(events);
		Wait.until(manager::isLoadedInterstitial);
		// A second load on the same day is refused for "@start", while an empty position name
		// still shows it.
		assertFalse(manager.showInterstitial("@start"));
		assertTrue(manager.showInterstitial(""));
	}

	@Test
	public void houseEntryIsTriedAtTheSchedulePercentAndAllFailingEndsWith8526() {
		server.settings = "no-house";
		// A bound class without loadInterstitial fails its entry as an empty platform does.
		AdlibConfig.getInstance().bindPlatform("501", InterstitialTest.class.getName());
		AdlibManager manager = manager("inters-roll");
		// The "no-house" settings set the ad percent to 0; the load waits for that before it
		// starts.
		Wait.until(() -> AdlibPlatform.getInstance().settings.getAdPercent() == 0);
		manager.loadFullInterstitialAd(activity, events);
		Wait.until(() -> events.seen.contains("1:ADLIB711"));
		// The bound class fails the 501 entry, and the single inters request is then sent with
		// fallback=1, ending in "1:ADLIB711".
		assertEquals("[-1:501, 1:ADLIB711]", events.seen.toString());
		assertEquals(1, server.server.requests("/adlib/inters").size());
		assertEquals("1", server.server.requests("/adlib/inters").get(0).params.get("fallback"));
		assertTrue(shadowOf(findWebView(startedScreen().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("Fallback ad"));

		events.seen.clear();
		manager("inters-none").loadFullInterstitialAd(activity, events);
		Wait.until(() -> events.seen.contains("8526:null"));
		// For "inters-none" every entry fails; the roll reports "-1:ADLIB711" and then ends with
		// 8526.
		assertEquals("[-1:ADLIB711, 8526:null]", events.seen.toString());
	}

	@Test
	public void anAdTheScreenCannotShowIsReportedAndClosesIt() {
		// The screen is built from a hand-made intent whose data "{}" holds no ad. Registering
		// events under "screen_preload" first is what makes the screen's report reach events, as
		// the last check shows, and the screen finishes itself.
		AdlibPlatform.getInstance().registerHandler("screen_preload", events);
		Intent intent = new Intent(activity, AdlibDialogActivity.class).putExtra("type", "interstitial").putExtra("amc", "screen")
				.putExtra("preload", true).putExtra("adMode", 41).putExtra("data", "{}");
		AdlibDialogActivity screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals("[-1:null]", events.seen.toString());
	}

	/** A main-thread handler that keeps what each message carried. */
	static final class Kept extends Handler {
		final List<Integer> whats = new ArrayList<Integer>();
		final List<Object> objects = new ArrayList<Object>();

		Kept() {
			// Bound to the main looper, so messages are handled when that looper runs, on the
			// thread that makes the test's checks.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
			objects.add(msg.obj);
		}
	}
}
