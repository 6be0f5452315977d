package com.rentanix.adlib.dlg;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatform;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Compile-only shell: issue 12 (dialogs) fills it.
 */
public class DialogAdManager {
	private static DialogAdManager instance = null;

	public Map<String, ArrayList<DialogAdEntry>> adsByDid = new Hashtable<String, ArrayList<DialogAdEntry>>();
	public AdlibPlatform.PlatformDialogCallback callback;

	public static DialogAdManager getInstance() {
		if (instance == null) {
			instance = new DialogAdManager();
		}
		return instance;
	}

	public static int getShownCount(Context context, String id) {
		return 0;
	}

	public static void saveShownCount(Context context, String id, int count) {
	}

	public void init() {
	}

	public boolean isDialogAvailable(String did) {
		return false;
	}

	public void loadInterstitials(String inters) throws Exception {
	}

	public void showDialog(Context context, String key, boolean force) {
	}
}
