/*
 * Robolectric tests drive the JavaScript bridge that a banner's MRAID creative calls. They check
 * what the bridge answers, which event GETs it sends and which landing intents it starts. They
 * also check how resize, expand and close change the creative's size, its state and the listener
 * calls. Each test starts from a banner for AX0000001 that setup has loaded and shown, with the
 * recorded calls then cleared.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.adhost.test.Wait;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CreativeBridgeTest extends TadTestBase {

	private AdView adView;
	private MraidView creative;
	private TadController bridge;

	@Before
	public void showBanner() throws Exception {
		adView = banner("AX0000001");
		adView.loadAd();
		creative = showCreative(adView);
		// The bridge is the object the creative exposes to its page under BRIDGE_NAME, so calls
		// here reach the same instance the page script would use.
		bridge = (TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME);
		// Clearing after showCreative drops the load and show callbacks, so every call list
		// asserted below holds only what the bridge triggered.
		calls.clear();
	}

	@Test
	public void bridgeAnswersAppAndDeviceInfoAndSendsEventCodes() throws Exception {
		assertEquals("AX0000001", bridge.getClientId());
		assertEquals("3.16.0", bridge.getSdkVersion());
		assertEquals(SdkContext.getInstance(activity).said, bridge.getDeviceId());
		// Empty strings are the answers when there is no advertising id and when the named package
		// is not installed.
		assertEquals("", bridge.getGoogleAdvertisingId());
		assertEquals("", bridge.getAppVersionName("com.example.absent"));

		bridge.sendEventCode(7);
		bridge.sendEventCodeWithProducts(8, "prod-x");
		assertEquals("rid-1", event(7).getString("x_rid"));
		// Event 7 carries the products of the served banner ad, while event 8 carries the products
		// passed in explicitly.
		assertEquals("prod-banner", event(7).getString("x_products"));
		assertEquals("prod-x", event(8).getString("x_products"));
	}

	@Test
	public void downloadApplicationOpensTheMarketLinkThroughAdActivityAndReportsTheScreens() throws Exception {
		installBrowser("com.example.browser");
		bridge.downloadApplication(new JSONObject().put("tstore", "").put("market", "http://market.adplatform.example/app")
				.put("alternative", "http://alt.adplatform.example").toString());
		// Idling the main looper runs the work the bridge posted, and that work is what starts the
		// landing activity.
		shadowOf(Looper.getMainLooper()).idle();

		Intent landing = shadowOf(activity).getNextStartedActivity();
		// The market link is opened with the PREFERRED browser choice, whereas the interstitial's
		// open uses OLDEST.
		assertArrayEquals(new String[] { "PREFERRED" }, landing.getStringArrayExtra(AdActivity.LANDING_BROWSER));
		landAndReturn(landing, "http://market.adplatform.example/app");
	}

	@Test
	public void redirectEventCodeSendsTheEventAndOpensTheLanding() throws Exception {
		installBrowser("com.example.browser");
		bridge.redirectEventCode(9, "http://shop.adplatform.example/item");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("rid-1", event(9).getString("x_rid"));
		assertEquals("http://shop.adplatform.example/item", shadowOf(activity).getNextStartedActivity().getStringExtra(AdActivity.LANDING_URL));
	}

	@Test
	public void resizeAndExpandRaiseTheirCallbacksAndCloseUndoesThem() throws Exception {
		bridge.resize(300, 250);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup.LayoutParams size = creative.getLayoutParams();
		assertEquals(300, size.width);
		assertEquals(MraidView.MraidState.RESIZED, creative.getState());
		bridge.close();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing a resized creative restores the width the banner had before the resize.
		assertEquals(320, creative.getLayoutParams().width);

		bridge.expand("");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MraidView.MraidState.EXPANDED, creative.getState());
		// The expanded creative is a separate MraidView held by the expand dialog and read through
		// private fields; its page is finished so it acts as a loaded creative.
		MraidView expanded = field(field(creative, "expandDialog"), "mraidView");
		finishPage(expanded);
		bridge.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MraidView.MraidState.DEFAULT, creative.getState());
		// expandClosed arrives after the dialog is dismissed and not on this thread, so the test
		// waits for it before comparing the whole list.
		Wait.until(() -> calls.contains("expandClosed"));
		// Resize and expand each report their own open and close, and the dialog's present and
		// dismiss fall between expanded and expandClosed.
		assertEquals(Arrays.asList("resized", "resizeClosed", "expanded", "clicked", "present", "dismiss", "expandClosed"), calls);
		// The expanded view reports how long it was open (20000 + s when dismissed).
		assertEquals("rid-1", event(20000).getString("x_rid"));
		// The expanded view counts no second impression.
		assertEquals(1, server.events().stream().filter(e -> e.optString("k_event").equals("0")).count());
	}

	@Test
	public void touchingTheBannerRestartsTheRefreshCountdown() throws Exception {
		// timerStartTime and remainingTime are private AdView fields read by reflection; the 20 ms
		// sleep makes a restarted start time strictly later.
		long started = field(adView, "timerStartTime");
		Thread.sleep(20);
		creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue((Long) field(adView, "timerStartTime") > started);
		// After the touch, the countdown is back at the full 20000 ms instead of whatever was
		// left.
		assertEquals(20000L, (long) (Long) field(adView, "remainingTime"));
	}
}
