/*
 * Stand-in for the downloaded com.admixer core module: one house ad of a banner or interstitial
 * object. It requests the ad from the house ad server (setting "4", or "8" for rtb_type 2), logs
 * its impression ("0") and click ("2"), and reports to the SDK adapter through its public
 * handleAdPack...Event(Object sender, String event, Integer, Object) method, on the main thread.
 */
package com.admixer.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class HouseAd {
	private final Object sender;
	private final String eventMethod;
	private final Handler main = new Handler(Looper.getMainLooper());
	Object listener;
	JSONObject ad;
	String requestTime;
	volatile boolean stopped;
	private boolean impressed;

	HouseAd(Object sender, String eventMethod) {
		this.sender = sender;
		this.eventMethod = eventMethod;
	}

	void fire(String event, Integer i, Object o) {
		if (stopped || listener == null)
			return;
		try {
			listener.getClass().getMethod(eventMethod, Object.class, String.class, Integer.class, Object.class).invoke(listener, sender, event, i, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Requests the ad for params' app_code; reports receivedEvent or onFailedToReceiveAd. */
	void load(final JSONObject params, final String receivedEvent) {
		final Object url = AdViewFactory.setting(params.optInt("rtb_type") == 2 ? "8" : "4");
		new Thread() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				JSONObject reply = null;
				try {
					reply = new JSONObject(get(url + "?app_code=" + URLEncoder.encode(params.optString("app_code"), "UTF-8")
							+ "&udid=" + AdViewFactory.setting("3")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				requestTime = String.valueOf(System.currentTimeMillis() - start);
				final JSONObject answer = reply;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (answer != null && answer.optInt("error_code", -1) == 0 && answer.has("body")) {
							ad = answer.optJSONObject("body");
							fire(receivedEvent, null, null);
						} else {
							fire("onFailedToReceiveAd", answer == null ? -1 : answer.optInt("error_code", -1), answer == null ? "no connection" : answer.optString("error_msg"));
						}
					}
				});
			}
		}.start();
	}

	void impression() {
		if (impressed)
			return;
		impressed = true;
		log("0");
	}

	void click() {
		log("2");
		fire("onClickedAd", null, null);
	}

	private void log(final String urlKey) {
		final String adId = ad == null ? "" : ad.optString("ad_id");
		new Thread() {
			@Override
			public void run() {
				try {
					get(AdViewFactory.setting(urlKey) + "?ad_id=" + adId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** The answers to the data (5) and request time (6) commands. */
	Object answer(int command) {
		return command == 5 ? ad : command == 6 ? requestTime : null;
	}

	static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
