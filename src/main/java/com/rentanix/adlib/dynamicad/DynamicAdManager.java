/*
 * Singleton that sends ad requests to the dynamic ad endpoint and routes each answer to the
 * listener carried inside the request itself. request() first checks the per-key cache for a
 * recent network error, and while its back-off interval lasts it answers 300 at once; otherwise it
 * queues the request and drains the queue on a Looper thread. sendPendingRequests turns every
 * value except the listener into a GET query, adds device values and gives each request its own
 * ResponseHandler. The handler decodes the reply, calls onSuccess or onError, and records 300 or
 * 400 outcomes in the cache for later request() calls.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.platform.IntervalConstants;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicAdManager {
	
/************************************************************
 * Member variables
 ************************************************************/
	
	private static DynamicAdManager instance = null;
	
	/**
	 * Set by each DynamicAdLoader constructor, so the most recently built loader's context is the
	 * one held.
	 */
	public Context context = null;
	
	/**
	 * Keyed by ad key; holds the latest outcome written by saveCacheEntry and is read by request()
	 * for the back-off check.
	 */
	public Hashtable<String,AdCacheEntry> cache = new Hashtable<String,AdCacheEntry>();
	
	/**
	 * Filled on the calling thread and drained on a Looper thread, so every add and poll locks on
	 * this queue.
	 */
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
			if (cache == null) {
				cache = new Hashtable<String,AdCacheEntry>();
			}
			AdCacheEntry entry = new AdCacheEntry();
			entry.expired = false;
			entry.status = status;
			entry.view = null;
			entry.timestamp = new Date();
			// Only a network error advances the back-off; any other status leaves retryIndex at 0.
			// With a three-element NETWORK_INTERVAL, successive errors give indices 0 (no earlier
			// entry), 1, 2, then wrap to 0.
			if (status == 300) {
				AdCacheEntry previous = cache.get(adKey);
				if (previous != null) {
					if (previous.retryIndex < IntervalConstants.NETWORK_INTERVAL.length - 1) {
						entry.retryIndex = previous.retryIndex + 1;
					} else {
						entry.retryIndex = 0;
					}
				}
			}
			// Replaces any earlier entry, so only the latest outcome per key is kept.
			cache.put(adKey, entry);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the dynamic ad server (beside the gateway) for the ad of the request's "key", sending
	 * the request's other values; the answer goes through ResponseHandler to its "adListener".
	 * After a network error (300) the key is not asked again for the current
	 * IntervalConstants.NETWORK_INTERVAL seconds and is answered 300 meanwhile. The answer needs a
	 * Looper thread, so a request made off one is sent from the main thread.
	 */
	public void request(JSONObject request) {
		String adKey = request.optString("key");
		AdCacheEntry entry = cache.get(adKey);
		// Example: an entry saved with status 300 and retryIndex 1 at time T blocks this key until
		// T + NETWORK_INTERVAL[1] × 1000 ms. A 400 entry never blocks, and a success writes no
		// entry, so an old 300 entry stays until it is overwritten.
		if (entry != null && entry.status == 300
				&& new Date().getTime() - entry.timestamp.getTime() < IntervalConstants.NETWORK_INTERVAL[entry.retryIndex] * 1000L) {
			// opt returns null when the request carries no listener, and the error is then
			// dropped.
			AdResponseListener listener = (AdResponseListener) request.opt("adListener");
			if (listener != null) listener.onError(300);
			return;
		}
		synchronized (pendingRequests) {
			pendingRequests.add(request);
		}
		// ResponseHandler binds to the Looper of the thread that builds it, so requests are only
		// built on a thread that has one; otherwise draining moves to the main thread.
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
				// The listener object is kept out of the query; every other value is sent as its
				// string form.
				if (!name.equals("adListener")) params.appendQueryParameter(name, request.optString(name));
			}
			AdlibPlatform.getInstance().appendDeviceParams(params);
			// A new handler per request keeps each answer tied to its own listener and key.
			new HttpRequestTask(new ResponseHandler(this, request, request.optString("key")))
					.enqueue(AdlibUrls.get("dynamic"), params, HttpRequestTask.HttpMethod.GET);
		}
	}
	
	public static final class ResponseHandler
		extends Handler
	{
		final DynamicAdManager manager;
		private final JSONObject request;
		private final String adKey;

		public ResponseHandler(DynamicAdManager manager, JSONObject request, String adKey)
		{
			// The no-argument Handler constructor takes the current thread's Looper, which is why
			// sendPendingRequests must run on a Looper thread.
			super();
			this.manager = manager;
			this.request = request;
			this.adKey = adKey;
		}

		@Override
		public final void handleMessage(Message msg)
		{
			AdResponseListener listener = null;
			try
			{
				// A request without a listener throws here; the reply is still processed and
				// cached, just with no callback.
				listener = (AdResponseListener)this.request.get("adListener");
			}
			catch (JSONException e)
			{
			}
			switch (msg.what)
			{
			// connection error
			case 1:
				LogUtil.getInstance().debug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
				// Records the network error so request() holds this key back for the next
				// interval.
				this.manager.saveCacheEntry(this.adKey, 300);
				if (listener != null) listener.onError(300);
				break;
			// response received
			case 2:
				LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");
				String body = (String)msg.obj;
				try
				{
					JSONObject response = new JSONObject(body);
					boolean failed;
					// A result other than "0", or a count that is absent or not 1, answers 200; a
					// missing result, data or interval, or an unparseable body, throws into the
					// 400 path below.
					if (response.getString("result").equals("0"))
					{
						JSONObject data = response.getJSONObject("data");
						// throws when the interval is missing
						data.getInt("interval");
						if (data.isNull("count") || data.getInt("count") != 1)
						{
							failed = true;
						}
						else if (listener == null)
						{
							failed = false;
						}
						else
						{
							try
							{
								// An exception from the listener's onSuccess becomes onError(200)
								// on the same listener instead of reaching the outer catch.
								listener.onSuccess(data);
								failed = false;
							}
							catch (Exception e)
							{
								failed = true;
							}
						}
					}
					else
					{
						failed = true;
					}
					if (failed && listener != null) listener.onError(200);
				}
				catch (Exception e)
				{
					LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					// Unusable replies are cached as 400, which unlike 300 does not delay later
					// requests for the key.
					this.manager.saveCacheEntry(this.adKey, 400);
					if (listener != null) listener.onError(400);
				}
				break;
			default:
				break;
			}
		}
	}
	
}
