/*
 * Tests the interstitial in both forms the server returns. An MRAID creative is shown full size in
 * a dialog with a close button and a logo over it, and a video plays in AdActivity. Each case
 * loads through AdInterstitial, waits for isReady and then shows; for MRAID, the show helper takes
 * the frame and creative from the latest dialog and finishes the creative's page. The tests cover
 * the impression event, landing through AdActivity, closing by button, bridge or timer, hiding
 * after leaving the app, and the recorded screen callbacks.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.adhost.test.Wait;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.view.LogoView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

public class InterstitialTest extends TadTestBase {

	private AdInterstitial interstitial;
	private ViewGroup frame;
	private MraidView creative;

	private void load(String clientId) throws Exception {
		// ScreenListener records the callbacks in calls, and each test asserts their order.
		interstitial = new AdInterstitial(activity).setClientId(clientId).setListener(new ScreenListener());
		interstitial.loadAd();
		Wait.until(() -> interstitial.isReady());
	}

	/** Shows the loaded MRAID interstitial and finishes its creative's page; returns the dialog. */
	private Dialog show() throws Exception {
		interstitial.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content holds one frame; the tests take the creative from child 0, click
		// child 1 to close and expect the logo at child 2.
		frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		creative = (MraidView) frame.getChildAt(0);
		finishPage(creative);
		return dialog;
	}

	private TadController bridge() {
		return (TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME);
	}

	@Test
	public void mraidInterstitialShowsFullSizeSendsImpressionLeavesOnLandingAndClosesFromTheCreative() throws Exception {
		installBrowser("com.example.browser");
		load("AX0000001");
		Dialog dialog = show();

		assertTrue(dialog.isShowing());
		assertEquals(server.server.url("/tad/interstitial.html"), shadowOf(creative).getLastLoadedUrl());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, creative.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, creative.getLayoutParams().height);
		assertTrue(frame.getChildAt(2) instanceof LogoView);
		assertEquals("rid-1", event(0).getString("x_rid"));
		assertEquals("prod-interstitial", event(0).getString("x_products"));

		bridge().open("http://shop.adplatform.example/landing");
		shadowOf(Looper.getMainLooper()).idle();
		Intent landing = shadowOf(activity).getNextStartedActivity();
		// A landing opened from an interstitial uses the OLDEST browser choice.
		assertArrayEquals(new String[] { "OLDEST" }, landing.getStringArrayExtra(AdActivity.LANDING_BROWSER));
		// Creating AdActivity from the captured intent runs the landing itself, which produces the
		// leave callback while the dialog stays up.
		Robolectric.buildActivity(AdActivity.class, landing).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());

		bridge().close();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// leave falls between present and dismiss because the dialog outlives the landing.
		assertEquals(Arrays.asList("willLoad", "loaded", "present", "leave", "dismiss"), calls);
	}

	@Test
	public void closeButtonDismissesAndAHiddenOnLeaveInterstitialClosesOnReturn() throws Exception {
		load("AX0000001");
		Dialog dialog = show();
		// Child 1 of the frame is the close button.
		frame.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("willLoad", "loaded", "present", "dismiss"), calls);

		installBrowser("com.example.browser");
		// The same AdInterstitial is loaded again; with auto-close after leaving set, the landing
		// hides the frame instead of closing the dialog at once.
		interstitial.setAutoCloseAfterLeaveApplication(true).loadAd();
		Wait.until(() -> interstitial.isReady());
		dialog = show();
		bridge().open("http://shop.adplatform.example/landing");
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, frame.getVisibility());
		// Regaining window focus marks the return from the landing, and only then does the hidden
		// interstitial dismiss.
		dialog.onWindowFocusChanged(true);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void autoCloseDismissesFiveSecondsAfterLoadUnlessTouched() throws Exception {
		load("AX0000001");
		interstitial.setAutoCloseWhenNoInteraction(true);
		Dialog dialog = show();
		// Idling 4900 ms and then 200 ms more places the auto-close at five seconds, within 100 ms
		// either way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(dialog.isShowing());

		interstitial.loadAd();
		Wait.until(() -> interstitial.isReady());
		dialog = show();
		long now = SystemClock.uptimeMillis();
		// A down event on the creative counts as interaction, so the dialog is still showing ten
		// idle seconds later.
		creative.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void videoInterstitialPlaysInAdActivityReportsScreensAndFinishesAtTheEndOrOnError() throws Exception {
		load("AX0000002");
		// A video ad starts AdActivity directly instead of a dialog, and the impression event is
		// already sent once showAd returns.
		interstitial.showAd();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("rid-1", event(0).getString("x_rid"));

		ActivityController<AdActivity> player = Robolectric.buildActivity(AdActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.get().getRequestedOrientation());
		ViewGroup content = player.get().findViewById(android.R.id.content);
		// The player's VideoView is the first child of the first child of the activity's content.
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals(server.server.url("/tad/video.mp4"), video.getVideoURIString());
		assertEquals(Arrays.asList("willLoad", "loaded", "present"), calls);

		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
		// dismiss is recorded only once the finishing activity is paused, not at completion
		// itself.
		player.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("willLoad", "loaded", "present", "dismiss"), calls);

		AdActivity failing = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		ViewGroup failingContent = failing.findViewById(android.R.id.content);
		// A second player shows that an error, whatever its codes, also finishes the activity.
		shadowOf((VideoView) ((ViewGroup) failingContent.getChildAt(0)).getChildAt(0)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(failing.isFinishing());
	}
}
