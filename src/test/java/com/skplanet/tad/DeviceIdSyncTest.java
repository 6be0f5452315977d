/*
 * Tests how the SDK settles on one shared device id, the said, which is kept in the app's
 * preferences, in a file on external storage and in broadcasts between apps. At startup the bundle
 * with the oldest timestamp wins. The winner is written back to the store that held the newer
 * bundle and broadcast to receivers in other apps. The receiver adopts an incoming id only when it
 * is older than its own.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.skplanet.tad.common.SaidStorage;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.SaidBundle;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DeviceIdSyncTest extends TadTestBase {

	@Before
	public void mountStorage() throws Exception {
		// A new temp directory for each test keeps a said file written by one test from being read
		// by the next.
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Only the id and its timestamp are set, and the timestamp alone decides which id wins.
	 */
	private static SaidBundle said(String said, long timestamp) {
		SaidBundle bundle = new SaidBundle();
		bundle.said = said;
		bundle.timestamp = timestamp;
		return bundle;
	}

	/** The app starts again: the SDK context is made anew from what is stored. */
	private SdkContext restart() throws Exception {
		// Clearing the private static singleton by reflection makes getInstance run its startup
		// sync again, as a new process would.
		Field instance = SdkContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return SdkContext.getInstance(activity);
	}

	@Test
	public void oldestStoredIdWinsIsWrittenBackAndBroadcastToOtherApps() throws Exception {
		ComponentName otherApp = new ComponentName("com.example.other", SyrupAdReceiver.class.getName());
		// A receiver for ACTION_SAID in another package gives the startup broadcast a target whose
		// component the test can filter on.
		shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(otherApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(otherApp, new IntentFilter(SdkUtils.ACTION_SAID));
		SdkUtils.writeSaidAndTimestampToPreference(activity, said("said-app", 2000));
		SaidStorage.writeSaid(activity, said("said-sdcard", 1000));

		// The sdcard holds 1000 and preferences hold 2000, so the older sdcard id wins and is
		// copied into preferences.
		assertEquals("said-sdcard", restart().said);
		assertEquals("said-sdcard", SdkUtils.getSaidBundleFromPreference(activity).said);
		Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> otherApp.equals(i.getComponent())).findFirst().get();
		assertEquals("said-sdcard", sent.getStringExtra(SdkUtils.EXTRA_SAID));
		// The broadcast carries the winner's own timestamp, not the time of the restart, so
		// receivers can compare ages.
		assertEquals(1000, sent.getLongExtra(SdkUtils.EXTRA_TIMESTAMP, 0));

		// An id kept only in the app moves to the sdcard for other apps.
		SaidStorage.writeSaid(activity, said("said-sdcard", 3000));
		// Now preferences hold 500 against the sdcard's 3000, so the app's id wins and overwrites
		// the sdcard file.
		SdkUtils.writeSaidAndTimestampToPreference(activity, said("said-app", 500));
		assertEquals("said-app", restart().said);
		assertEquals("said-app", SaidStorage.readSaid(activity).said);
	}

	@Test
	public void receiverTakesAnOlderIdFromAnotherAppAndIgnoresANewerOne() throws Exception {
		SdkContext sdk = restart();
		String own = sdk.said;
		long ownTime = SdkUtils.getSaidBundleFromPreference(activity).timestamp;

		// A timestamp one millisecond newer than the device's own is ignored.
		Intent newer = new Intent(SdkUtils.ACTION_SAID).putExtra(SdkUtils.EXTRA_SAID, "said-newer").putExtra(SdkUtils.EXTRA_TIMESTAMP, ownTime + 1);
		new SyrupAdReceiver().onReceive(activity, newer);
		assertEquals(own, sdk.said);

		Intent older = new Intent(SdkUtils.ACTION_SAID).putExtra(SdkUtils.EXTRA_SAID, "said-older").putExtra(SdkUtils.EXTRA_TIMESTAMP, ownTime - 1);
		// One millisecond older replaces the id in the live context, in preferences and in the
		// sdcard file.
		new SyrupAdReceiver().onReceive(activity, older);
		assertEquals("said-older", sdk.said);
		assertEquals("said-older", SdkUtils.getSaidBundleFromPreference(activity).said);
		assertEquals("said-older", SaidStorage.readSaid(activity).said);
	}

	@Test
	public void oldestSkipsBundlesWithoutAnId() {
		// Null and empty ids are skipped despite their smaller timestamps, so b at 5 beats c at 9;
		// a list with no usable id yields null.
		assertEquals("b", SdkUtils.getOldestSaidBundle(new ArrayList<SaidBundle>(Arrays.asList(said(null, 1), said("", 2), said("b", 5), said("c", 9)))).said);
		assertNull(SdkUtils.getOldestSaidBundle(new ArrayList<SaidBundle>(Arrays.asList(said(null, 1)))));
	}
}
