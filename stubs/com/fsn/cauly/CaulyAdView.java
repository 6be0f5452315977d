/*
 * Stand-in for the com.fsn.cauly SDK: a plain 300x50 dp banner (white text on dark blue) that
 * requests its ad once it is in a window with its CaulyAdInfo.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

public class CaulyAdView extends TextView {
	private CaulyAdInfo info;
	private CaulyAdViewListener listener;
	private CaulyRequest request;

	public CaulyAdView(Activity activity) {
		super(activity);
		AdNetworks.plainAd(this, "cauly ad", Color.WHITE, Color.rgb(0x1a, 0x3c, 0x8c), null);
	}

	public void setAdInfo(CaulyAdInfo info) {
		this.info = info;
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	public void pause() {
		if (request != null)
			request.cancel();
		request = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (request != null || info == null)
			return;
		request = new CaulyRequest(info) {
			@Override
			void received(boolean chargeable) {
				if (listener != null)
					listener.onReceiveAd(CaulyAdView.this, chargeable);
			}

			@Override
			void failed(int errorCode, String errorMsg) {
				if (listener != null)
					listener.onFailedToReceiveAd(CaulyAdView.this, errorCode, errorMsg);
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (300 * density), widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
	}
}
