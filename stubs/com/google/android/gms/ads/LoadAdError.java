/* Stand-in for the com.google.android.gms.ads SDK: why an ad did not load. */
package com.google.android.gms.ads;

import com.admixer.stub.AdNetworks;

public final class LoadAdError extends AdError {
	public LoadAdError(int code, String message) {
		super(code, message);
	}

	/** Null when the network stand-in's answer for adUnitId is a fill, else why it isn't. */
	public static LoadAdError forAnswer(String adUnitId, String answer) {
		if (answer == null)
			return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "unknown ad unit " + adUnitId);
		return AdNetworks.FILL.equals(answer) ? null : new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "no fill");
	}
}
