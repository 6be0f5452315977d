/*
 * Builds the GET query from the key, mode, test flag and type plus the device parameters, and
 * sends it through HttpRequestTask. The reply handler forwards to whatever listener is set when
 * the answer arrives, so clearing listener silences a pending request. Unlike the exchange loader,
 * it sends no size and caches nothing.
 */
package com.rentanix.adlib.gapping;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.util.AdReplyHandler;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Requests one gapping (3D engine) ad from the gapping server beside the gateway and hands the
 * reply ({"ad":{...,"imp"},"pak_path"}) to the listener on the main thread.
 */
public class GappingAdLoader {
	/** The request failed or the reply was not JSON. */
	public static final int ERROR_NETWORK = AdReplyHandler.ERROR_NETWORK;
	/** The server had no ad. */
	public static final int ERROR_NO_AD = AdReplyHandler.ERROR_NO_AD;

	/** type 1: banner, 2: floating icon, 3: full screen. */
	public static final int TYPE_BANNER = 1;
	public static final int TYPE_FLOATING = 2;
	public static final int TYPE_FULL = 3;

	public boolean testMode = false;
	public int mode = 1;
	public String adlibKey;
	public GappingAdListener listener;
	private final Context context;

	public GappingAdLoader(Context context) {
		this.context = context;
	}

	public void request(int type) {
		// A full-screen request with no key and default fields sends key=&mode=1&test=0&type=3
		// before the device parameters.
		Uri.Builder params = new Uri.Builder()
				.appendQueryParameter("key", adlibKey == null ? "" : adlibKey)
				.appendQueryParameter("mode", String.valueOf(mode))
				.appendQueryParameter("test", testMode ? "1" : "0")
				.appendQueryParameter("type", String.valueOf(type));
		AdlibPlatform.getInstance().appendDeviceParams(params);

		AdReplyHandler handler = new AdReplyHandler() {
			@Override
			protected void onError(int errorCode) {
				// A local copy, so a listener nulled by GappingManager.clear between the check and
				// the call is never invoked.
				GappingAdListener l = listener;
				if (l != null) {
					l.onError(errorCode);
				}
			}

			@Override
			protected void onReply(JSONObject json) {
				GappingAdListener l = listener;
				if (l != null) {
					l.onAdsLoaded(json);
				}
			}
		};
		new HttpRequestTask(handler).enqueue(AdlibUrls.get("gapping"), params, HttpRequestTask.HttpMethod.GET);
	}
}
