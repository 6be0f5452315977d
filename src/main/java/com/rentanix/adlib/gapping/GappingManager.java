package com.rentanix.adlib.gapping;

import android.content.Context;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class GappingManager {
	private static GappingManager instance = null;

	public static GappingManager getInstance() {
		if (instance == null) {
			instance = new GappingManager();
		}
		return instance;
	}

	public void show(Context context) {
	}

	public void clear() {
	}
}
