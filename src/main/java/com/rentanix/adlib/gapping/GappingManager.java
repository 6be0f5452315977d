/*
 * show works only with an Activity and a ready engine. It first calls clear, so at most one
 * request and one placed view exist at a time. It then asks for a TYPE_FULL ad and, on success,
 * builds an AdlibGappingBannerView from the engine and the config's gapping folder. clear cuts the
 * pending listener, then releases and detaches the view.
 */
package com.rentanix.adlib.gapping;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;

import engine.ads.core.AdlibAdOptions.AdlibAdType;

import org.json.JSONObject;

/**
 * The exit gapping ad: when an app's screen finishes without an exit interstitial, a full-screen
 * gapping ad is requested with the key of that screen's manager and its engine contents placed
 * over that screen. Nothing happens without a ready engine.
 */
public class GappingManager {
	private static GappingManager instance = null;

	private GappingAdLoader loader;
	private AdlibGappingBannerView view;

	public static GappingManager getInstance() {
		if (instance == null) {
			instance = new GappingManager();
		}
		return instance;
	}

	public void show(Context context, String adlibKey) {
		if (!(context instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) context;
		// No error handler is passed. A null engine means the device lacks OpenGL ES 2.0.
		final TriDLoader engine = AdlibGappingBannerView.loadEngine(activity, null);
		if (engine == null || !engine.ready()) {
			return;
		}
		// Clearing first unhooks the old loader's listener, so a late reply to an earlier show
		// cannot add a second view.
		clear();
		loader = new GappingAdLoader(activity);
		loader.adlibKey = adlibKey;
		loader.listener = new GappingAdListener() {
			@Override
			public void onError(int errorCode) {
			}

			@Override
			public void onAdsLoaded(JSONObject response) {
				AdlibGappingBannerView v = new AdlibGappingBannerView(activity);
				v.triDLoader = engine;
				v.homeDir = AdlibConfig.getInstance().getGappingPath();
				// The view is added and kept only when show placed contents; otherwise it is
				// dropped without being attached.
				if (v.show(response, AdlibAdType.INTERSTITIAL_OLD, "CENTER")) {
					activity.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					view = v;
				}
			}
		};
		loader.request(GappingAdLoader.TYPE_FULL);
	}

	/** Drops the exit ad and any request for it. */
	public void clear() {
		if (loader != null) {
			loader.listener = null;
			loader = null;
		}
		if (view != null) {
			view.release();
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			view = null;
		}
	}
}
