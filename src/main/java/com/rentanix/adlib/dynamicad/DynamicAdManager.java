package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.IntervalConstants;

import java.util.Date;
import java.util.Hashtable;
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
	
}
