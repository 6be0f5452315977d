/*
 * Stand-in for the downloaded com.admixer core module: the custom popup. The popup config pushed
 * by the SDK names, under "pages", the dialog (title, message) each page of the app shows;
 * checkIssuePage shows it as a plain dialog. Events go to the listener's public
 * handleDialogEvent(Integer, Object): 1 started, 2 will show, 3 shown, 4 will close, 5 closed,
 * 6 no dialog for the page.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public class UserDialog {
	static Object listener;
	static JSONObject config;
	static AlertDialog dialog;

	public static void startUserDialog(Activity activity, String axKey, Object listener) {
		UserDialog.listener = listener;
		event(1, null);
	}

	public static void stopUserDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
		listener = null;
		config = null;
	}

	public static void pushServerConfigData(JSONObject data) {
		config = data;
	}

	public static void checkIssuePage(Activity activity, final String page) {
		JSONObject pages = config == null ? null : config.optJSONObject("pages");
		JSONObject popup = pages == null ? null : pages.optJSONObject(page);
		if (popup == null) {
			event(6, null);
			return;
		}
		event(2, page);
		dialog = new AlertDialog.Builder(activity).setTitle(popup.optString("title")).setMessage(popup.optString("message"))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						event(4, page);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						event(5, page);
					}
				}).show();
		event(3, page);
	}

	static void event(int id, Object param) {
		if (listener == null)
			return;
		try {
			listener.getClass().getMethod("handleDialogEvent", Integer.class, Object.class).invoke(listener, id, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
