/*
 * NativeAdLoader.request calls onLoadStart, onError and onAdsLoaded through its reply handler; it
 * never calls onExtraError or onExtraAdsLoaded.
 */
package com.rentanix.adlib.nativead;

import org.json.JSONObject;

/**
 * What a native or rtb loader tells, on the main thread: onLoadStart when the request goes out,
 * then onAdsLoaded with the reply {"ad":{...}} or onError with a NativeAdLoader error code. The
 * extra calls are for further ads beside the first; the loaders here ask for one.
 */
public interface NativeAdListener {
	void onLoadStart();

	void onError(int errorCode);

	void onExtraError(int errorCode);

	void onAdsLoaded(JSONObject response);

	void onExtraAdsLoaded(JSONObject response);
}
