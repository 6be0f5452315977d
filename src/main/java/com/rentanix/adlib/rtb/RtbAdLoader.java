package com.rentanix.adlib.rtb;

import android.content.Context;

import com.rentanix.adlib.nativead.NativeAdLoader;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class RtbAdLoader extends NativeAdLoader {
	public RtbAdLoader(Context context) {
		super(context);
	}
}
