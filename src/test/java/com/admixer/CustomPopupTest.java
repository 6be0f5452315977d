/*
 * Starts the custom popup with a key, checks one page that has a popup and one that has none, and
 * records every CustomPopupListener callback as a tag in events.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.admixer.stub.AdMixerServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CustomPopupTest extends AdMixerTestBase implements CustomPopupListener {

	@After
	public void stopPopup() {
		// CustomPopup is driven through static methods, so it is stopped after each test to keep a
		// running popup from reaching the next one.
		CustomPopup.stopCustomPopup();
	}

	@Test
	public void pageWithPopupShowsItAndOtherPageHasNone() {
		CustomPopup.setCustomPopupListener(this);
		CustomPopup.startCustomPopup(activity, "popup-key");
		// Pages are checked only after started has arrived, and the popup request must carry the
		// app key.
		runUntil(() -> events.contains("started"));
		assertEquals("popup-key", stub.requests(AdMixerServer.POPUP).get(0).params.get("app_key"));

		CustomPopup.checkPopupPage(activity, "main");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Five events are started plus willShow, show, willClose and close for main. settings is
		// checked only after these, so none comes last.
		runUntil(() -> events.size() == 5);
		CustomPopup.checkPopupPage(activity, "settings");

		assertEquals(Arrays.asList("started", "willShow:main", "show:main", "willClose:main", "close:main", "none"), events);
	}

	@Override
	public void onStartedCustomPopup() {
		events.add("started");
	}

	@Override
	public void onWillShowCustomPopup(String pageName) {
		events.add("willShow:" + pageName);
	}

	@Override
	public void onShowCustomPopup(String pageName) {
		events.add("show:" + pageName);
	}

	@Override
	public void onWillCloseCustomPopup(String pageName) {
		events.add("willClose:" + pageName);
	}

	@Override
	public void onCloseCustomPopup(String pageName) {
		events.add("close:" + pageName);
	}

	@Override
	public void onHasNoCustomPopup() {
		events.add("none");
	}
}
