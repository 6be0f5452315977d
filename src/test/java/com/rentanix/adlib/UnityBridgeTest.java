/*
 * Calls the static AdlibUnityPlugin entry points the way a Unity game does and checks their
 * effects on a plain Activity and on the messages UnityPlayer records in sent. Initialize comes
 * first: it takes the activity, the key and a JSON map from platform id to class name, and the
 * test waits for the platform's ad list before any other call. The bridge keeps its state in
 * static fields that outlive a test, so setUp empties UnityPlayer.sent and tearDown destroys
 * through the private manager, drops the config and resets instance and isUnityPlayer by
 * reflection.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.adhost.test.Wait;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.EngineServer;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** A Unity game's calls into the bridge, from its player Activity, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	/** An interstitial platform the game binds to its key in Initialize's config. */
	public static class GameInterstitial {
		public static void loadInterstitial(Context context, Handler handler, String key) {
			// Reports a loaded ad at once by posting what 1 with its own name as obj; that name
			// comes back in the OnReceivedInterstitialAd message.
			handler.sendMessage(Message.obtain(handler, 1, "GameInterstitial"));
		}
	}

	private EngineServer server;
	private ActivityController<Activity> controller;

	@Before
	public void setUp() throws Exception {
		server = EngineTestSupport.startServer();
		// Leftover messages would spoil the count of two the interstitial steps wait for.
		UnityPlayer.sent.clear();
	}

	@After
	public void tearDown() throws Exception {
		// The manager is destroyed through the bridge while instance still points to it, before
		// the activity goes down.
		manager().onDestroy(controller.get());
		controller.pause().stop().destroy();
		server.adlib.stop();
		// The bridge and the platform are process-wide: the next test starts as a new app again.
		EngineTestSupport.dropConfig();
		// instance goes back to null and isUnityPlayer to false, so the next test's Initialize
		// starts from the same state as this one's.
		for (String name : new String[] { "instance", "isUnityPlayer" }) {
			Field field = AdlibUnityPlugin.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("instance") ? null : Boolean.FALSE);
		}
	}

	private AdlibManager manager() throws Exception {
		Field field = AdlibUnityPlugin.class.getDeclaredField("manager");
		field.setAccessible(true);
		return (AdlibManager) field.get(AdlibUnityPlugin.instance());
	}

	@Test
	public void gameDrivesBannerInterstitialsAndLifecycleThroughTheBridge() throws Exception {
		controller = Robolectric.buildActivity(Activity.class).create().start().resume();
		Activity activity = controller.get();
		// Set before Initialize; every message to Unity is prefixed with it, as in
		// AdlibCallback|OnReceivedInterstitialAd|GameInterstitial.
		AdlibUnityPlugin.setCallbackHandlerName("AdlibCallback");
		// The JSON maps id 101 to the banner class from RotatingBannerTest and 105 to
		// GameInterstitial.
		AdlibUnityPlugin.Initialize(activity, "adlib-unity", "{\"101\":\"" + RotatingBannerTest.FirstBanner.class.getName()
				+ "\",\"105\":\"" + GameInterstitial.class.getName() + "\"}");
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		assertTrue(AdlibUnityPlugin.instance().isUnityPlayer());

		// The last argument, 10, is a top offset in dp: the container's parent ends up with
		// dpToPx(10) as its top padding.
		AdlibUnityPlugin.ShowBanner("BANNER", false, true, 10);
		Wait.until(() -> AdlibTestSupport.find(activity.getWindow().getDecorView(), RotatingBannerTest.FirstBanner.class) != null);
		AdlibAdViewContainer container = AdlibTestSupport.find(activity.getWindow().getDecorView(), AdlibAdViewContainer.class);
		assertEquals(AdlibUnityPlugin.dpToPx(10), ((ViewGroup) container.getParent()).getPaddingTop());
		// Pause and Resume reach the manager: the refresh thread is dropped, then created again.
		AdlibUnityPlugin.Pause();
		assertNull(manager().refreshThread);
		AdlibUnityPlugin.Resume();
		assertNotNull(manager().refreshThread);
		AdlibUnityPlugin.HideBanner();
		Wait.until(() -> AdlibTestSupport.find(activity.getWindow().getDecorView(), AdlibAdViewContainer.class) == null);

		// The three interstitial calls yield exactly two messages: one received from
		// GameInterstitial and one OnFailedPreInterstitialAd with an empty name.
		AdlibUnityPlugin.LoadInterstitialAd();
		AdlibUnityPlugin.RequestInterstitial();
		AdlibUnityPlugin.ShowInterstitial();
		Wait.until(() -> UnityPlayer.sent.size() == 2);
		assertTrue(UnityPlayer.sent.contains("AdlibCallback|OnReceivedInterstitialAd|GameInterstitial"));
		assertTrue(UnityPlayer.sent.contains("AdlibCallback|OnFailedPreInterstitialAd|"));

	}
}
