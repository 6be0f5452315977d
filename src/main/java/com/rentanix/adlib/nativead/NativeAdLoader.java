package com.rentanix.adlib.nativead;

import android.content.Context;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class NativeAdLoader {
	public boolean testMode = false;
	public int mode = 1;
	public String adlibKey;
	public NativeAdListener listener;
	protected final Context context;

	public NativeAdLoader(Context context) {
		this.context = context;
	}

	/** Until issue 10: no native ad, so the banner moves on to its next source. */
	public void request(int type, int count) {
		if (listener != null) {
			listener.onError(-1);
		}
	}
}
