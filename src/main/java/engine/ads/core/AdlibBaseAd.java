/*
 * Places one 3D engine ad at a time over a parent view and reports what happens to it to the
 * listener set by setAdListener. loadAd runs a chain of checks (context, parent, engine present,
 * engine ready). Each check returns early through fail. Once all pass, loadAd sends a
 * GappingAdLoader request. Only the loader's onAdsLoaded callback builds the
 * AdlibGappingBannerView, adds it to the parent and sets shown. hideAd and destroy undo that, and
 * the shown flag makes each SHOW get at most one HIDE. onPause and onResume pass straight through
 * to the placed view.
 */
package engine.ads.core;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.gapping.GappingAdListener;
import com.rentanix.adlib.gapping.GappingAdLoader;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.unity.AdlibUnityPlugin;

import org.json.JSONObject;

/**
 * A 3D engine ad placed over the screen (the given container, else the Activity's content): a
 * floating icon or a full-screen gapping ad. The installed engine is checked first, then the ad is
 * requested from the gapping server and its contents view placed. Every result goes to currentAd
 * as an AdlibExtendedAdListener.
 */
public class AdlibBaseAd implements OnNotifyListener {
	/** Side of the floating icon in dp. */
	private static final int FLOATING_SIZE = 80;

	protected Context context;
	protected FrameLayout adContainer;
	/**
	 * Held as Object, and listener() casts it only when it is an AdlibExtendedAdListener, so any
	 * other value silences every callback.
	 */
	protected Object currentAd;
	protected String alignName;
	protected boolean destroyOnPause = false;
	protected String adUnitId;
	protected View adView;

	/**
	 * Read only when onAdsLoaded builds a view, so a change reaches only ads loaded afterwards.
	 */
	private AdlibAdOptions.AdlibGappingMenuState menuState = AdlibAdOptions.AdlibGappingMenuState.DISABLE;
	/**
	 * Only the latest request's loader is kept here; loadAd clears the previous one's listener
	 * before replacing it.
	 */
	private GappingAdLoader loader;
	/**
	 * True from the SHOW report until hideAd, so hideAd reports HIDE only for an ad that was
	 * actually shown.
	 */
	private boolean shown = false;

	public AdlibBaseAd(Context context) {
		this.context = context;
	}

	public AdlibBaseAd(Context context, FrameLayout adContainer) {
		this.context = context;
		this.adContainer = adContainer;
	}

	private AdlibExtendedAdListener listener() {
		return currentAd instanceof AdlibExtendedAdListener ? (AdlibExtendedAdListener) currentAd : null;
	}

	/**
	 * With no listener set the error is dropped, so loadAd's early returns then have no visible
	 * effect.
	 */
	private void fail(AdError error) {
		AdlibExtendedAdListener l = listener();
		if (l != null) {
			l.onFailedToReceiveAd(error);
		}
	}

	/**
	 * A container given to the constructor wins. Otherwise an Activity context gives its
	 * android.R.id.content frame, and any other context gives null, which loadAd reports as
	 * GAPPING_NO_PARENT_VIEW.
	 */
	private ViewGroup parentView() {
		if (adContainer != null) {
			return adContainer;
		}
		return context instanceof Activity ? (ViewGroup) ((Activity) context).findViewById(android.R.id.content) : null;
	}

	/** Removes the ad from the screen and drops its view and request. */
	public void destroy() {
		// hideAd runs first so the view is removed and HIDE reported while adView still points at
		// it; after adView is nulled, hideAd can no longer find it.
		hideAd();
		if (loader != null) {
			loader.listener = null;
		}
		if (adView instanceof AdlibGappingBannerView) {
			((AdlibGappingBannerView) adView).release();
		}
		adView = null;
	}

	public void loadAd(String adUnitId, final AdlibAdOptions.AdlibAdType type) {
		this.adUnitId = adUnitId;
		// The checks stop at the first failure, so each call reports at most one error from here.
		if (context == null) {
			fail(AdError.GAPPING_NO_CONTEXT);
			return;
		}
		final ViewGroup parent = parentView();
		if (parent == null) {
			fail(AdError.GAPPING_NO_PARENT_VIEW);
			return;
		}
		// Null and not-ready are told apart: null reports GAPPING_UNSUPPORTED_3D, while an engine
		// that is not ready has its state mapped to an error below.
		final TriDLoader engine = AdlibGappingBannerView.loadEngine(context, null);
		if (engine == null) {
			fail(AdError.GAPPING_UNSUPPORTED_3D);
			return;
		}
		if (!engine.ready()) {
			// The four DLL error states each get their own error; any other not-ready state
			// becomes GAPPING_NO_ENGINE.
			switch (engine.getState()) {
				case TriDLoader.STATE_LOAD_DLL_ERROR_1: fail(AdError.GPPING_ERROR_ENGINE_LOAD_1); break;
				case TriDLoader.STATE_LOAD_DLL_ERROR_2: fail(AdError.GPPING_ERROR_ENGINE_LOAD_2); break;
				case TriDLoader.STATE_LOAD_DLL_ERROR_3: fail(AdError.GPPING_ERROR_ENGINE_LOAD_3); break;
				case TriDLoader.STATE_LOAD_DLL_ERROR_4: fail(AdError.GPPING_ERROR_ENGINE_LOAD_4); break;
				default: fail(AdError.GAPPING_NO_ENGINE);
			}
			return;
		}
		// A second loadAd before the first answers leaves the earlier loader without this object's
		// listener, and only the newest loader is kept.
		if (loader != null) {
			loader.listener = null;
		}
		loader = new GappingAdLoader(context);
		loader.adlibKey = adUnitId;
		loader.listener = new GappingAdListener() {
			@Override
			public void onError(int errorCode) {
				// Only ERROR_NETWORK is kept apart; every other code is reported as NO_AD.
				fail(errorCode == GappingAdLoader.ERROR_NETWORK ? AdError.NETWORK_ERROR : AdError.NO_AD);
			}

			@Override
			public void onAdsLoaded(JSONObject response) {
				// Clears any ad already placed, so a new load replaces the old view rather than
				// stacking on it.
				destroy();
				AdlibGappingBannerView view = new AdlibGappingBannerView(context);
				view.triDLoader = engine;
				view.homeDir = AdlibConfig.getInstance().getGappingPath();
				view.setGappingLister(AdlibBaseAd.this);
				view.setGappingMenuState(menuState);
				view.setContentsViewTop(AdlibUnityPlugin.instance().isUnityPlayer());
				boolean floating = type == AdlibAdOptions.AdlibAdType.FLOATING;
				// Alignment is used only for floating icons, and the full-screen ad always gets
				// CENTER. On a false return nothing is added to the parent and shown stays false.
				if (!view.show(response, type, floating ? alignName : "CENTER")) {
					fail(AdError.GAPPING_NO_PAK);
					return;
				}
				FrameLayout.LayoutParams params;
				if (floating) {
					int size = AdlibPlatform.getInstance().dpToPx(context, FLOATING_SIZE);
					// alignName is compared as exact text: RIGHT and CENTER pick their gravity,
					// and anything else, null included, falls to LEFT. For example, a null
					// alignName gives an 80 dp square at the bottom-left.
					int side = "RIGHT".equals(alignName) ? Gravity.RIGHT : "CENTER".equals(alignName) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
					params = new FrameLayout.LayoutParams(size, size, side | Gravity.BOTTOM);
				} else {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				}
				// The view is added only after show succeeded, and shown is set only here, so SHOW
				// always follows onReceiveAd.
				parent.addView(view, params);
				adView = view;
				shown = true;
				AdlibExtendedAdListener l = listener();
				if (l != null) {
					l.onReceiveAd();
					l.onChangeStatus(AdlibAdOptions.AdlibAdStatus.SHOW);
				}
			}
		};
		// Only FLOATING asks for TYPE_FLOATING; BANNER and INTERSTITIAL_OLD both request
		// TYPE_FULL.
		loader.request(type == AdlibAdOptions.AdlibAdType.FLOATING ? GappingAdLoader.TYPE_FLOATING : GappingAdLoader.TYPE_FULL);
	}

	public void hideAd() {
		// Removes the view from whatever parent holds it now rather than calling parentView(), so
		// this works even if the container has changed.
		if (adView != null && adView.getParent() instanceof ViewGroup) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		if (shown) {
			shown = false;
			AdlibExtendedAdListener l = listener();
			if (l != null) {
				l.onChangeStatus(AdlibAdOptions.AdlibAdStatus.HIDE);
			}
		}
	}

	public void onPause() {
		if (adView instanceof AdlibGappingBannerView) {
			((AdlibGappingBannerView) adView).onPause();
		}
	}

	public void onResume() {
		if (adView instanceof AdlibGappingBannerView) {
			((AdlibGappingBannerView) adView).onResume();
		}
	}

	/** The engine's notifications (other than its hit-test switch) are the ad's interactions. */
	@Override
	public int onNotify(String event, String data) {
		AdlibExtendedAdListener l = listener();
		if (l != null && !event.equals("_CHECK_HIT_TEST")) {
			l.onReceivedInteraction(event);
		}
		// Returns 0 for every event, whether or not a listener is set.
		return 0;
	}

	/**
	 * Replaces the only listener; passing null stops all callbacks, including those for a request
	 * already under way.
	 */
	public void setAdListener(AdlibExtendedAdListener listener) {
		currentAd = listener;
	}

	public void setGappingMenuState(AdlibAdOptions.AdlibGappingMenuState state) {
		menuState = state;
	}
}
