/*
 * Each test starts a banner with its own app key and reads the order of events and the adnet_fail
 * and adnet_succ values of the impression log.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adhost.stub.StubServer;

import java.util.Arrays;

import org.junit.Test;

/** Which adapter a banner slot takes, and how it moves on from one that fails or stays silent. */
public class AdapterSelectionTest extends AdMixerTestBase {

	@Test
	public void failedAdapterFallsOverToNextAndIsLogged() {
		startBanner("fallover-key");
		runUntil(() -> logs("imp").size() == 1);

		assertEquals(Arrays.asList("received:adam"), events);
		StubServer.Request imp = logs("imp").get(0);
		assertEquals("cauly", imp.params.get("adnet_fail"));
		assertEquals("adam", imp.params.get("adnet_succ"));
	}

	@Test
	public void allAdaptersFailingReportsFailureAtReloadTime() {
		startBanner("nofill-key");
		runUntil(() -> logs("imp").size() == 1);
		// Failed networks are joined with commas in the order they were tried.
		assertEquals("cauly,adam", logs("imp").get(0).params.get("adnet_fail"));
		// The impression log has been sent, yet no callback has come; the failure arrives only
		// after the clock moves on by 20 s.
		assertTrue(events.isEmpty());

		advance(20);
		runUntil(() -> !events.isEmpty());
		assertEquals("failed:-2147483645", events.get(0));
	}

	@Test
	public void silentAdapterTimesOutAfterSevenSeconds() {
		startBanner("silent-key");
		runUntil(() -> "cauly".equals(adView.getLoadingAdapterName()));
		// Six seconds of silence still leave cauly loading with no event. The seventh second times
		// it out, adam is tried and cauly is logged as failed.
		advance(6);
		assertTrue(events.isEmpty());

		advance(1);
		runUntil(() -> logs("imp").size() == 1);
		assertEquals(Arrays.asList("received:adam"), events);
		assertEquals("cauly", logs("imp").get(0).params.get("adnet_fail"));
	}

	@Test
	public void priorityPortionSharesSlotsByPortion() {
		startBanner("portion-key");
		runUntil(() -> events.size() == 1);
		// Each 30 s advance brings one more slot, so three slots give three received events to
		// compare.
		advance(30);
		runUntil(() -> events.size() == 2);
		advance(30);
		runUntil(() -> events.size() == 3);

		assertEquals(Arrays.asList("received:cauly", "received:adam", "received:cauly"), events);
	}

	@Test
	public void defaultAppCodeServesEntryWithoutOne() {
		// Set before startBanner, so it is in place when the banner loads; with it, cauly serves
		// the key whose entry has no app code of its own.
		AdMixerManager.getInstance().setAdapterDefaultAppCode("cauly", "cauly-fill");
		startBanner("no-code-key");
		runUntil(() -> events.size() == 1);

		assertEquals(Arrays.asList("received:cauly"), events);
	}
}
