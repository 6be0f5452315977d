/*
 * One shared, lazily created table maps an ad key to its latest reply JSON. A new put for the same
 * key replaces the old entry, and Hashtable rejects null keys and values.
 */
package com.rentanix.adlib.exad;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The last exchange ad loaded for each key.
 */
public final class ExchangeAdCache {
	private static ExchangeAdCache instance = null;

	private final Hashtable<String, JSONObject> ads = new Hashtable<String, JSONObject>();

	public static synchronized ExchangeAdCache getInstance() {
		if (instance == null) {
			instance = new ExchangeAdCache();
		}
		return instance;
	}

	public void put(String key, JSONObject ad) {
		ads.put(key, ad);
	}

	public JSONObject get(String key) {
		return ads.get(key);
	}

	public void clear() {
		ads.clear();
	}
}
