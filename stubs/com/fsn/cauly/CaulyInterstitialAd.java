/*
 * Stand-in for the com.fsn.cauly SDK: an interstitial that shows as a plain dialog. A tap on the
 * ad leaves for its landing page; dismissing the dialog closes it.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

public class CaulyInterstitialAd {
	private CaulyAdInfo info;
	private CaulyInterstitialAdListener listener;
	private CaulyRequest request;
	private Activity activity;
	private Dialog dialog;

	public CaulyInterstitialAd() {
	}

	public void setAdInfo(CaulyAdInfo info) {
		this.info = info;
	}

	public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void requestInterstitialAd(Activity activity) {
		this.activity = activity;
		request = new CaulyRequest(info) {
			@Override
			void received(boolean chargeable) {
				if (listener != null)
					listener.onReceiveInterstitialAd(CaulyInterstitialAd.this, chargeable);
			}

			@Override
			void failed(int errorCode, String errorMsg) {
				if (listener != null)
					listener.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, errorCode, errorMsg);
			}
		};
	}

	public void show() {
		TextView ad = AdNetworks.plainAd(new TextView(activity), "cauly interstitial", Color.WHITE, Color.rgb(0x1a, 0x3c, 0x8c), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onLeaveInterstitialAd(CaulyInterstitialAd.this);
			}
		});
		dialog = AdNetworks.showDialog(activity, ad, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null)
					listener.onClosedInterstitialAd(CaulyInterstitialAd.this);
			}
		});
	}

	public void cancel() {
		if (request != null)
			request.cancel();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
