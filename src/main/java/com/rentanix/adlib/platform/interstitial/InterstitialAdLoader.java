/*
 * Builds a GET query for the "inters" URL from the manager's key and flags, plus an optional size
 * and AdlibPlatform's device params, and sends it with HttpRequestTask. The reply lands on a
 * Handler on the main looper. That handler parses the body and forwards either the ad JSON or a
 * failure to the caller's handler. matchParent and fallback are read when load runs, so set them
 * before calling it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Requests one interstitial from the interstitial server (beside the gateway) for the manager's
 * key. The handler gets what 1 with the reply, a JSONObject {adMode, adData, adDate}, or what -1
 * when the request fails or the server has no ad. adDate is the time the ad was made; a reply
 * without one is stamped with the time it arrived.
 */
public class InterstitialAdLoader {
	/** Set for a view the app places itself (requestIntersMatchParent). */
	public boolean matchParent = false;
	/** Set for the house fallback ad ("711"). */
	boolean fallback = false;
	protected final Context context;
	protected final AdlibManagerCore manager;
	/**
	 * Fixed at construction and sent as "view"; fullMode is sent as "full".
	 */
	protected final boolean view;
	protected final boolean fullMode;

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean view) {
		this(context, manager, view, false);
	}

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean view, boolean fullMode) {
		this.context = context;
		this.manager = manager;
		this.view = view;
		this.fullMode = fullMode;
	}

	public void load(Handler handler) {
		load(handler, 0, 0);
	}

	/** width and height in px, 0 for the screen's size. */
	public void load(final Handler handler, int width, int height) {
		// A null key is sent as an empty "key" value rather than being left out.
		String key = manager.getAdlibKey();
		Uri.Builder params = new Uri.Builder()
				.appendQueryParameter("key", key == null ? "" : key)
				.appendQueryParameter("test", manager.testMode ? "1" : "0")
				.appendQueryParameter("view", view ? "1" : "0")
				.appendQueryParameter("full", fullMode ? "1" : "0")
				.appendQueryParameter("match", matchParent ? "1" : "0")
				.appendQueryParameter("fallback", fallback ? "1" : "0");
		// Size is sent only when both sides are positive: load(h, 320, 0) sends neither w nor h.
		if (width > 0 && height > 0) {
			params.appendQueryParameter("w", String.valueOf(width)).appendQueryParameter("h", String.valueOf(height));
		}
		AdlibPlatform.getInstance().appendDeviceParams(params);

		// The request goes out even when handler is null; its result is then discarded.
		Handler reply = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages with what 0 are passed over; any other what except 2 falls through with
				// ad null and is reported as -1.
				if (msg.what == 0 || handler == null) {
					return;
				}
				JSONObject ad = null;
				if (msg.what == 2) {
					try {
						ad = new JSONObject((String) msg.obj);
						// A missing or non-positive adMode means "no ad": {"adMode":0} gives -1,
						// while {"adMode":11} is forwarded.
						if (ad.optInt("adMode", 0) <= 0) {
							ad = null;
						} else if (!ad.has("adDate")) {
							// Stamped in milliseconds since the epoch, so every forwarded ad
							// carries an adDate.
							ad.put("adDate", (new Date()).getTime());
						}
					} catch (Exception e) {
						// A body that is not JSON is logged and then reported like "no ad", as -1.
						LogUtil.getInstance().logException(InterstitialAdLoader.class, e);
						ad = null;
					}
				}
				if (ad == null) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendMessage(Message.obtain(handler, 1, ad));
				}
			}
		};
		new HttpRequestTask(reply).enqueue(AdlibUrls.get("inters"), params, HttpRequestTask.HttpMethod.GET);
	}
}
