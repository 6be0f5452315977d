package render.engine.api;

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

	public static boolean is64Bit() {
		return false;
	}

	public void loadEngine(Context context, String relativePath) {
	}
}
