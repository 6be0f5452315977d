package com.rentanix.adlib.gapping;

import android.content.Context;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class GappingAdLoader {
	public boolean testMode = false;
	public int mode = 1;
	public String adlibKey;
	public GappingAdListener listener;
	private final Context context;

	public GappingAdLoader(Context context) {
		this.context = context;
	}

	/** Until issue 13: no gapping ad, so the banner moves on to its next source. */
	public void request(int type) {
		if (listener != null) {
			listener.onError(-1);
		}
	}
}
