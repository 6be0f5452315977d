/*
 * Tests the rules AdlibManager's banner jobs rely on, against the server started by
 * AdlibTestSupport: how a stored schedule becomes ad entries, what a config event stores, how the
 * device id file is kept, and how the advertising id is fetched and restored. Each test gets a
 * fresh manager for one key, and tearDown destroys it before stopping the server.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import com.adhost.test.Wait;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.GaidFetchTask;
import com.rentanix.adlib.report.ReportManager;
import com.rentanix.adlib.stub.AdlibServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the banner jobs rest on: schedule parsing, config events, stored values, device and advertising ids. */
@RunWith(RobolectricTestRunner.class)
public class AdlibRulesTest {
	private AdlibServer server;
	private Application app;
	private AdlibManager manager;

	@Before
	public void setUp() throws Exception {
		server = AdlibTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		manager = new AdlibManager("adlib-rules");
		// The context is set by hand so the queries can read stored values without onCreate being
		// called.
		manager.context = app;
	}

	@After
	public void tearDown() {
		manager.onDestroy(app);
		server.stop();
	}

	@Test
	public void scheduleEntriesKeepTheirCodesAndWholeSecondsAndBannerQueriesKeepOnlyHouseKeys() {
		AdlibPlatform platform = AdlibPlatform.getInstance();
		// With no stored schedule, the query leaves ad counting off.
		assertEquals("", platform.getString(app, "sch", "adlib-rules"));
		manager.queryAds();
		assertFalse(manager.adsCountEnabled);

		// Trace: aid 7 given as a number is kept as the code "7", sec "12.7" becomes 12 whole
		// seconds, and all three entries are kept with counting on.
		platform.putString(app, "sch", "adlib-rules",
				"{\"setting\":[{\"aid\":7,\"sec\":\"12.7\"},{\"aid\":\"101\",\"sec\":30},{\"aid\":\"711\",\"sec\":5}]}");
		manager.queryAds();
		assertTrue(manager.adsCountEnabled);
		assertEquals(3, manager.adEntries.size());
		assertEquals("7", manager.adEntries.get(0).platformCode);
		assertEquals(12, manager.adEntries.get(0).intervalSeconds);
		assertEquals("101", manager.adEntries.get(1).platformCode);

		manager.adsCountEnabled = false;
		// With counting off, the banner query keeps two of the three, dropping "101" so that "711"
		// moves up to second.
		manager.queryBannerAds();
		assertEquals(2, manager.adEntries.size());
		assertEquals("711", manager.adEntries.get(1).platformCode);
	}

	@Test
	public void configIsStoredWithItsTimeAndBannerEventsLeaveTheScheduleAlone() throws Exception {
		// One event stores the schedule under sch with a positive now time added, the isetting
		// list under isch and medi_url on ReportManager, and marks the manager active.
		manager.onPlatformEvent("{\"setting\":[{\"aid\":\"7\",\"sec\":20}],\"isetting\":[\"7\"],\"medi_url\":\"http://127.0.0.1/r\"}");
		JSONObject saved = new JSONObject(AdlibPlatform.getInstance().getString(app, "sch", "adlib-rules"));
		assertTrue(saved.getLong("now") > 0);
		assertEquals("[\"7\"]", AdlibPlatform.getInstance().getString(app, "isch", "adlib-rules"));
		assertEquals("http://127.0.0.1/r", ReportManager.getInstance().mediaUrl);
		assertTrue(manager.active);

		manager.queryAds();
		// Feeding the config's own exchange event back leaves counting on and the position at 1.
		manager.entryIndex = 1;
		manager.onPlatformEvent(manager.adsConfig.exchangeEvent());
		assertTrue(manager.adsCountEnabled);
		assertEquals(1, manager.entryIndex);

		// An empty isetting turns counting off yet leaves the stored isch list as it was.
		manager.onPlatformEvent("{\"isetting\":[]}");
		assertFalse(manager.adsCountEnabled);
		assertEquals("[\"7\"]", AdlibPlatform.getInstance().getString(app, "isch", "adlib-rules"));
	}

	@Test
	public void deviceIdIsRestoredFromItsFileOrMadeAndKept() throws Exception {
		File file = new File(app.getFilesDir(), "adlib/uuid.dat");
		file.getParentFile().mkdirs();
		// A 32-character id in the file is taken as it is and sent as the udid parameter of the
		// config request.
		AdlibConfig.writeFile(file.getPath(), "0123456789ABCDEF0123456789ABCDEF");
		UdidStore.getInstance().udid = null;
		manager.onCreate(app);
		assertEquals("0123456789ABCDEF0123456789ABCDEF", UdidStore.getInstance().udid);
		Wait.until(() -> server.server.requests("/adlib/config").stream()
				.anyMatch(r -> "0123456789ABCDEF0123456789ABCDEF".equals(r.params.get("udid"))));

		manager.onDestroy(app);
		AdlibTestSupport.newProcess();
		// After a new process, with "short" in the file instead, a new 32-character id is made and
		// saved to both the file and the randomUUID preference.
		AdlibConfig.writeFile(file.getPath(), "short");
		UdidStore.getInstance().udid = null;
		manager.onCreate(app);
		String made = UdidStore.getInstance().udid;
		assertEquals(32, made.length());
		assertNotEquals("0123456789ABCDEF0123456789ABCDEF", made);
		assertEquals(made, AdlibConfig.readFile(file.getPath()));
		assertEquals(made, AdlibPlatform.getInstance().getPreference(app, "randomUUID"));
	}

	@Test
	public void advertisingIdIsFetchedOffTheMainThreadAndKept() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		Intent service = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		// The bound service's binder answers transaction code 1 with the id string and any other
		// code with the int 1.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
					@Override
					protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
						reply.writeNoException();
						if (code == 1)
							reply.writeString("ad-id-1");
						else
							reply.writeInt(1);
						return true;
					}
				});
		AdlibPlatform platform = AdlibPlatform.getInstance();

		// The task fetches in the background; the test waits until the id, in its GAID form, is
		// set, and then checks that it was also kept as the gaid preference.
		new GaidFetchTask(platform, app).execute();
		Wait.until(() -> "GAID:ad-id-1@y".equals(platform.advertisingId));
		assertEquals("GAID:ad-id-1@y", platform.getPreference(app, "gaid"));

		// In a new process with the field cleared, onCreate restores the id from the preference.
		AdlibTestSupport.newProcess();
		platform.advertisingId = null;
		manager.onCreate(app);
		assertEquals("GAID:ad-id-1@y", platform.advertisingId);
	}
}
