/*
 * Subclasses implement onError and onReply and may override onStart; handleMessage is final, so
 * the message dispatch stays fixed. Because the handler is bound to the main looper, every
 * callback runs on the main thread, whichever thread delivered the message.
 */
package com.rentanix.adlib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Main-thread handler of an ad server's reply {"ad":{...}} to an HttpRequestTask: the reply goes
 * to onReply, a failed request or a body that is not JSON to onError(ERROR_NETWORK), a reply
 * without an ad to onError(ERROR_NO_AD). onStart marks the request's start.
 */
public abstract class AdReplyHandler extends Handler {
	/** The request failed or the reply was not JSON. */
	public static final int ERROR_NETWORK = -1;
	/** The server had no ad. */
	public static final int ERROR_NO_AD = 0;

	public AdReplyHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public final void handleMessage(Message msg) {
		// what 0 means only onStart; what 2 carries the body; any other what is treated as a
		// failed request.
		if (msg.what == 0) {
			onStart();
			return;
		}
		JSONObject json = null;
		if (msg.what == 2) {
			try {
				json = new JSONObject((String) msg.obj);
			} catch (Exception e) {
				json = null;
			}
		}
		if (json == null) {
			onError(ERROR_NETWORK);
		} else if (json.optJSONObject("ad") == null) {
			onError(ERROR_NO_AD);
		} else {
			onReply(json);
		}
	}

	protected void onStart() {
	}

	protected abstract void onError(int errorCode);

	protected abstract void onReply(JSONObject json);
}
