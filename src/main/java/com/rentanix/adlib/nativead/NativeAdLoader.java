/*
 * Sends one GET per request. The public fields and device parameters become the query, and
 * AdlibUrls picks the server by the name given at construction. The reply handler relays start,
 * error and reply to whichever listener is set at that moment. The public constructor uses
 * "native", and the protected one lets a subclass aim the same request at another server name.
 */
package com.rentanix.adlib.nativead;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.util.AdReplyHandler;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Requests native ads from the native ad server (beside the gateway) and hands the reply to the
 * listener on the main thread.
 */
public class NativeAdLoader {
	/** The request failed or the reply was not JSON. */
	public static final int ERROR_NETWORK = AdReplyHandler.ERROR_NETWORK;
	/** The server had no ad. */
	public static final int ERROR_NO_AD = AdReplyHandler.ERROR_NO_AD;

	public boolean testMode = false;
	public int mode = 1;
	public String adlibKey;
	public NativeAdListener listener;
	protected final Context context;
	private final String server;

	public NativeAdLoader(Context context) {
		this(context, "native");
	}

	/** A loader of the ad server named server beside the gateway. */
	protected NativeAdLoader(Context context, String server) {
		this.context = context;
		this.server = server;
	}

	/** type 1 an image ad, 2 an image or video ad, 3 the alternative native type; count the ads wanted. */
	public void request(int type, int count) {
		// For example, request(2, 1) with no key and default fields sends
		// key=&mode=1&test=0&type=2&count=1 before the device parameters.
		Uri.Builder params = new Uri.Builder()
				.appendQueryParameter("key", adlibKey == null ? "" : adlibKey)
				.appendQueryParameter("mode", String.valueOf(mode))
				.appendQueryParameter("test", testMode ? "1" : "0")
				.appendQueryParameter("type", String.valueOf(type))
				.appendQueryParameter("count", String.valueOf(count));
		AdlibPlatform.getInstance().appendDeviceParams(params);

		AdReplyHandler handler = new AdReplyHandler() {
			@Override
			protected void onStart() {
				// Each callback reads the listener once, so a listener cleared between the check
				// and the call is not invoked on null.
				NativeAdListener l = listener;
				if (l != null) {
					l.onLoadStart();
				}
			}

			@Override
			protected void onError(int errorCode) {
				NativeAdListener l = listener;
				if (l != null) {
					l.onError(errorCode);
				}
			}

			@Override
			protected void onReply(JSONObject json) {
				NativeAdListener l = listener;
				if (l != null) {
					l.onAdsLoaded(json);
				}
			}
		};
		new HttpRequestTask(handler).enqueue(AdlibUrls.get(server), params, HttpRequestTask.HttpMethod.GET);
	}
}
