package com.rentanix.adlib.gapping.view;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerGapping;

import trid.gapping.sdk.type.AdlibAdType;
import trid.gapping.sdk.type.AdlibGappingError;
import trid.gapping.sdk.type.AdlibGappingMenuState;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class AdlibGappingBannerView extends FrameLayout {
	public Context context;
	public String homeDir;
	public TriDLoader triDLoader;
	public Handler triDListener = new Handler();

	public AdlibGappingBannerView(Context context) {
		super(context);
		this.context = context;
	}

	public void setGappingLister(AdlibAdBannerGapping listener) {
	}

	public void notifyError(AdlibGappingError error) {
	}

	public void setGappingMenuState(AdlibGappingMenuState state) {
	}

	public void setContentsViewTop(boolean top) {
	}

	public void setContentsType(AdlibAdType type, String position) {
	}
}
