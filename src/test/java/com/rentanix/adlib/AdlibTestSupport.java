/*
 * Gives the adlib tests their shared setup. startServer points the manifest's gateway setting at
 * AdlibServer and calls newProcess, which resets the platform singleton to the state a freshly
 * started app would have. The other helpers create and end managers for a screen, record handler
 * messages, search a view tree, and bring a media player or web view into the state the tests
 * need.
 */
package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.adhost.test.Wait;

import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.AdlibServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared set-up of the adlib tests: the stand-in server behind the manifest's gateway setting, and a recording handler. */
final class AdlibTestSupport {
	private AdlibTestSupport() {
	}

	/** Starts the stand-in and points the manifest meta-data ADLIB_GW_URL at it, as an app's manifest would. */
	static AdlibServer startServer() throws Exception {
		AdlibServer server = new AdlibServer();
		Context context = RuntimeEnvironment.getApplication();
		// Written into the package's mutable meta-data, where the manifest setting lives, before
		// any manager starts.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("ADLIB_GW_URL", server.gatewayUrl());
		newProcess();
		return server;
	}

	/**
	 * The shared state as a new app process has it: no first manager yet, the one-time setup still
	 * to run, and no gateway config yet (a new platform's settings, no banner sources).
	 */
	static void newProcess() throws JSONException {
		AdlibPlatform platform = AdlibPlatform.getInstance();
		// Clearing the first manager, its flag and the initialized state, along with the fail
		// count, lets the next onCreate act as the first one in the process.
		platform.manager = null;
		platform.hasManager = false;
		platform.initialized = false;
		AdlibManagerCore.failCount = 0;
		// The config is built from a new Settings object's own values and an empty ads list, so
		// applying it restores the defaults and drops any banner source an earlier test received.
		AdlibPlatform.Settings fresh = new AdlibPlatform.Settings();
		platform.applyConfig(new JSONObject().put("ads", new JSONArray())
				.put("engine_length", new AdlibPlatform.EngineInfo().getEngineLength())
				.put("settings", new JSONObject().put("ad_percent", fresh.getAdPercent())
						.put("inters_delay", fresh.getIntersDelaySeconds())
						.put("inters_interval", fresh.getIntersIntervalSeconds())
						.put("inters_recent", fresh.getIntersRecentSeconds())
						.put("inters_display", fresh.isInterstitialDisplayEnabled())));
	}

	/** A main-thread handler that keeps every message as "what:obj". */
	static final class Events extends Handler {
		final List<String> seen = new ArrayList<String>();

		Events() {
			// Bound to the main looper, so messages are recorded only when that looper runs.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// A message without obj is recorded as "what:null".
			seen.add(msg.what + ":" + msg.obj);
		}
	}

	/** The first web view under the group, or null. */
	static NonLeakingWebView findWebView(View view) {
		return find(view, NonLeakingWebView.class);
	}

	/** The first view of the type under the view, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first in child order, checking the view itself before its children, so the result
		// is the first match in that order.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** An app's manager for the key on the screen, created and resumed once the gateway's schedule for it is in. */
	static AdlibManager manager(List<AdlibManagerCore> managers, Activity screen, String key) {
		AdlibManager manager = new AdlibManager(key);
		managers.add(manager);
		manager.onCreate(screen);
		manager.onResume(screen);
		// The schedule arrives asynchronously, so this waits until the sch value stored for the
		// key is no longer empty.
		Wait.until(() -> !AdlibPlatform.getInstance().getString(screen, "sch", key).equals(""));
		return manager;
	}

	/** Ends the app's managers on the screen and frees the platform's resources, as the app's end does. */
	static void destroy(List<AdlibManagerCore> managers, Activity screen) {
		for (AdlibManagerCore m : managers)
			m.onDestroy(screen);
		// Platform resources are released only after every manager has been destroyed.
		AdlibPlatform.releaseResources();
	}

	/** What the device's player is once a 30 s video is prepared. */
	static MediaPlayer preparedMedia() throws Exception {
		DataSource source = DataSource.toDataSource("video");
		// The duration is in milliseconds, 30000 for 30 s, with no preparation delay, so prepare
		// completes at once.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(30000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource("video");
		media.prepare();
		return media;
	}

	/** What a WebView does once the ad's page has loaded. */
	static void finishPage(WebView webView) {
		// Calls the client's onPageFinished directly, so the view must already have a client set.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
	}
}
