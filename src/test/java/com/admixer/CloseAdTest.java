/*
 * Covers CloseAd under an interstitial key: loading through an adapter able to serve close ads,
 * and the dialog shown when nothing was loaded. Each test runs create() first, which builds the
 * CloseAd and makes this class its listener.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CloseAdTest extends AdMixerTestBase {
	CloseAd closeAd;

	void create() {
		closeAd = new CloseAd(activity);
		closeAd.setAdInfo(new AdInfo("interstitial-key"), activity);
		closeAd.setCloseAdListener(this);
	}

	@Test
	public void closeAdLoadsThroughCapableAdapterAndShowsOnBack() {
		create();
		closeAd.startCloseAd();
		// adam comes first in the config but can't serve close ads
		runUntil(() -> events.size() == 1);
		assertEquals("received:cauly", events.get(0));

		// show returns true and puts up an AlertDialog. Its positive button yields left:cauly,
		// after shown:cauly.
		assertTrue(closeAd.show(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		runUntil(() -> logs("imp").size() == 1);
		// The impression log for a shown close ad carries close_ad set to 1 and the serving
		// adapter's name.
		assertEquals("1", logs("imp").get(0).params.get("close_ad"));
		assertEquals("cauly", logs("imp").get(0).params.get("adnet_succ"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> events.size() == 3);

		assertEquals(Arrays.asList("received:cauly", "shown:cauly", "left:cauly"), events);
	}

	@Test
	public void fallbackDialogFromAdInfoTextsWhenNothingLoaded() {
		create();
		// startCloseAd is never called here, yet show still returns true with a dialog built from
		// the AdInfo texts.
		assertTrue(closeAd.show(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit?", shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runUntil(() -> events.size() == 1);
		// No adapter served, so the adapter name arrives as null and the tag reads right:null.
		assertEquals(Arrays.asList("right:null"), events);
	}
}
