package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.platform.IntervalConstants;
import com.rentanix.adlib.util.HttpRequestTask;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class DynamicAdManager {
	
/************************************************************
 * Member variables
 ************************************************************/
	
	private static DynamicAdManager instance = null;
	
	public Context context = null;
	
	/**
	 * Keyed by ad key. Each store replaces the previous entry for that key.
	 */
	public Hashtable<String,AdCacheEntry> cache = new Hashtable<String,AdCacheEntry>();
	
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	
	
/************************************************************
 * Class methods
 ************************************************************/
	
	public static DynamicAdManager getInstance() {
		if (instance == null) {
			instance = new DynamicAdManager();
		}
		return instance;
	}
	
	
/************************************************************
 * Instance methods
 ************************************************************/
	
	/**
	 * Stores a fresh cache entry with the given status. On a network error (300)
	 * the retry index advances to the next network interval, wrapping to 0 at the end.
	 */
	void saveCacheEntry(String adKey, int status) {
		try {
			// Recreated if it was cleared, so a store never fails on a null table.
			if (cache == null) {
				cache = new Hashtable<String,AdCacheEntry>();
			}
			AdCacheEntry entry = new AdCacheEntry();
			entry.expired = false;
			entry.status = status;
			entry.view = null;
			entry.timestamp = new Date();
			// Only status 300 carries the retry index forward. Any other status, or a first 300
			// with no previous entry, leaves it at 0.
			if (status == 300) {
				AdCacheEntry previous = cache.get(adKey);
				if (previous != null) {
					// Example: with four intervals, successive 300s give 1, 2, 3, and the next one
					// wraps to 0.
					if (previous.retryIndex < IntervalConstants.NETWORK_INTERVAL.length - 1) {
						entry.retryIndex = previous.retryIndex + 1;
					} else {
						entry.retryIndex = 0;
					}
				}
			}
			cache.put(adKey, entry);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the dynamic ad server (beside the gateway) for the ad of the request's "key", sending
	 * the request's other values; the answer goes through DynamicAdManager$1 to its "adListener".
	 * After a network error (300) the key is not asked again for the current
	 * IntervalConstants.NETWORK_INTERVAL seconds and is answered 300 meanwhile. The answer needs a
	 * Looper thread, so a request made off one is sent from the main thread.
	 */
	public void request(JSONObject request) {
		String adKey = request.optString("key");
		AdCacheEntry entry = cache.get(adKey);
		if (entry != null && entry.status == 300
				&& new Date().getTime() - entry.timestamp.getTime() < IntervalConstants.NETWORK_INTERVAL[entry.retryIndex] * 1000L) {
			AdResponseListener listener = (AdResponseListener) request.opt("adListener");
			if (listener != null) listener.onError(300);
			return;
		}
		synchronized (pendingRequests) {
			pendingRequests.add(request);
		}
		if (Looper.myLooper() != null) {
			sendPendingRequests();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					sendPendingRequests();
				}
			});
		}
	}
	
	private void sendPendingRequests() {
		JSONObject request;
		while (true) {
			synchronized (pendingRequests) {
				request = pendingRequests.poll();
			}
			if (request == null) break;
			Uri.Builder params = new Uri.Builder();
			for (Iterator<String> names = request.keys(); names.hasNext();) {
				String name = names.next();
				if (!name.equals("adListener")) params.appendQueryParameter(name, request.optString(name));
			}
			AdlibPlatform.getInstance().appendDeviceParams(params);
			new HttpRequestTask(new DynamicAdManager$1(this, request, request.optString("key")))
					.enqueue(AdlibUrls.get("dynamic"), params, HttpRequestTask.HttpMethod.GET);
		}
	}
	
}
