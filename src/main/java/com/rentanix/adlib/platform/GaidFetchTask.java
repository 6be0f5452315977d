/*
 * Runs the blocking advertising-id lookup on a fresh thread and publishes a non-null result to the
 * preferences and the platform.
 */
package com.rentanix.adlib.platform;

import android.content.Context;

import com.rentanix.adlib.AdvertisingIdHelper;

/**
 * Fetches the advertising id off the main thread (the helper blocks until the service answers) and
 * keeps it in the "gaid" preference, which the next start reads back first, then publishes it on
 * the platform.
 */
public final class GaidFetchTask implements Runnable {
	private final AdlibPlatform platform;
	private final Context context;

	public GaidFetchTask(AdlibPlatform platform, Context context) {
		this.platform = platform;
		this.context = context;
	}

	public final void execute() {
		// Each call starts a new thread; nothing here stops two lookups running at once.
		new Thread(this).start();
	}

	@Override
	public final void run() {
		String id = AdvertisingIdHelper.getInstance().getAdvertisingId(context);
		// A null id leaves both the stored preference and the platform's current value untouched.
		if (id != null) {
			platform.setPreference(context, "gaid", id);
			platform.advertisingId = id;
		}
	}
}
