/*
 * Stand-in for the downloaded com.admixer core module: a house ad interstitial, shown as a plain
 * dialog (with left and right buttons when a popup_option is given), driven by sendCommand:
 * 1 listener, 2 load (Activity, params), 3 stop, 4 display, 5 ad data, 6 request time.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

import org.json.JSONObject;

public class AdpackInterstitial {
	private final HouseAd houseAd = new HouseAd(this, "handleAdPackInterstitialEvent");
	private Activity activity;
	private JSONObject popupOption;
	private AlertDialog dialog;

	public Object sendCommand(int command, Object param1, Object param2) {
		switch (command) {
		case 1:
			houseAd.listener = param1;
			break;
		case 2:
			activity = (Activity) param1;
			popupOption = ((JSONObject) param2).optJSONObject("popup_option");
			houseAd.load((JSONObject) param2, "onReceviedAd");
			break;
		case 3:
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			houseAd.stopped = true;
			break;
		case 4:
			return display();
		case 5:
		case 6:
			return houseAd.answer(command);
		}
		return null;
	}

	private Boolean display() {
		if (houseAd.ad == null)
			return Boolean.FALSE;
		TextView ad = AdNetworks.plainAd(new TextView(activity), houseAd.ad.optString("text"), Color.WHITE, Color.rgb(0x5b, 0x2a, 0x86), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				houseAd.click();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(ad);
		if (popupOption != null) {
			builder.setCancelable(!popupOption.optBoolean("disable_backKey"));
			builder.setPositiveButton(popupOption.optString("left_button_text", "Close"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					houseAd.fire("onLeftButtonClicked", null, null);
				}
			});
			if (popupOption.optBoolean("use_right_button"))
				builder.setNegativeButton(popupOption.optString("right_button_text", "More"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						houseAd.fire("onRightButtonClicked", null, null);
					}
				});
		}
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				houseAd.fire("onClosedAd", null, null);
			}
		});
		dialog = builder.show();
		houseAd.impression();
		houseAd.fire("onDisplayedAd", null, null);
		return Boolean.TRUE;
	}
}
