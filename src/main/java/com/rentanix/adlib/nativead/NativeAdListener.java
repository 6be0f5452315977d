package com.rentanix.adlib.nativead;

import org.json.JSONObject;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public interface NativeAdListener {
	void onLoadStart();

	void onError(int errorCode);

	void onExtraError(int errorCode);

	void onAdsLoaded(JSONObject response);

	void onExtraAdsLoaded(JSONObject response);
}
