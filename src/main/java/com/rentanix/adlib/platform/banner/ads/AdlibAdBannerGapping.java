package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import org.json.JSONObject;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class AdlibAdBannerGapping extends FrameLayout {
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

	public void fail() {
		parent.tryNextAd();
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
