/*
 * checkValidation accepts a JSON reply that has an "ad" object and a non-empty "pak_path". It also
 * requires that AdlibGappingBannerView.loadEngine returns a TriDLoader whose ready() is true, and
 * then keeps both the reply and the engine. show() builds an AdlibGappingBannerView around that
 * engine and reply and adds it full size; if that cannot be done it sends -1 to intersHandler.
 * stop releases and removes the view, pause and resume are passed through, and every engine
 * notification except "_CHECK_HIT_TEST" becomes message 2.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibIntersMatchParent;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.unity.AdlibUnityPlugin;

import engine.ads.core.AdlibAdOptions.AdlibAdType;

import org.json.JSONObject;

/**
 * Match-parent interstitial of a gapping reply (ad mode 31): the 3D engine's contents fill the
 * view. Valid only when the installed engine is ready; the engine's notifications are clicks.
 */
public class AdlibIntersMatchParentGapping extends AdlibIntersMatchParent implements OnNotifyListener {
	protected final String slotId;
	private JSONObject reply;
	private TriDLoader engine;
	private AdlibGappingBannerView gappingView;

	public AdlibIntersMatchParentGapping(Context context, String slotId) {
		super(context);
		this.slotId = slotId;
	}

	@Override
	public boolean checkValidation(Object adData) {
		// Both fields must be present; a reply with "pak_path" set to "" is rejected like one
		// without it.
		if (!(adData instanceof JSONObject) || ((JSONObject) adData).optJSONObject("ad") == null
				|| ((JSONObject) adData).optString("pak_path", "").equals("")) {
			return false;
		}
		// The engine is loaded during validation, so calling show without a successful check finds
		// reply null and sends -1.
		engine = AdlibGappingBannerView.loadEngine(getContext(), null);
		if (engine == null || !engine.ready()) {
			return false;
		}
		reply = (JSONObject) adData;
		return true;
	}

	@Override
	public void show() {
		// Stopping first means a repeated show replaces the previous gapping view instead of
		// adding a second one.
		stop();
		if (reply != null) {
			gappingView = new AdlibGappingBannerView(getContext());
			gappingView.triDLoader = engine;
			gappingView.homeDir = AdlibConfig.getInstance().getGappingPath();
			gappingView.setGappingLister(this);
			gappingView.setContentsViewTop(AdlibUnityPlugin.instance().isUnityPlayer());
			// When show returns false, the view is dropped without being added and -1 is reported
			// below.
			if (gappingView.show(reply, AdlibAdType.INTERSTITIAL_OLD, "CENTER")) {
				addView(gappingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return;
			}
			gappingView = null;
		}
		if (intersHandler != null) {
			intersHandler.sendEmptyMessage(-1);
		}
	}

	@Override
	public void stop() {
		if (gappingView != null) {
			gappingView.release();
			removeView(gappingView);
			gappingView = null;
		}
	}

	@Override
	public void onPause() {
		if (gappingView != null) {
			gappingView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (gappingView != null) {
			gappingView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		stop();
	}

	@Override
	public int onNotify(String event, String data) {
		// Hit-test checks are excluded; every other event is reported as a click (2), and 0 is
		// always returned to the engine.
		if (!event.equals("_CHECK_HIT_TEST") && intersHandler != null) {
			intersHandler.sendEmptyMessage(2);
		}
		return 0;
	}
}
