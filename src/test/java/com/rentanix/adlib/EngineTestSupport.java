/*
 * Helpers that EngineTest calls in order. startServer clears the platform config and starts the
 * servers, start builds the banner screen and waits for the new config, and download runs a
 * FileDownloader and waits for its worker. supportGles2 sets the OpenGL ES version the device
 * reports. The class is final with a private constructor, so only its static methods are used.
 */
package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import com.adhost.test.Wait;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.EngineServer;
import com.rentanix.adlib.util.FileDownloader;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import render.engine.api.AdlibAdOptions.DownloadResult;

/** Shared set-up of the 3D engine tests: the engine stand-in server, an app screen, the engine download. */
final class EngineTestSupport {
	private EngineTestSupport() {
	}

	/** The stand-in servers for a newly started app. */
	static EngineServer startServer() throws Exception {
		// Dropping the config before the server starts lets start() treat a non-empty ad list as
		// the config of this test's gateway.
		dropConfig();
		return new EngineServer(AdlibTestSupport.startServer());
	}

	/** Drops the banner sources the gateway gave (they outlive a test), as a new process has none. */
	static void dropConfig() throws Exception {
		// An empty "ads" array leaves getAdList() empty until a new config arrives.
		AdlibPlatform.getInstance().applyConfig(new JSONObject("{\"ads\":[]}"));
	}

	/** An app screen with its manager created for the key, once the gateway's config is in. */
	static ActivityController<RotatingBannerTest.BannerActivity> start(String key) {
		// The key is passed in the intent's "key" extra; the screen is created and started but not
		// resumed.
		ActivityController<RotatingBannerTest.BannerActivity> controller = Robolectric
				.buildActivity(RotatingBannerTest.BannerActivity.class, new Intent().putExtra("key", key)).create().start();
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		return controller;
	}

	/** The device reports OpenGL ES 2.0, which the 3D ads need. */
	static void supportGles2(Context context) {
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x20000 is 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	/** Downloads the engine as an app does and waits for the install; the download results in order. */
	static List<DownloadResult> download(Context context, String url, int type) throws InterruptedException {
		List<DownloadResult> results = new CopyOnWriteArrayList<DownloadResult>();
		FileDownloader downloader = new FileDownloader();
		// A negative type selects downloadEngineAuto; zero or more is passed to downloadEngine as
		// the type.
		if (type < 0)
			downloader.downloadEngineAuto(context, url, results::add);
		else
			downloader.downloadEngine(context, url, type, results::add);
		// join waits at most 10 s. The list is copy-on-write because the worker thread adds to it
		// and the test thread reads it afterwards.
		downloader.worker.join(10000);
		return results;
	}
}
