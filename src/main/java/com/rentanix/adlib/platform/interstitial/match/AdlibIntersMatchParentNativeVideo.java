package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;

import com.rentanix.adlib.AdlibIntersMatchParent;

/**
 * Compile-only shell: issue 11 (interstitials) fills it.
 */
public class AdlibIntersMatchParentNativeVideo extends AdlibIntersMatchParent {
	protected final String slotId;

	public AdlibIntersMatchParentNativeVideo(Context context, String slotId) {
		super(context);
		this.slotId = slotId;
	}

	@Override
	public boolean checkValidation(Object adData) {
		return false;
	}

	@Override
	public void show() {
	}

	@Override
	public void stop() {
	}
}
