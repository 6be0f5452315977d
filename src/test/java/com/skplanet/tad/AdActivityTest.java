/*
 * Checks the landing screen AdActivity through the intents it starts, using the banner, activity
 * and calls list from TadTestBase. The calendar test follows a creative's bridge call to the
 * request intent, then feeds that intent to a new AdActivity to see the editor it opens. The
 * browser test builds landing intents directly and reads which browser package is picked for a
 * given preferred list.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdActivityTest extends TadTestBase {

	@Test
	public void creativeCalendarRequestOpensTheCalendarEditorThroughAdActivity() throws Exception {
		AdView adView = banner("AX0000001");
		adView.loadAd();
		MraidView creative = showCreative(adView);
		// Callbacks from loading and showing are dropped so the final list holds only what the
		// calendar request caused.
		calls.clear();
		((TadController) shadowOf(creative).getJavascriptInterface(MraidView.BRIDGE_NAME))
				.createCalendarEvent("Sale", "Spring sale", "Seoul", "1767225600000", "1767232800000");
		// Idling lets the bridge call's main-looper work start the AdActivity request.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(activity).getNextStartedActivity();
		// A default of 0 makes a missing landing type fail the comparison.
		assertEquals(AdActivity.CREATE_CALENDAR, request.getIntExtra(AdActivity.LANDING_TYPE, 0));

		// Only created: that is enough for AdActivity to read the request and start the editor.
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, request).create().get();
		Intent editor = shadowOf(adActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		assertEquals("vnd.android.cursor.item/event", editor.getType());
		// Begin and end arrive as strings over the bridge and come out as long extras.
		assertEquals(1767225600000L, editor.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1767232800000L, editor.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Sale", editor.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Seoul", editor.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper has run, the listener has seen clicked, present and leave, in that
		// order.
		assertEquals(Arrays.asList("clicked", "present", "leave"), calls);
	}

	/** The browser AdActivity opens a landing with, for this preferred-browser list. */
	private String browserFor(String... preferred) {
		// The landing URL stays fixed; only the preferred list changes between calls.
		Intent landing = new Intent(activity, AdActivity.class).putExtra(AdActivity.LANDING_TYPE, AdActivity.LANDING_OPEN)
				.putExtra(AdActivity.LANDING_URL, "http://shop.adplatform.example/landing").putExtra(AdActivity.LANDING_BROWSER, preferred);
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, landing).create().get();
		Intent browser = shadowOf(adActivity).getNextStartedActivity();
		// A browser intent with no component yields null.
		return browser.getComponent() == null ? null : browser.getComponent().getPackageName();
	}

	@Test
	public void browserChoiceFollowsThePreferredListInOrder() throws Exception {
		installBrowser("com.example.newer");
		installBrowser("com.example.older");
		// Install times make com.example.older the oldest of the two installed browsers.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.example.newer").firstInstallTime = 2000;
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.example.older").firstInstallTime = 1000;
		String defaultBrowser = activity.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.google.com")), 0).activityInfo.packageName;

		// Entries are tried in order and absent packages skipped: OLDEST picks the earliest
		// installed, a listed package picks itself, PREFERRED gives the system default for a web
		// URL, and a list of only absent packages leaves no component.
		assertEquals("com.example.older", browserFor("com.example.absent", "OLDEST", "com.example.newer"));
		assertEquals("com.example.newer", browserFor("com.example.absent", "com.example.newer", "OLDEST"));
		assertEquals(defaultBrowser, browserFor("PREFERRED", "OLDEST"));
		assertEquals(null, browserFor("com.example.absent"));
	}
}
