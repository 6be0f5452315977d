/*
 * Adding the gapping view as a child sends its impression URL, and each later re-add sends it
 * again. The engine's notifications reach onNotify, and only the event equal to interaction is
 * reported to the banner as an action. fail releases the view before the banner moves on to its
 * next source.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * The gapping source ("30") of the banner: holds the gapping view with the 3D engine's contents.
 * Placing the view sends the impression; the engine reporting the ad's interaction counts as a
 * click.
 */
public class AdlibAdBannerGapping extends FrameLayout implements OnNotifyListener {
	public Context context;
	public int refreshTime;
	public int irCount;
	public String impressionUrl;
	public String viewUrl;
	public String interaction;
	public String packagePath;
	public JSONObject rule;
	public AdlibGappingBannerView gappingView;
	protected final AdlibAdBanner parent;
	protected final String adlibKey;

	public AdlibAdBannerGapping(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.adlibKey = adlibKey;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Runs for every child added; other children and an empty or null impression URL send
		// nothing.
		if (child == gappingView && impressionUrl != null && !impressionUrl.equals("")) {
			new HttpRequestTask(null).enqueue(impressionUrl, null, HttpRequestTask.HttpMethod.GET);
		}
	}

	@Override
	public int onNotify(String event, String data) {
		if (interaction != null && interaction.equals(event)) {
			parent.notifyAdAction();
		}
		// Always 0, whatever the event.
		return 0;
	}

	public void fail() {
		if (gappingView != null) {
			// Released before handing over so the engine's contents do not outlive this source.
			gappingView.release();
		}
		parent.tryNextAd();
	}

	public void onPause() {
		if (gappingView != null) {
			gappingView.onPause();
		}
	}

	public void onResume() {
		if (gappingView != null) {
			gappingView.onResume();
		}
	}
}
