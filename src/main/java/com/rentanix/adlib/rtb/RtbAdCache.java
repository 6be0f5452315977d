package com.rentanix.adlib.rtb;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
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

	public static AdlibNativeCommon parseAd(JSONObject json) {
		return new AdlibNativeCommon();
	}
}
