/*
 * Stand-in for the com.google.android.gms.ads SDK: an interstitial, loaded as the network stand-in says for the ad
 * unit id and shown as a plain dialog; a tap on it is a click, dismissing it closes it.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
	private FullScreenContentCallback callback;

	InterstitialAd() {
	}

	public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String answer = AdNetworks.answer("admob", adUnitId);
				if (AdNetworks.NO_ANSWER.equals(answer))
					return;
				LoadAdError error = LoadAdError.forAnswer(adUnitId, answer);
				if (error == null)
					loadCallback.onAdLoaded(new InterstitialAd());
				else
					loadCallback.onAdFailedToLoad(error);
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	/**
	 * Each call opens a new dialog and reports the ad as shown again. The Google Mobile Ads SDK
	 * shows a loaded interstitial only once and reports a second show as a failure to show.
	 */
	public void show(Activity activity) {
		TextView ad = AdNetworks.plainAd(new TextView(activity), "admob interstitial", Color.WHITE, Color.rgb(0x1e, 0x6b, 0x2e), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.onAdClicked();
			}
		});
		AdNetworks.showDialog(activity, ad, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (callback != null)
					callback.onAdDismissedFullScreenContent();
			}
		});
		if (callback != null)
			callback.onAdShowedFullScreenContent();
	}
}
