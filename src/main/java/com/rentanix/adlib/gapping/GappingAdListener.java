/*
 * Implemented by GappingManager, which ignores errors and places the ad on success.
 */
package com.rentanix.adlib.gapping;

import org.json.JSONObject;

/**
 * Told, on the main thread, how a gapping ad request ended.
 */
public interface GappingAdListener {
	void onError(int errorCode);

	void onAdsLoaded(JSONObject response);
}
