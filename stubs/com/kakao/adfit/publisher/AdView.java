/*
 * Stand-in for the com.kakao.adfit.publisher SDK: a plain 320x50 dp banner (black text on yellow)
 * that requests its ad once it is in a window with a client id; a tap reports a click.
 */
package com.kakao.adfit.publisher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;
import com.kakao.adfit.publisher.impl.AdError;

public class AdView extends TextView {
	public enum AnimationType {
		NONE
	}

	public interface OnAdClickedListener {
		void OnAdClicked();
	}

	public interface OnAdClosedListener {
		void OnAdClosed();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(AdError error, String message);
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdWillLoadListener {
		void OnAdWillLoad(String url);
	}

	private OnAdClickedListener clickedListener;
	private OnAdFailedListener failedListener;
	private OnAdLoadedListener loadedListener;
	private OnAdWillLoadListener willLoadListener;
	private String clientId;
	private boolean requested;
	private boolean destroyed;

	public AdView(Activity activity) {
		super(activity);
		AdNetworks.plainAd(this, "adam ad", Color.BLACK, Color.rgb(0xff, 0xd8, 0x00), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickedListener != null)
					clickedListener.OnAdClicked();
			}
		});
	}

	public void setOnAdClickedListener(OnAdClickedListener l) {
		clickedListener = l;
	}

	public void setOnAdFailedListener(OnAdFailedListener l) {
		failedListener = l;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener l) {
		loadedListener = l;
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener l) {
		willLoadListener = l;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * The interval is ignored, so this stub requests a banner at most once per view. In the Kakao
	 * AdFit SDK this sets how often the banner refreshes.
	 */
	public void setRequestInterval(int seconds) {
	}

	public void setAnimationType(AnimationType type) {
	}

	public void setAdCache(boolean useCache) {
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (requested || clientId == null)
			return;
		requested = true;
		if (willLoadListener != null)
			willLoadListener.OnAdWillLoad("ad:" + clientId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed)
					answer(clientId, loadedListener, failedListener);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
	}

	/** Reports what the network stand-in answers for clientId. */
	static void answer(String clientId, OnAdLoadedListener loaded, OnAdFailedListener failed) {
		String answer = AdNetworks.answer("adam", clientId);
		if (AdNetworks.NO_ANSWER.equals(answer))
			return;
		if (AdNetworks.FILL.equals(answer)) {
			if (loaded != null)
				loaded.OnAdLoaded();
		} else if (failed != null) {
			if (answer == null)
				failed.OnAdFailed(AdError.UNKNOWN_CLIENT_ID, "unknown client id " + clientId);
			else
				failed.OnAdFailed(AdError.NO_AD, "no ad");
		}
	}
}
