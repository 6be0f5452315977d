/*
 * Tests the request policy that can deny an ad request before it is sent. For each client, the SDK
 * downloads a snapshot with a revision and rules: reject by SDK version, a device id blacklist,
 * and request and daily frequency caps. It also keeps a history of past requests, and canAdRequest
 * weighs a new request against both. The first tests go end to end through a banner; the rest save
 * a snapshot and a history directly and then ask canAdRequest.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adhost.test.Wait;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.controller.PolicyHistory;
import com.skplanet.tad.controller.PolicyManager;
import com.skplanet.tad.controller.PolicySnapshot;

import java.util.Arrays;

import org.junit.Test;

public class PolicyTest extends TadTestBase {

	private void loadExpectingDenial(String clientId) throws Exception {
		calls.clear();
		banner(clientId).loadAd();
		// A request denied by policy reaches the listener as INVALID_REQUEST.
		Wait.until(() -> calls.contains("failed INVALID_REQUEST"));
	}

	@Test
	public void downloadedBlacklistDeniesTheRequestBeforeItIsSent() throws Exception {
		loadExpectingDenial("AX00000B1");
		assertEquals("AX00000B1", server.policyRequests().get(0).getString("m_client_id"));
		// The policy was fetched for this client, but no ad request followed, and revision 1 is
		// now stored for it.
		assertTrue(server.adRequests().isEmpty());
		assertEquals(1, PolicyManager.getRevision(activity, "AX00000B1"));
	}

	@Test
	public void downloadedSdkRejectDeniesThisSdkVersion() throws Exception {
		loadExpectingDenial("AX00000S1");
		// The denial is made on the SDK's own version before any ad request goes out.
		assertTrue(server.adRequests().isEmpty());
	}

	@Test
	public void requestCapDeniesTheSecondRequestInItsWindow() throws Exception {
		banner("AX00000R1").loadAd();
		Wait.until(() -> calls.contains("loaded"));
		// The first request succeeds and fills the window; the second is denied without fetching
		// the policy again, so each server counts one request.
		loadExpectingDenial("AX00000R1");
		assertEquals(1, server.adRequests().size());
		assertEquals(1, server.policyRequests().size());
	}

	@Test
	public void impressionCapDeniesRequestsOnceTheDailyImpressionIsShown() throws Exception {
		AdView adView = banner("AX00000I1");
		adView.loadAd();
		showCreative(adView);
		// Waiting for the impression event makes sure the shown impression is counted before the
		// next request is weighed.
		event(0);
		loadExpectingDenial("AX00000I1");
		assertEquals(1, server.adRequests().size());
	}

	private boolean allowedWith(PolicySnapshot snapshot, PolicyHistory history) {
		// Deleting first discards whatever an earlier call stored for this client; the snapshot
		// and history saved next are what canAdRequest reads.
		PolicyManager.delete(activity, "AX0000077");
		snapshot.revision = 1;
		PolicyManager.save(activity, "AX0000077", snapshot);
		PolicyManager.save(activity, "AX0000077", history);
		return PolicyManager.canAdRequest(activity, "AX0000077");
	}

	@Test
	public void rejectAppliesOnlyToTheSdkVersionsItNames() {
		// Empty ends are open and versions are compared with the SDK's 3.16.0: from 3.17, up to
		// 3.15.9 and 3.0 to 3.9 all miss it, so each request is allowed.
		for (String[] range : new String[][] { { "3.17", "" }, { "", "3.15.9" }, { "3.0", "3.9" } }) {
			PolicySnapshot snapshot = new PolicySnapshot();
			snapshot.rules.reject.sdkFrom = range[0];
			snapshot.rules.reject.sdkTo = range[1];
			snapshot.rules.reject.weight = 0;
			assertTrue(Arrays.toString(range), allowedWith(snapshot, new PolicyHistory()));
		}
		// 3.16 as a lower bound, 3.16.0 as an upper bound and 3.9 to 3.16.1 all include 3.16.0, so
		// both ends are inclusive and 3.9 sorts below 3.16 part by part, not as text.
		for (String[] range : new String[][] { { "3.16", "" }, { "", "3.16.0" }, { "3.9", "3.16.1" } }) {
			PolicySnapshot snapshot = new PolicySnapshot();
			snapshot.rules.reject.sdkFrom = range[0];
			snapshot.rules.reject.sdkTo = range[1];
			snapshot.rules.reject.weight = 0;
			assertFalse(Arrays.toString(range), allowedWith(snapshot, new PolicyHistory()));
		}
		PolicySnapshot listed = new PolicySnapshot();
		// A listed version must match exactly: 3.15.0 leaves the request allowed, and adding
		// 3.16.0 denies it.
		listed.rules.reject.sdks.add("3.15.0");
		listed.rules.reject.weight = 0;
		assertTrue(allowedWith(listed, new PolicyHistory()));
		listed.rules.reject.sdks.add("3.16.0");
		assertFalse(allowedWith(listed, new PolicyHistory()));
	}

	@Test
	public void blacklistedDeviceIdIsDeniedAndFullWeightIsAllowed() {
		PolicySnapshot snapshot = new PolicySnapshot();
		// A request frequency weight of 100 allows the request, so in this test only the blacklist
		// decides.
		snapshot.rules.reqFrequency.weight = 100;
		snapshot.rules.blacklist.duids.add("another-device");
		assertTrue(allowedWith(snapshot, new PolicyHistory()));
		snapshot.rules.blacklist.duids.add(SdkContext.getInstance(activity).said);
		assertFalse(allowedWith(snapshot, new PolicyHistory()));
	}

	@Test
	public void dailyCountsFromAnEarlierDayDoNotDeny() {
		PolicySnapshot snapshot = new PolicySnapshot();
		snapshot.rules.reqFrequency.dailyLimit = 3;
		PolicyHistory history = new PolicyHistory();
		history.reqDailyCount = 3;
		// A count equal to the daily limit on today's stamp denies; moving the stamp back a day
		// makes the count belong to an earlier day.
		history.dayStamp = System.currentTimeMillis();
		assertFalse(allowedWith(snapshot, history));
		history.dayStamp -= 24L * 3600 * 1000;
		assertTrue(allowedWith(snapshot, history));
	}

	@Test
	public void requestWindowOpensAgainOnceItsOldestRequestIsOlderThanTheWindow() {
		PolicySnapshot snapshot = new PolicySnapshot();
		snapshot.rules.reqFrequency.limit = 2;
		snapshot.rules.reqFrequency.windowSeconds = 60;
		PolicyHistory history = new PolicyHistory();
		// With a limit of 2 per 60 seconds, one request 30 s ago leaves room and a second one 10 s
		// ago fills the window. Replacing the older one with one 61 s ago lets it drop out,
		// leaving one in the window.
		history.reqTimestamps.add(System.currentTimeMillis() - 30000);
		assertTrue(allowedWith(snapshot, history));
		history.reqTimestamps.add(System.currentTimeMillis() - 10000);
		assertFalse(allowedWith(snapshot, history));
		history.reqTimestamps.clear();
		history.reqTimestamps.add(System.currentTimeMillis() - 61000);
		history.reqTimestamps.add(System.currentTimeMillis() - 10000);
		assertTrue(allowedWith(snapshot, history));
	}
}
