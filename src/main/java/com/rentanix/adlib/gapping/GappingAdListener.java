package com.rentanix.adlib.gapping;

import org.json.JSONObject;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public interface GappingAdListener {
	void onError(int errorCode);

	void onAdsLoaded(JSONObject response);
}
