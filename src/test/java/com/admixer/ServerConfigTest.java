/*
 * Covers how the dispatch config served by AdMixerServer feeds banner slots. A changed config is
 * picked up only on a later fetch, and an unknown key fails the slot. A copy saved earlier serves
 * when the dispatch address can't be reached, and a newer policy module named by the config is
 * fetched and loaded.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;

import com.admixer.stub.AdMixerServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The dispatch config: its refresh, its failure, and its cached copy. */
public class ServerConfigTest extends AdMixerTestBase {

	@Test
	public void changedConfigIsFetchedOnceRefreshIntervalPassed() throws Exception {
		AdMixerManager.getInstance().setObject(5569, 60);
		startBanner("banner-key");
		runUntil(() -> events.size() == 1);
		JSONObject config = server.config("banner-key");
		config.put("config_serial", 7);
		config.getJSONArray("adapters").remove(0);
		server.putConfig("banner-key", config);

		// Trace: the first 30 brings a new ad but no new dispatch request. The second 30 fetches
		// again and stores serial 7. The ad after that comes from the changed list, whose first
		// adapter was removed.
		advance(30);
		runUntil(() -> events.size() == 2);
		assertEquals(1, stub.requests(AdMixerServer.DISPATCH).size());
		advance(30);
		runUntil(() -> events.size() == 3 && "7".equals(AdMixerManager.getInstance().getObject(3372, null)));
		assertEquals(2, stub.requests(AdMixerServer.DISPATCH).size());
		advance(30);
		runUntil(() -> events.size() == 4);

		assertEquals(Arrays.asList("received:cauly", "received:cauly", "received:cauly", "received:adam"), events);
	}

	@Test
	public void unknownKeyFailsTheSlot() {
		startBanner("no-such-key");
		runUntil(() -> !events.isEmpty());

		assertEquals(Arrays.asList("failed:-2147483643"), events);
	}

	@Test
	public void cachedConfigServesWhenServerCantBeReached() {
		startBanner("banner-key");
		runUntil(() -> events.size() == 1);

		// the app starts again and the dispatch server is down
		activity.setContentView(new android.view.View(activity));
		// Clearing both singletons starts the loader and manager afresh. The dispatch address is
		// then set to a path the server doesn't answer, leaving only the copy saved by the first
		// run.
		ServerConfigLoader.instance = null;
		AdMixerManager.instance = null;
		AdMixerManager.getInstance().setObject(1109, stub.url("/down/AxDispatch"));
		AdMixerManager.getInstance().setObject(1030, stub.url(AdMixerServer.LOG));
		events.clear();
		startBanner("banner-key");
		runUntil(() -> events.size() == 1);

		assertEquals(Arrays.asList("received:cauly"), events);
	}

	@Test
	public void newerPolicyModuleIsDownloadedAndLoaded() {
		assertEquals("1.4.2", AdMixerManager.getInstance().getVersion());
		startBanner("policy-key");
		runUntil(() -> "1.4.3".equals(AdMixerManager.getInstance().getVersion()));
		runUntil(() -> events.size() == 1);

		assertEquals(Arrays.asList("received:cauly"), events);
		assertEquals(1, stub.requests("/module/AdMixerPolicy.apk").size());
	}
}
