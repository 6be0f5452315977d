/*
 * One shared instance keeps the dialog lists parsed from the config and the current screen's
 * callback, and it builds dialog page URLs and launch intents. loadInterstitials must run before
 * isDialogAvailable finds anything, and init clears the callback when a screen starts. Shown
 * counts go through AdlibPlatform's long store under the group "dialog_shown", keyed by dialog id.
 */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialogs the config's "inters" value names, by position ("@start", "@exit", ...):
 * {"@exit": [{"id": "d1", "condition": "x", "max": 3, "percent": 100}, ...], ...}. Shown counts
 * are stored per dialog id.
 */
public class DialogAdManager {
	private static DialogAdManager instance = null;

	public Map<String, ArrayList<DialogAdEntry>> adsByDid = new Hashtable<String, ArrayList<DialogAdEntry>>();
	public AdlibPlatform.PlatformDialogCallback callback;
	/** The dialog server beside the gateway that gave the list; it outlives AdlibPlatform.releaseResources on exit. */
	private String dialogServerUrl = null;

	public static DialogAdManager getInstance() {
		if (instance == null) {
			instance = new DialogAdManager();
		}
		return instance;
	}

	/**
	 * The count is stored as a long and narrowed to int here.
	 */
	public static int getShownCount(Context context, String id) {
		return (int) AdlibPlatform.getInstance().getLong(context, "dialog_shown", id);
	}

	public static void saveShownCount(Context context, String id, int count) {
		AdlibPlatform.getInstance().putLong(context, "dialog_shown", id, count);
	}

	/** A new screen starts: the previous screen's callback is dropped until its manager hands in its own. */
	public void init() {
		callback = null;
	}

	/**
	 * False both for a position the config never named and for one whose list was empty.
	 */
	public boolean isDialogAvailable(String did) {
		ArrayList<DialogAdEntry> list = adsByDid.get(did);
		return list != null && !list.isEmpty();
	}

	/** Replaces the list with the config's; "" empties it. A malformed value throws and keeps the old list. */
	public void loadInterstitials(String inters) throws Exception {
		// Readers only ever see a whole map, because the reference is swapped once after parsing.
		// For example, {"@exit":[]} makes isDialogAvailable("@exit") false.
		Map<String, ArrayList<DialogAdEntry>> map = new Hashtable<String, ArrayList<DialogAdEntry>>();
		if (inters != null && !inters.equals("")) {
			JSONObject json = new JSONObject(inters);
			for (Iterator<String> dids = json.keys(); dids.hasNext();) {
				String did = dids.next();
				JSONArray entries = json.getJSONArray(did);
				ArrayList<DialogAdEntry> list = new ArrayList<DialogAdEntry>();
				for (int i = 0; i < entries.length(); i++) {
					list.add(new DialogAdEntry(entries.getJSONObject(i)));
				}
				map.put(did, list);
			}
		}
		adsByDid = map;
		// Set only after a successful parse. While it is null, getDialogUrl looks the server up
		// again on each call.
		dialogServerUrl = AdlibUrls.get("dialog");
	}

	/** The page of the dialog id. */
	public String getDialogUrl(String id) {
		// appendQueryParameter encodes the id and adds it after any query the server URL already
		// has, so id "d 1" goes out as id=d%201.
		return Uri.parse(dialogServerUrl != null ? dialogServerUrl : AdlibUrls.get("dialog")).buildUpon()
				.appendQueryParameter("id", id).build().toString();
	}

	/**
	 * Shows the campaign dialog (AdlibConfig.dialogUrl) for the key, in the screen of the manager
	 * that was handed in as callback when context is no Activity. Unless forced, only where
	 * dialogs are allowed.
	 */
	public void showDialog(Context context, String key, boolean force) {
		String url = AdlibConfig.getInstance().dialogUrl;
		// A missing or empty campaign URL stops even a forced dialog; force only skips the
		// isDialogAllowed check.
		if (url == null || url.equals("") || (!force && !AdlibConfig.getInstance().isDialogAllowed(key))) {
			return;
		}
		if (!(context instanceof Activity) && callback != null) {
			context = callback.context;
		}
		Intent intent = new Intent(context, AdlibDialogActivity.class);
		intent.putExtra("type", "dialog");
		intent.putExtra("did", key);
		intent.putExtra("url", url);
		// Reached when the context is not an Activity and no callback was handed in. Starting an
		// activity from such a context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
