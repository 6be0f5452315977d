package engine.ads.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public class AdlibBaseAd {
	protected Context context;
	protected FrameLayout adContainer;
	protected Object currentAd;
	protected String alignName;
	protected boolean destroyOnPause = false;
	protected String adUnitId;
	protected View adView;

	public AdlibBaseAd(Context context) {
		this.context = context;
	}

	public AdlibBaseAd(Context context, FrameLayout adContainer) {
		this.context = context;
		this.adContainer = adContainer;
	}

	public void destroy() {
	}

	public void loadAd(String adUnitId, AdlibAdOptions.AdlibAdType type) {
	}

	public void hideAd() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void setAdListener(AdlibExtendedAdListener listener) {
	}

	public void setGappingMenuState(AdlibAdOptions.AdlibGappingMenuState state) {
	}
}
