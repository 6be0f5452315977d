/*
 * A frame that, once given a TriDLoader and a home folder, builds one TriDContentsView per
 * setContentsType call and forwards pause, resume and release to it. show takes a gapping reply,
 * keeps its pak_path as the fallback start page, places the contents and fires the impression URL.
 * The listener, menu state and top flag must be set before setContentsType, which reads them when
 * it builds the view.
 */
package com.rentanix.adlib.gapping.view;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerGapping;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

import engine.ads.core.AdlibAdOptions.AdlibAdType;
import engine.ads.core.AdlibAdOptions.AdlibGappingMenuState;
import trid.gapping.sdk.type.AdlibGappingError;

/**
 * Holds the 3D engine's contents view (TriDContentsView) for a gapping ad. The engine is taken
 * from the folder its TriDLoader checked; the contents' package path is the engine's start page.
 */
public class AdlibGappingBannerView extends FrameLayout {
	public Context context;
	/** Folder of the gapping contents. */
	public String homeDir;
	public TriDLoader triDLoader;
	/** Gets an empty message from the TriDLoader when the engine is not ready. */
	public Handler triDListener = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only logs; it does not set error or drop the contents view.
			Log.e("GAPPING", "engine not ready: " + (triDLoader == null ? "-" : String.valueOf(triDLoader.getState())));
		}
	};
	/** Start page when no banner gives one. */
	public String packagePath;
	public AdlibGappingError error;
	public TriDContentsView contentsView;

	private OnNotifyListener listener;
	private AdlibGappingMenuState menuState = AdlibGappingMenuState.DISABLE;
	private boolean contentsViewTop = false;

	public AdlibGappingBannerView(Context context) {
		super(context);
		this.context = context;
	}

	/** The listener the engine's notifications go to. */
	public void setGappingLister(OnNotifyListener listener) {
		this.listener = listener;
	}

	public void notifyError(AdlibGappingError error) {
		this.error = error;
		Log.e("GAPPING", "AdlibGappingBannerView - " + error);
	}

	public void setGappingMenuState(AdlibGappingMenuState state) {
		menuState = state;
	}

	/** Draws the contents above other surfaces (a Unity player's). */
	public void setContentsViewTop(boolean top) {
		contentsViewTop = top;
		// Applied now if contents exist, and kept for the next view, which setContentsType sets
		// from this flag.
		if (contentsView != null) {
			contentsView.setZOrderOnTop(top);
		}
	}

	/** Places a new contents view for the ad kind and position, once the engine is ready. */
	public void setContentsType(AdlibAdType type, String position) {
		// Releasing first means each call replaces the previous contents, and an engine that is
		// not ready leaves the view empty.
		release();
		if (triDLoader == null || !triDLoader.ready()) {
			return;
		}
		// A listener that is an AdlibAdBannerGapping supplies its own package path. Any other
		// listener, or none at all as with GappingManager, uses the packagePath set by show.
		String page = listener instanceof AdlibAdBannerGapping ? ((AdlibAdBannerGapping) listener).packagePath : packagePath;
		// Values go in unencoded. For example, type INTERSTITIAL_OLD, position "CENTER", menu
		// DISABLE and home "/g" give "type=INTERSTITIAL_OLD&position=CENTER&menu=DISABLE&home=/g".
		String extra = "type=" + type.name() + "&position=" + position + "&menu=" + menuState.name() + "&home=" + homeDir;
		contentsView = new TriDContentsView(context, null, page, extra, listener, triDLoader.getEnginePath(), false, false);
		contentsView.setZOrderOnTop(contentsViewTop);
		addView(contentsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void onPause() {
		if (contentsView != null) {
			contentsView.onPause();
		}
	}

	public void onResume() {
		if (contentsView != null) {
			contentsView.onResume();
		}
	}

	/**
	 * Shows a gapping reply ({"ad":{"imp",...},"pak_path"}) with the engine this view was given:
	 * the package is the start page, and the impression is sent. False when nothing was placed.
	 */
	public boolean show(JSONObject reply, AdlibAdType type, String position) {
		// Stored before setContentsType so the new contents start at this package.
		packagePath = reply.optString("pak_path", "");
		JSONObject ad = reply.optJSONObject("ad");
		if (packagePath.equals("") || ad == null) {
			return false;
		}
		setContentsType(type, position);
		// A null view here means the engine was not ready, so no impression is sent.
		if (contentsView == null) {
			return false;
		}
		String imp = ad.optString("imp", "");
		if (!imp.equals("")) {
			// The impression goes out with no reply handler, and only once contents were placed.
			new HttpRequestTask(null).enqueue(imp, null, HttpRequestTask.HttpMethod.GET);
		}
		return true;
	}

	/** A loader of the installed engine (check its ready()), null when the device lacks OpenGL ES 2.0. */
	public static TriDLoader loadEngine(Context context, Handler errorHandler) {
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0 and a
		// 0x30000 device passes.
		if (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
			return null;
		}
		return new TriDLoader(context, "1127", errorHandler);
	}

	/** Stops the engine's sounds and drops the contents view. */
	public void release() {
		if (contentsView != null) {
			contentsView.release();
			removeView(contentsView);
			contentsView = null;
		}
	}
}
