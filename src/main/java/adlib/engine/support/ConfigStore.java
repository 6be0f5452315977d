package adlib.engine.support;

import android.content.Context;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class ConfigStore {
	private static ConfigStore instance = null;

	public static ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}

	public boolean getBoolean(Context context, String key) {
		return false;
	}
}
