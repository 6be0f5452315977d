package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;

import com.rentanix.adlib.AdlibInterstitialView;

/**
 * Compile-only shell: issue 11 (interstitials) fills it.
 */
public class AdlibAdInterstitialExchange extends AdlibInterstitialView {
	protected final String adlibKey;

	public AdlibAdInterstitialExchange(Context context, String adlibKey) {
		super(context);
		this.adlibKey = adlibKey;
	}

	@Override
	public boolean canShow(Object adData) {
		return false;
	}

	@Override
	public void onAdShown() {
	}

	@Override
	public void onAdHidden() {
	}
}
