/*
 * Reads boolean engine settings from one app-private preferences file through a single lazily
 * created instance. A key that was never stored reads as false, so every flag defaults to off.
 */
package adlib.engine.support;

import android.content.Context;

/**
 * Engine settings kept in the app's preferences ("unSupportedEngine": both engine libraries are
 * installed and the 64-bit one is tried after the other).
 */
public class ConfigStore {
	private static final String PREFS = "adlib_engine";

	private static ConfigStore instance = null;

	public static ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}

	public boolean getBoolean(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
	}
}
