/*
 * Stand-in for the ad networks' own servers behind the SDK stand-ins (com.fsn.cauly,
 * com.kakao.adfit.publisher, com.google.android.gms.ads): which app codes fill, which get no fill
 * and which get no answer, read from stubs/data/admixer/networks.json (a code the file doesn't
 * name fails); and the plain look (a coloured box with a word) and dialog all stand-in ads share.
 */
package com.admixer.stub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.adhost.stub.StubServer;

import org.json.JSONObject;

public final class AdNetworks {
	public static final String FILL = "fill";
	public static final String NO_FILL = "nofill";
	/** The request goes out and no answer ever comes back. */
	public static final String NO_ANSWER = "none";

	private AdNetworks() {
	}

	/** FILL, NO_FILL, NO_ANSWER, or null for a code the network doesn't know. */
	public static String answer(String network, String appCode) {
		try {
			JSONObject codes = new JSONObject(StubServer.data("admixer/networks.json")).optJSONObject(network);
			return codes == null || appCode == null ? null : codes.optString(appCode, null);
		} catch (Exception e) {
			return null;
		}
	}

	/** Makes view a plain ad: its text centred in textColor on background; a tap runs onClick (if any). */
	public static <T extends TextView> T plainAd(T view, String text, int textColor, int background, View.OnClickListener onClick) {
		view.setText(text);
		view.setTextColor(textColor);
		view.setBackgroundColor(background);
		view.setGravity(Gravity.CENTER);
		if (onClick != null)
			view.setOnClickListener(onClick);
		return view;
	}

	/** Shows content in a plain dialog that runs onDismiss when it goes away. */
	public static Dialog showDialog(Context context, View content, DialogInterface.OnDismissListener onDismiss) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(content);
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
		return dialog;
	}
}
