package adlib.engine.support;

import android.content.Context;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class EngineManager {
	private static EngineManager instance = null;

	public static EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		return instance;
	}

	public void handleInvalidEngine(Context context) {
	}

	public void handleEngineLoadError(Context context) {
	}

	public boolean isSupported64Bit() {
		return false;
	}
}
