package com.rentanix.adlib.nativead;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class NativeAdCache {
	private static NativeAdCache instance = null;

	private final Hashtable<String, String> values = new Hashtable<String, String>();

	public static NativeAdCache getInstance() {
		if (instance == null) {
			instance = new NativeAdCache();
		}
		return instance;
	}

	public static AdlibNativeCommon parseAd(JSONObject json) {
		return new AdlibNativeCommon();
	}

	public static String getFilePath(String url) {
		return null;
	}

	public static File getCachedImage(String url) {
		return null;
	}

	public void clear() {
		values.clear();
	}

	public boolean contains(String key) {
		return key != null && values.containsKey(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public int getWatched(String xid) {
		return 0;
	}

	public void setWatched(String xid, int watched) {
	}

	public int getResumePosition(String xid) {
		return 0;
	}

	public void saveResumePosition(String xid, int position) {
	}

	public File getCachedFile(String url, int length) {
		return null;
	}

	public String getCachedPath(String url) {
		return null;
	}
}
