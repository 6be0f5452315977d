/*
 * Stand-in for the com.google.android.gms.ads SDK: a plain banner (white text on green) of its AdSize whose
 * loadAd() is answered on the main thread as the network stand-in (com.admixer.stub.AdNetworks)
 * says for the ad unit id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

public final class AdView extends TextView {
	private AdSize adSize = AdSize.BANNER;
	private String adUnitId;
	private AdListener listener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
		AdNetworks.plainAd(this, "admob ad", Color.WHITE, Color.rgb(0x1e, 0x6b, 0x2e), null);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Neither the ad unit id nor the ad size is checked here; the real AdView throws
	 * IllegalStateException when either is unset before loadAd.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String answer = AdNetworks.answer("admob", adUnitId);
				if (destroyed || listener == null || AdNetworks.NO_ANSWER.equals(answer))
					return;
				LoadAdError error = LoadAdError.forAnswer(adUnitId, answer);
				if (error == null)
					listener.onAdLoaded();
				else
					listener.onAdFailedToLoad(error);
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec), resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}
}
