/*
 * Stand-in for the com.kakao.adfit.publisher SDK: an interstitial that, once its ad is there,
 * shows as a plain dialog and reports loaded; dismissing it reports closed.
 */
package com.kakao.adfit.publisher;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

public class AdInterstitial {
	private final Activity activity;
	private String clientId;
	private AdView.OnAdLoadedListener loadedListener;
	private AdView.OnAdClosedListener closedListener;
	private AdView.OnAdFailedListener failedListener;

	public AdInterstitial(Activity activity) {
		this.activity = activity;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setAdCache(boolean useCache) {
	}

	public void setOnAdLoadedListener(AdView.OnAdLoadedListener l) {
		loadedListener = l;
	}

	public void setOnAdClosedListener(AdView.OnAdClosedListener l) {
		closedListener = l;
	}

	public void setOnAdFailedListener(AdView.OnAdFailedListener l) {
		failedListener = l;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdView.answer(clientId, new AdView.OnAdLoadedListener() {
					@Override
					public void OnAdLoaded() {
						show();
					}
				}, failedListener);
			}
		});
	}

	private void show() {
		TextView ad = AdNetworks.plainAd(new TextView(activity), "adam interstitial", Color.BLACK, Color.rgb(0xff, 0xd8, 0x00), null);
		AdNetworks.showDialog(activity, ad, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (closedListener != null)
					closedListener.OnAdClosed();
			}
		});
		if (loadedListener != null)
			loadedListener.OnAdLoaded();
	}
}
