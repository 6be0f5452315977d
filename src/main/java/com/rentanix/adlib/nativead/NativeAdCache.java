/*
 * One lazily made instance keeps three process-wide tables, and static helpers turn a reply into
 * an AdlibNativeCommon and map a media URL to its download file. Impression URLs go through
 * contains and put. Video progress goes through the xid-keyed getters and setters, which answer 0
 * for an unknown or null xid. clear empties only the impression table, so watched seconds and
 * resume positions stay for the life of the process.
 */
package com.rentanix.adlib.nativead;

import android.content.Context;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.UdidStore;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibPlatform;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Native ad state kept for the process: the impression URLs already sent, each video's watched
 * seconds and resume position (by xid), and the media files downloaded into the cache folder.
 */
public class NativeAdCache {
	private static NativeAdCache instance = null;

	private final Hashtable<String, String> values = new Hashtable<String, String>();
	private final Hashtable<String, Integer> watched = new Hashtable<String, Integer>();
	private final Hashtable<String, Integer> positions = new Hashtable<String, Integer>();

	public static synchronized NativeAdCache getInstance() {
		if (instance == null) {
			instance = new NativeAdCache();
		}
		return instance;
	}

	/**
	 * The ad of a native or rtb reply {"ad":{...}}, whose keys are the item's field names. An ad
	 * with a videoUrl is a video ad, any other an image ad; a reply without an ad gives an empty
	 * image ad.
	 */
	public static AdlibNativeCommon parseAd(JSONObject json) {
		// A null reply, or one without an "ad" object, parses as an empty object, so every field
		// ends up null or 0.
		JSONObject ad = json == null ? null : json.optJSONObject("ad");
		if (ad == null) {
			ad = new JSONObject();
		}
		AdlibNativeCommon item;
		// isNull is true both for a missing key and for JSON null, so {"videoUrl":null} still
		// gives an image ad.
		if (ad.isNull("videoUrl")) {
			item = new AdlibNativeBannerI();
		} else {
			AdlibNativeBannerV video = new AdlibNativeBannerV();
			video.videoUrl = text(ad, "videoUrl");
			video.videoTitle = text(ad, "videoTitle");
			video.videoSubtitle = text(ad, "videoSubtitle");
			video.videoDescription = text(ad, "videoDescription");
			video.videoThumbnail = text(ad, "videoThumbnail");
			video.videoLink = text(ad, "videoLink");
			// When maxPlayCount is absent, the value the AdlibNativeBannerV was created with is
			// kept.
			video.maxPlayCount = ad.optInt("maxPlayCount", video.maxPlayCount);
			video.reportUrl = text(ad, "reportUrl");
			video.replayUrl = text(ad, "replayUrl");
			video.xid = text(ad, "xid");
			video.videoLength = ad.optInt("videoLength");
			item = video;
		}
		item.title = text(ad, "title");
		item.subtitle = text(ad, "subtitle");
		item.description = text(ad, "description");
		item.iconUrl = text(ad, "iconUrl");
		item.bannerUrl = text(ad, "bannerUrl");
		item.buttonText = text(ad, "buttonText");
		item.clickUrl = text(ad, "clickUrl");
		item.impressionUrl = text(ad, "impressionUrl");
		item.imageUrl = text(ad, "imageUrl");
		item.backgroundColor = text(ad, "backgroundColor");
		item.adId = text(ad, "adId");
		// optInt gives 0 when the size is missing or not a number.
		item.width = ad.optInt("width");
		item.height = ad.optInt("height");
		return item;
	}

	/** null when the key is missing or null. */
	private static String text(JSONObject json, String name) {
		// optString turns a value that is not a string into text, so a number 5 comes back as "5".
		return json.isNull(name) ? null : json.optString(name);
	}

	/** Where the media file of the URL is downloaded to, null without a context. */
	public static String getFilePath(String url) {
		Context context = AdlibConfig.getInstance().context;
		if (context == null || url == null) {
			return null;
		}
		// The file name is the 32-character uppercase MD5 of the URL, so the same URL always maps
		// to the same file in the media folder.
		return AdlibPlatform.getCachePath(context) + "/media/" + UdidStore.md5(url);
	}

	/** The downloaded file of the URL, null when there is none. */
	public static File getCachedImage(String url) {
		String path = getFilePath(url);
		File file = path == null ? null : new File(path);
		// File.length is 0 for a missing file, so both a missing and an empty download give null.
		return file != null && file.length() > 0 ? file : null;
	}

	public void clear() {
		values.clear();
	}

	public boolean contains(String key) {
		// A null key always reads as not contained, since a Hashtable cannot hold one.
		return key != null && values.containsKey(key);
	}

	public void put(String key, String value) {
		if (key != null) {
			values.put(key, value);
		}
	}

	/** Seconds of the video already reported as watched. */
	public int getWatched(String xid) {
		return read(watched, xid);
	}

	public void setWatched(String xid, int seconds) {
		write(watched, xid, seconds);
	}

	/** Milliseconds into the video where its next playback starts. */
	public int getResumePosition(String xid) {
		return read(positions, xid);
	}

	public void saveResumePosition(String xid, int position) {
		write(positions, xid, position);
	}

	private static int read(Hashtable<String, Integer> table, String xid) {
		// An unknown or null xid reads as 0, so a video never paused resumes at 0 ms.
		Integer value = xid == null ? null : table.get(xid);
		return value == null ? 0 : value;
	}

	private static void write(Hashtable<String, Integer> table, String xid, int value) {
		if (xid != null) {
			table.put(xid, value);
		}
	}

	/** The downloaded file of the URL once it holds all length bytes, else null. */
	public File getCachedFile(String url, int length) {
		File file = getCachedImage(url);
		// A partly downloaded file shorter than length counts as absent. With a length of 0, any
		// non-empty file passes.
		return file != null && file.length() >= length ? file : null;
	}

	public String getCachedPath(String url) {
		return getFilePath(url);
	}
}
