/*
 * Groups static helpers for parsing "WxH" size text, downloading an image, and the SAID lifecycle.
 * getSaidBundleNew creates a SAID, writeSaidAndTimestampToPreference persists it in a private
 * preference file, and getOldestSaidBundle picks among candidates. sendBroadcastSaid shares the
 * SAID with other apps, and SyrupAdReceiver reads its extras back.
 */
package com.skplanet.tad.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import com.skplanet.tad.content.SaidBundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 해상도 문자열, 원격 이미지, SAID(기기 식별자)의 저장과 공유를 다룬다.
 */
public class SdkUtils {

	/** SAID broadcast between apps using the SDK; SyrupAdReceiver listens for it. */
	public static final String ACTION_SAID = "com.skplanet.tad.action.SAID";
	public static final String EXTRA_SAID = "said";
	public static final String EXTRA_TIMESTAMP = "timestamp";

	private static final String PREF_SAID = "com.skplanet.tad.said";

	/** "320x50" gives 320; -1 when the text has no number there. */
	public static int getWidthFromWxH(String wxh) {
		return partOfWxH(wxh, 0);
	}

	/** "320x50" gives 50; -1 when the text has no number there. */
	public static int getHeightFromWxH(String wxh) {
		return partOfWxH(wxh, 1);
	}

	private static int partOfWxH(String wxh, int index) {
		try {
			// Lower-casing lets "320X50" parse like "320x50". Null text, "320" (no second part) or
			// "abc" all throw inside the try and give -1.
			return Integer.parseInt(wxh.toLowerCase().split("x")[index].trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Downloads and decodes an image on the calling thread; null for a null URL or any failure. */
	public static Drawable getDrawableFromUrl(String url) {
		// The download blocks the calling thread. An empty URL returns null without opening a
		// connection.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return Drawable.createFromStream(in, url);
			} finally {
				// The stream is closed before the connection is disconnected, on success and on
				// failure alike.
				in.close();
			}
		} catch (Exception e) {
			AdLog.exception("SdkUtils.getDrawableFromUrl() : " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Never null: an empty bundle (no said, newest timestamp) when nothing is stored. */
	public static SaidBundle getSaidBundleFromPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_SAID, Context.MODE_PRIVATE);
		SaidBundle bundle = new SaidBundle();
		bundle.said = prefs.getString(EXTRA_SAID, null);
		// With Long.MAX_VALUE as the default timestamp, a missing entry loses every older-wins
		// comparison.
		bundle.timestamp = prefs.getLong(EXTRA_TIMESTAMP, Long.MAX_VALUE);
		return bundle;
	}

	public static SaidBundle getSaidBundleFromStorage(Context context) {
		return SaidStorage.readSaid(context);
	}

	public static SaidBundle getSaidBundleNew() {
		SaidBundle bundle = new SaidBundle();
		// A new SAID is a random UUID stamped with the current time, so any SAID already stored
		// elsewhere is older and wins against it.
		bundle.said = UUID.randomUUID().toString();
		bundle.timestamp = System.currentTimeMillis();
		return bundle;
	}

	/** The bundle with the smallest timestamp among those holding a said; null when none does. */
	public static SaidBundle getOldestSaidBundle(ArrayList<SaidBundle> list) {
		SaidBundle oldest = null;
		for (SaidBundle bundle : list) {
			// The strict less-than keeps the first of equal timestamps, and null bundles and empty
			// SAIDs are skipped. For example, timestamps 500 (empty SAID), 900 and 700 give the
			// 700 bundle. The list itself must not be null.
			if (bundle != null && !TextUtils.isEmpty(bundle.said) && (oldest == null || bundle.timestamp < oldest.timestamp)) {
				oldest = bundle;
			}
		}
		return oldest;
	}

	public static void writeSaidAndTimestampToPreference(Context context, SaidBundle bundle) {
		// commit writes synchronously, so both values are stored when this call returns.
		context.getSharedPreferences(PREF_SAID, Context.MODE_PRIVATE).edit()
				.putString(EXTRA_SAID, bundle.said)
				.putLong(EXTRA_TIMESTAMP, bundle.timestamp)
				.commit();
	}

	/** Sends the said to the SyrupAdReceiver of every other app that declares one (explicit broadcasts). */
	public static void sendBroadcastSaid(Context context, SaidBundle bundle) {
		Intent intent = new Intent(ACTION_SAID);
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			String packageName = info.activityInfo.packageName;
			// Skipping this app's own package keeps it from receiving its own SAID.
			if (!packageName.equals(context.getPackageName())) {
				Intent explicit = new Intent(ACTION_SAID);
				// Each matching receiver gets its own explicit intent naming its package and
				// class.
				explicit.setClassName(packageName, info.activityInfo.name);
				explicit.putExtra(EXTRA_SAID, bundle.said);
				explicit.putExtra(EXTRA_TIMESTAMP, bundle.timestamp);
				// The timestamp goes in as a long, matching the getLongExtra read in
				// SyrupAdReceiver.
				context.sendBroadcast(explicit);
			}
		}
	}

	public static boolean isAvailableSdcard(Context context) {
		// Both conditions must hold: external storage mounted and its root directory writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite();
	}
}
