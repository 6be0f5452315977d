/*
 * Tests the dialog ads an app's AdlibManager shows: an in-app AdlibDialogAd carrying a loaded HTML
 * ad, and the start, exit and campaign dialogs launched as AdlibDialogActivity screens. It also
 * tests the level, count and percent rules that pick one entry from a dialog list. Managers made
 * in a test are kept in managers so tearDown can destroy them. tearDown also empties the dialog
 * lists and resets appLevel, because DialogAdManager and AdlibConfig are shared instances reached
 * through getInstance and would carry state into the next test. Progress is checked by polling the
 * server's request log and the events recorder with Wait.until.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.adhost.test.Wait;
import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.dlg.DialogAdManager;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.DialogDynamicAdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialog jobs from an app's Activity against the stand-in dialog and dynamic ad server, then the dialog rules. */
@RunWith(RobolectricTestRunner.class)
public class DialogAdTest {
	DialogDynamicAdServer server;
	Activity activity;
	/**
	 * Records listener callbacks as strings in seen; the request test waits for "1:null" there.
	 */
	final AdlibTestSupport.Events events = new AdlibTestSupport.Events();
	/**
	 * Every manager a test creates; AdlibTestSupport.destroy tears them all down together.
	 */
	final List<AdlibManagerCore> managers = new ArrayList<AdlibManagerCore>();

	@Before
	public void setUp() throws Exception {
		server = new DialogDynamicAdServer(AdlibTestSupport.startServer());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		AdlibTestSupport.destroy(managers, activity);
		// Reloading the interstitial lists from an empty string keeps lists loaded by one test
		// from reaching the next.
		DialogAdManager.getInstance().loadInterstitials("");
		AdlibConfig.getInstance().appLevel = 0;
		server.stop();
	}

	/** The dialog screen the library started from the screen, created; null when none was started. */
	static AdlibDialogActivity dialogScreen(Intent intent) {
		// These asserts check that the intent targets AdlibDialogActivity with type "dialog".
		// Robolectric then builds the screen from that intent and runs it through setup.
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("dialog", intent.getStringExtra("type"));
		return Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
	}

	@Test
	public void adDialogShowsTheLoadedAdOnceAndReportsItsClickAndButton() {
		AdlibManager manager = AdlibTestSupport.manager(managers, activity, "dlg-ads");
		// No dialog ad is available until requestAdDialog has loaded one.
		assertFalse(manager.isAvailableAdDialog());
		manager.requestAdDialog(events);
		Wait.until(() -> events.seen.contains("1:null"));
		assertTrue(manager.isAvailableAdDialog());
		// The interstitial request asks with view=1.
		assertEquals("1", server.server.requests("/adlib/inters").get(0).params.get("view"));

		List<String> seen = new ArrayList<String>();
		manager.showAdDialog("Leaving?", "See you soon", "Bye", null, new AdlibDialogAdListener() {
			public void onButtonClick() { seen.add("button"); }
			public void onAdClick() { seen.add("ad"); }
		});
		AdlibDialogAd dialog = (AdlibDialogAd) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Showing the dialog uses up the loaded ad, so isAvailableAdDialog turns false at once.
		assertFalse(manager.isAvailableAdDialog());
		View root = dialog.getWindow().getDecorView();
		WebView webView = find(root, WebView.class);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Dialog ad"));
		// The impression is awaited rather than asserted immediately, because it reaches the
		// server after the dialog is already showing.
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());

		String link = server.server.url("/landing/dialog");
		// A true return means the dialog's client handles the link itself instead of letting the
		// web view navigate; the click request then carries the link as url.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		assertEquals(link, server.server.requests("/adlib/click").get(0).params.get("url"));

		Button button = find(root, Button.class);
		assertEquals("Bye", button.getText().toString());
		button.performClick();
		assertFalse(dialog.isShowing());
		// The ad click is reported before the button, and the button press also closed the dialog.
		assertEquals("[ad, button]", seen.toString());

		// Without a fresh ad the dialog shows its texts alone.
		manager.showAdDialog("Again", "No ad", "OK");
		assertNull(find(((AdlibDialogAd) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), WebView.class));
	}

	@Test
	public void startExitAndCampaignDialogsFollowTheConfig() {
		AdlibTestSupport.manager(managers, activity, "dlg-flow");
		// The "dlg-flow" config yields an "@exit" list and stores the campaign "spring" under the
		// key. On this first Activity no screen is started.
		assertTrue(DialogAdManager.getInstance().isDialogAvailable("@exit"));
		// A new campaign is kept, not shown.
		assertEquals("spring", AdlibPlatform.getInstance().getString(activity, "campaign", "dlg-flow"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The app's next screen: its start dialog 500 ms on, and the known campaign's dialog once its config is in.
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("dlg-flow");
		managers.add(manager);
		manager.onCreate(next);
		manager.onResume(next);
		// Advances the main looper by 500 ms so the delayed start dialog gets posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		List<Intent> started = new ArrayList<Intent>();
		// The two screens may start in either order, so each poll takes at most one started intent
		// until both are collected.
		Wait.until(() -> {
			Intent intent = shadowOf(next).getNextStartedActivity();
			if (intent != null)
				started.add(intent);
			return started.size() == 2;
		});
		// The campaign intent is the one carrying a "url" extra; the other one is the start
		// dialog.
		Intent start = started.get(0).hasExtra("url") ? started.get(1) : started.get(0);
		Intent campaign = started.get(0).hasExtra("url") ? started.get(0) : started.get(1);
		assertEquals("welcome", start.getStringExtra("did"));
		// Starting "welcome" raised its shown count to 1.
		assertEquals(1, DialogAdManager.getShownCount(next, "welcome"));
		assertEquals(server.server.url("/adlib/dialog?id=spring"),
				shadowOf(find(dialogScreen(campaign).getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		AdlibDialogActivity screen = dialogScreen(start);
		WebView page = find(screen.getWindow().getDecorView(), WebView.class);
		assertEquals(server.server.url("/adlib/dialog?id=welcome"), shadowOf(page).getLastLoadedUrl());
		String link = server.server.url("/landing/welcome");
		// Clicking a link in the start dialog sends the click to the server and finishes the
		// dialog screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		assertEquals(link, server.server.requests("/adlib/click").get(0).params.get("url"));
		assertTrue(screen.isFinishing());

		// Leaving the app shows the exit dialog.
		next.finish();
		// finish() comes first, so the pause happens on a finishing Activity, which is the leaving
		// case that starts the exit dialog.
		manager.onPause(next);
		Intent exit = shadowOf(next).getNextStartedActivity();
		assertEquals("bye", exit.getStringExtra("did"));
		assertEquals(1, DialogAdManager.getShownCount(next, "bye"));
		assertEquals(server.server.url("/adlib/dialog?id=bye"),
				shadowOf(find(dialogScreen(exit).getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void dialogsFollowLevelCountAndPercentInListOrder() throws Exception {
		AdlibManager manager = AdlibTestSupport.manager(managers, activity, "dlg-ads");
		// Replaces the lists with two: "@exit" holds three entries that are tried in order, and
		// "@four" holds one. Each entry has a level condition and a max show count; "never" also
		// has a percent of 0.
		DialogAdManager.getInstance().loadInterstitials("{\"@exit\": ["
				+ "{\"id\": \"high\", \"condition\": \">=5\", \"max\": 1},"
				+ "{\"id\": \"never\", \"condition\": \"x\", \"max\": 5, \"percent\": 0},"
				+ "{\"id\": \"low\", \"condition\": \"<=3\", \"max\": 2}],"
				+ "\"@four\": [{\"id\": \"four\", \"condition\": \"=4\", \"max\": 1}]}");

		// Level 2: "high" fails its level, "never" its percent; "low" shows twice, then nothing.
		AdlibConfig.getInstance().appLevel = 2;
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			// Each true result started a screen whose "did" extra names the entry that was chosen.
			if (manager.showDialogAd(activity, "@exit"))
				shown.add(shadowOf(activity).getNextStartedActivity().getStringExtra("did"));
		}
		assertEquals("[low, low]", shown.toString());
		// "@four" fails at level 2 because "=4" needs a level of exactly 4. "@none" has no list at
		// all.
		assertFalse(manager.showDialogAd(activity, "@four"));
		assertFalse(manager.showDialogAd(activity, "@none"));

		// Level 4 passes "=4" once; level 7 passes ">=5" once.
		AdlibConfig.getInstance().appLevel = 4;
		assertTrue(manager.showDialogAd(activity, "@four"));
		// The second "@four" fails because its count has reached its max of 1.
		assertFalse(manager.showDialogAd(activity, "@four"));
		AdlibConfig.getInstance().appLevel = 7;
		// At level 7, "high" is the first entry in the list that passes, so it is the one shown
		// and counted.
		assertTrue(manager.showDialogAd(activity, "@exit"));
		assertEquals(1, DialogAdManager.getShownCount(activity, "high"));

		// A count of -1 is never counted up, so that dialog has no limit.
		DialogAdManager.saveShownCount(activity, "high", -1);
		assertTrue(manager.showDialogAd(activity, "@exit"));
		assertEquals(-1, DialogAdManager.getShownCount(activity, "high"));
	}
}
