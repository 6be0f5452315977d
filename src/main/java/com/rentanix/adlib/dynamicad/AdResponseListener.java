/*
 * Callback for an ad request: data on success, else error code.
 */
package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface AdResponseListener {
	public void onSuccess(JSONObject json);
	public void onError(int errorCode);
}
