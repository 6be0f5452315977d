/*
 * Stand-in for the downloaded com.admixer core module: a house ad banner, plain 320x50 dp (white
 * text on purple), driven by sendCommand: 1 listener, 2 parent rect, 3 load, 4 stop, 5 ad data,
 * 6 request time. A tap logs a click.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.admixer.stub.AdNetworks;

import org.json.JSONObject;

public class AdpackBanner extends TextView {
	private final HouseAd houseAd = new HouseAd(this, "handleAdPackBannerEvent");

	public AdpackBanner(Context context) {
		super(context);
		AdNetworks.plainAd(this, "", Color.WHITE, Color.rgb(0x5b, 0x2a, 0x86), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				houseAd.click();
			}
		});
	}

	public Object sendCommand(int command, Object param1, Object param2) {
		switch (command) {
		case 1:
			houseAd.listener = param1;
			break;
		case 3:
			houseAd.load((JSONObject) param1, "onReceivedAd");
			break;
		case 4:
			houseAd.stopped = true;
			break;
		case 5:
		case 6:
			return houseAd.answer(command);
		}
		return null;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE && houseAd.ad != null) {
			setText(houseAd.ad.optString("text"));
			houseAd.impression();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
	}
}
