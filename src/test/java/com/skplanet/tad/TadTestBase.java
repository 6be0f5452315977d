package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.controller.PolicyManager;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.stub.TadAdServer;
import com.skplanet.tad.view.LogoView;

import com.adhost.test.Wait;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An app Activity with the package pointed at the stand-in ad server; SDK singletons reset per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class TadTestBase {

	protected TadAdServer server;
	protected Activity activity;
	/** Listener callbacks in order, as method names. */
	protected final List<String> calls = new ArrayList<String>();
	/** The banners this test made: destroyed after it, or their refresh timers fire into later tests. */
	protected final List<AdView> banners = new ArrayList<AdView>();

	@Before
	public void startTad() throws Exception {
		Field instance = SdkContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field cache = PolicyManager.class.getDeclaredField("policyCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();

		server = new TadAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkContext sdk = SdkContext.getInstance(activity);
		sdk.requestUrl = server.requestUrl();
		sdk.policyUrl = server.policyUrl();
		sdk.eventUrl = server.eventUrl();
	}

	@After
	public void stopTad() {
		for (AdView adView : banners)
			adView.destroyAd();
		server.stop();
	}

	/** Declares a browser app for http links, as a device has. */
	protected void installBrowser(String packageName) {
		ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	/**
	 * Runs AdActivity on a landing intent: it opens the URL in the browser (clicked, present, leave), and closes
	 * when the app regains focus after its 250 ms grace (dismiss).
	 */
	protected void landAndReturn(Intent landing, String url) throws InterruptedException {
		assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
		assertEquals(url, landing.getStringExtra(AdActivity.LANDING_URL));
		ActivityController<AdActivity> adActivity = Robolectric.buildActivity(AdActivity.class, landing).create();
		assertEquals(url, shadowOf(adActivity.get()).getNextStartedActivity().getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("clicked", "present", "leave"), calls);

		Thread.sleep(300);
		adActivity.get().onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adActivity.get().isFinishing());
		assertEquals(Arrays.asList("clicked", "present", "leave", "dismiss"), calls);
	}

	/** The creative page has loaded in view, as the WebView reports it. */
	protected static void finishPage(MraidView view) {
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected AdView banner(String clientId) {
		AdView adView = new AdView(activity);
		banners.add(adView);
		adView.setClientId(clientId).setListener(new BannerListener());
		activity.setContentView(adView);
		return adView;
	}

	/** Waits for the banner's creative, finishes its page and waits for the swap to end (logo shown). */
	protected MraidView showCreative(AdView adView) {
		Wait.until(() -> field(adView, "nextView") != null);
		MraidView creative = field(adView, "nextView");
		finishPage(creative);
		untilAnimated(() -> adView.getChildCount() == 2 && adView.getChildAt(1) instanceof LogoView);
		return creative;
	}

	/** Waits until the stand-in server has received an event with this code. */
	protected JSONObject event(int code) {
		Wait.until(() -> server.events().stream().anyMatch(e -> e.optString("k_event").equals("" + code)));
		return server.events().stream().filter(e -> e.optString("k_event").equals("" + code)).findFirst().get();
	}

	/** Waits while view animations advance frame by frame. */
	protected static void untilAnimated(BooleanSupplier condition) {
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected class BannerListener implements AdListener {
		public void onAdClicked() { calls.add("clicked"); }
		public void onAdDismissScreen() { calls.add("dismiss"); }
		public void onAdExpandClosed() { calls.add("expandClosed"); }
		public void onAdExpanded() { calls.add("expanded"); }
		public void onAdFailed(AdRequest.ErrorCode errorCode) { calls.add("failed " + errorCode); }
		public void onAdLeaveApplication() { calls.add("leave"); }
		public void onAdLoaded() { calls.add("loaded"); }
		public void onAdPresentScreen() { calls.add("present"); }
		public void onAdResizeClosed() { calls.add("resizeClosed"); }
		public void onAdResized() { calls.add("resized"); }
		public void onAdWillLoad() { calls.add("willLoad"); }
	}

	/** The interstitial and floating listeners: the banner's callbacks and the floating close. */
	protected class ScreenListener extends BannerListener implements AdInterstitialListener, AdFloatingListener {
		public void onAdClosed(boolean closedByCreative) { calls.add("closed " + closedByCreative); }
	}
}
