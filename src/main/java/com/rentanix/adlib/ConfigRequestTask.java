/*
 * A Runnable that makes a blocking GET to the platform's gateway, carrying the package name and
 * device parameters. It hands the JSON reply to the platform and copies "alt_native" into the
 * config. run() blocks until the reply arrives, so it belongs on a worker thread.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Asks the gateway once per process, without a key, for the key-independent config (banner source
 * order, settings, engine info) and applies it to the platform and the config.
 */
public final class ConfigRequestTask implements Runnable {
	private final AdlibConfig config;
	private final Context context;

	public ConfigRequestTask(AdlibConfig config, Context context) {
		this.config = config;
		this.context = context;
	}

	@Override
	public final void run() {
		AdlibPlatform platform = AdlibPlatform.getInstance();
		Uri.Builder params = new Uri.Builder().appendQueryParameter("pkg", context.getPackageName());
		platform.appendDeviceParams(params);
		String body = HttpRequestTask.requestSync(platform.gatewayUrl, params, HttpRequestTask.HttpMethod.GET);
		// An empty or failed reply leaves every setting as it was.
		if (body == null || body.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(body);
			platform.applyConfig(json);
			// When "alt_native" is absent, the current value is kept as optBoolean's fallback.
			config.useAltNativeType = json.optBoolean("alt_native", config.useAltNativeType);
		} catch (Exception e) {
			LogUtil.getInstance().exception(ConfigRequestTask.class, e);
		}
	}
}
