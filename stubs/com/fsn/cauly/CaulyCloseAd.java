/*
 * Stand-in for the com.fsn.cauly SDK: a close (exit) ad, shown as a plain dialog with the ad, the
 * description and two buttons.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

public class CaulyCloseAd {
	private CaulyAdInfo info;
	private CaulyCloseAdListener listener;
	private CaulyRequest request;
	private String leftText = "Quit";
	private String rightText = "Cancel";
	private String description = "";
	private boolean backKeyEnabled = true;
	private boolean moduleLoaded;
	private AlertDialog dialog;

	public CaulyCloseAd() {
	}

	public void setButtonText(String left, String right) {
		leftText = left;
		rightText = right;
	}

	public void setDescriptionText(String text) {
		description = text;
	}

	public void disableBackKey() {
		backKeyEnabled = false;
	}

	public void setAdInfo(CaulyAdInfo info) {
		this.info = info;
	}

	public void setCloseAdListener(CaulyCloseAdListener listener) {
		this.listener = listener;
	}

	public void request(Activity activity) {
		request = new CaulyRequest(info) {
			@Override
			void received(boolean chargeable) {
				moduleLoaded = true;
				if (listener != null)
					listener.onReceiveCloseAd(CaulyCloseAd.this, chargeable);
			}

			@Override
			void failed(int errorCode, String errorMsg) {
				if (listener != null)
					listener.onFailedToReceiveCloseAd(CaulyCloseAd.this, errorCode, errorMsg);
			}
		};
	}

	public boolean isModuleLoaded() {
		return moduleLoaded;
	}

	public void show(Activity activity) {
		TextView ad = AdNetworks.plainAd(new TextView(activity), "cauly close ad\n" + description, Color.WHITE, Color.rgb(0x1a, 0x3c, 0x8c), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onLeaveCloseAd(CaulyCloseAd.this);
			}
		});
		dialog = new AlertDialog.Builder(activity).setView(ad).setCancelable(backKeyEnabled)
				.setPositiveButton(leftText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onLeftClicked(CaulyCloseAd.this);
					}
				}).setNegativeButton(rightText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onRightClicked(CaulyCloseAd.this);
					}
				}).show();
		if (listener != null)
			listener.onShowedCloseAd(this, true);
	}

	public void cancel() {
		if (request != null)
			request.cancel();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public void resume(Activity activity) {
	}
}
