/*
 * Subclass of NativeAdLoader that only fixes the second constructor argument to "rtb"; all request
 * logic is inherited.
 */
package com.rentanix.adlib.rtb;

import android.content.Context;

import com.rentanix.adlib.nativead.NativeAdLoader;

/**
 * Requests ads from the rtb ad server; its replies have the native ads' shape.
 */
public class RtbAdLoader extends NativeAdLoader {
	public RtbAdLoader(Context context) {
		super(context, "rtb");
	}
}
