/*
 * Builds a GET query from the public fields plus the device parameters and sends it through
 * HttpRequestTask. The reply handler's outcome goes to whichever listener is set when the answer
 * arrives, and a successful reply is also stored in ExchangeAdCache under the key. Set the fields
 * before calling request, since the query is built from them at that moment.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.util.AdReplyHandler;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Requests one exchange ad from the exchange server (beside the gateway) and hands the reply, in
 * AdInfo's shape, to the listener on the main thread.
 */
public final class ExchangeAdLoader {
	/** The request failed or the reply was not JSON. */
	public static final int ERROR_NETWORK = AdReplyHandler.ERROR_NETWORK;
	/** The server had no ad. */
	public static final int ERROR_NO_AD = AdReplyHandler.ERROR_NO_AD;

	private final Context context;
	public int mode = 1;
	public boolean testMode = false;
	public String adlibKey = null;
	public ExchangeAdListener listener = null;

	public ExchangeAdLoader(Context context) {
		this.context = context;
	}

	public final void request(int type) {
		request(type, 0, 0);
	}

	/** type 1 banner; width and height in dp, 0 for the default size. */
	public final void request(int type, int width, int height) {
		Uri.Builder params = new Uri.Builder()
				.appendQueryParameter("key", adlibKey == null ? "" : adlibKey)
				.appendQueryParameter("mode", String.valueOf(mode))
				.appendQueryParameter("test", testMode ? "1" : "0")
				.appendQueryParameter("type", String.valueOf(type));
		// Size goes out only when both values are positive. request(1, 320, 50) adds w=320&h=50,
		// while request(1, 320, 0) adds neither.
		if (width > 0 && height > 0) {
			params.appendQueryParameter("w", String.valueOf(width)).appendQueryParameter("h", String.valueOf(height));
		}
		AdlibPlatform.getInstance().appendDeviceParams(params);

		AdReplyHandler handler = new AdReplyHandler() {
			@Override
			protected void onError(int errorCode) {
				// Read once into a local, so a listener cleared in the meantime is not called
				// after the null check.
				ExchangeAdListener l = listener;
				if (l != null) {
					l.onError(errorCode);
				}
			}

			@Override
			protected void onReply(JSONObject json) {
				ExchangeAdListener l = listener;
				if (l != null) {
					// Cached only while a listener is set. A null key becomes "" because Hashtable
					// refuses null keys.
					ExchangeAdCache.getInstance().put(adlibKey == null ? "" : adlibKey, json);
					l.onAdsLoaded(json);
				}
			}
		};
		new HttpRequestTask(handler).enqueue(AdlibUrls.get("exchange"), params, HttpRequestTask.HttpMethod.GET);
	}
}
