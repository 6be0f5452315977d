/*
 * Receives how an ExchangeAdLoader request ended: an error code or the reply.
 */
package com.rentanix.adlib.exad;

import org.json.JSONObject;

public interface ExchangeAdListener {
	void onError(int errorCode);

	void onAdsLoaded(JSONObject response);
}
