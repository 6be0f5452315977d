/*
 * Process-wide singleton holding four untyped lists, created lazily by getInstance; parseAd simply
 * delegates to NativeAdCache. instance is public, so setting it to null makes the next getInstance
 * start over with empty lists.
 */
package com.rentanix.adlib.rtb;

import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The rtb ads of the process. The banner's onDestroy empties the lists and drops the instance.
 */
public class RtbAdCache {
	public static RtbAdCache instance = null;

	public ArrayList<Object> adItems = new ArrayList<Object>();
	public ArrayList<Object> adIcons = new ArrayList<Object>();
	public ArrayList<Object> adRequests = new ArrayList<Object>();
	public ArrayList<Object> adImages = new ArrayList<Object>();

	public static RtbAdCache getInstance() {
		if (instance == null) {
			instance = new RtbAdCache();
		}
		return instance;
	}

	/** An rtb reply has the shape of a native one. */
	public static AdlibNativeCommon parseAd(JSONObject json) {
		return NativeAdCache.parseAd(json);
	}
}
