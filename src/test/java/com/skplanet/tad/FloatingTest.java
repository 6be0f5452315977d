/*
 * Tests the floating ad, which AdFloating loads and then attaches over the activity's content
 * view, with the MRAID creative as its first child and its position set by margins given in dp. A
 * close requested by the app reports closed false, and a close requested by the creative's bridge
 * reports closed true. Positions are clamped so the 100 dp ad stays inside the content. An
 * auto-close timer, bounded to five to ten seconds, removes the ad after each show.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.adhost.test.Wait;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FloatingTest extends TadTestBase {

	private AdFloating floating;
	private MraidView creative;

	@Before
	public void createFloating() {
		// ScreenListener records the callbacks in calls, and each test compares their order.
		floating = new AdFloating(activity).setClientId("AX0000001").setParentWindow(activity.getWindow()).setListener(new ScreenListener());
	}

	/** Loads a floating ad over the activity's window and shows it at (x, y) dp once its page has loaded. */
	private void show(int x, int y) throws Exception {
		floating.loadAd();
		Wait.until(() -> floating.isReady());
		floating.showAd(x, y);
		// The creative is read from a private field after showAd, and its page is finished so it
		// acts as a loaded page.
		creative = field(floating, "mraidView");
		finishPage(creative);
	}

	private FrameLayout.LayoutParams position() {
		return (FrameLayout.LayoutParams) floating.getLayoutParams();
	}

	private int px(int dp) {
		// Converts dp to pixels by adding 0.5 before truncating; at density 1.5, 10 dp gives 15.5,
		// which truncates to 15.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + .5f);
	}

	@Test
	public void floatingAdShowsOverTheWindowMovesAndClosesFromTheAppOrTheCreative() throws Exception {
		show(10, 20);
		assertSame(activity.findViewById(android.R.id.content), floating.getParent());
		assertSame(creative, floating.getChildAt(0));
		// The ad is 100 dp wide, the same 100 dp that the clamping test subtracts on both axes.
		assertEquals(px(100), position().width);
		assertEquals(px(10), position().leftMargin);
		assertEquals(px(20), position().topMargin);
		// The creative loads banner.html from the stub server, and its impression event carries
		// the floating ad's products.
		assertEquals(server.server.url("/tad/banner.html"), shadowOf(creative).getLastLoadedUrl());
		assertEquals("prod-floating", event(0).getString("x_products"));

		floating.moveAd(30, 40);
		assertEquals(px(30), position().leftMargin);
		assertEquals(px(40), position().topMargin);

		floating.closeAd();
		assertNull(floating.getParent());
		// closed false marks a close the app asked for.
		assertEquals(Arrays.asList("willLoad", "loaded", "closed false"), calls);

		show(0, 0);
		((TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME)).close();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(floating.getParent());
		// closed true marks a close the creative asked for through its bridge.
		assertEquals(Arrays.asList("willLoad", "loaded", "closed false", "willLoad", "loaded", "closed true"), calls);
	}

	@Test
	public void positionIsClampedToTheRightAndBottomEdgesOfTheContent() throws Exception {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		int top = activity.findViewById(android.R.id.content).getTop();
		show(10000, 10000);
		// Both margins are clamped so the ad's right and bottom edges meet the content's; the
		// vertical bound subtracts the content's top because margins are measured inside the
		// content view.
		assertEquals(screen.widthPixels - px(100), position().leftMargin);
		assertEquals(screen.heightPixels - top - px(100), position().topMargin);

		floating.moveAd(10000, 5);
		assertEquals(screen.widthPixels - px(100), position().leftMargin);
		// Clamping one axis leaves the other margin as given.
		assertEquals(px(5), position().topMargin);
	}

	/** Shows the ad with this auto-close setting and checks that it closes after exactly closeMs. */
	private void assertAutoClosesAfter(int seconds, long closeMs) throws Exception {
		floating.setAutoClose(seconds);
		show(0, 0);
		// Idling to 100 ms before closeMs and then 100 ms past it pins the close inside that 200
		// ms window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(closeMs - 100));
		assertSame(creative, floating.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(floating.getParent());
	}

	@Test
	public void autoCloseIsBoundedToFiveToTenSecondsAndCountsFromTheLatestShow() throws Exception {
		// An ad closed by the app before its auto-close leaves no close pending for the next one.
		floating.setAutoClose(5);
		show(0, 0);
		// Closing at two seconds cancels the pending five-second close; a close still pending
		// would fire three seconds into the next show and fail the first check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		floating.closeAd();
		// A requested 1 second is raised to the 5-second floor, and 60 seconds is cut to the
		// 10-second ceiling.
		assertAutoClosesAfter(1, 5000);
		assertAutoClosesAfter(60, 10000);
		assertEquals(Arrays.asList("willLoad", "loaded", "closed false", "willLoad", "loaded", "closed false", "willLoad", "loaded", "closed false"), calls);
	}
}
