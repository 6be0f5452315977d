/*
 * Sends one request through DynamicAdLoader built from the manager's key, the loader's type and
 * size, and the fallback and test flags, then uses the JSON reply in one of two ways. Both load
 * methods share the private request step and differ only in what they do with the reply. The
 * handler path builds an AdlibDynamicView and reports failure as a what -1 message carrying the
 * code. The listener path fills an existing AdlibImageAdView in place and reports failure through
 * onFailedToReceiveAd, without the code. Set fallback before calling load, since request reads it
 * when it builds the params.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.ads.AdInfo;
import com.rentanix.adlib.dynamicad.AdResponseListener;
import com.rentanix.adlib.dynamicad.DynamicAdLoader;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;

import org.json.JSONObject;

/**
 * Loads one dynamic ad of the manager's key: type 1 banner, 2 interstitial (and the image ad),
 * width and height as asked by the app; fallback asks for the house fallback ad ("711").
 * load(Handler) hands on an AdlibDynamicView: what 1 (obj the view) once it has loaded, 2 on its
 * click, -1 with the error code (300 network, 200 no ad, 400 bad answer). load(view, listener)
 * fills an AdlibImageAdView.
 */
public class AdlibDynamicAdLoader {
	/**
	 * Read only while request builds its params, so a change after load has started has no effect
	 * on that request; it is sent as 1 or 0.
	 */
	public boolean fallback = false;
	protected final Context context;
	protected final AdlibManagerCore manager;
	protected final int type;
	protected final int width;
	protected final int height;

	public AdlibDynamicAdLoader(Context context, AdlibManagerCore manager, int type, int width, int height) {
		this.context = context;
		this.manager = manager;
		this.type = type;
		this.width = width;
		this.height = height;
	}

	/**
	 * Each call makes a fresh DynamicAdLoader, so two loads in a row run as two separate requests
	 * with separate listeners.
	 */
	private void request(AdResponseListener listener) {
		DynamicAdLoader loader = new DynamicAdLoader(context);
		loader.adKey = manager.getAdlibKey();
		loader.requestCode = type;
		loader.listener = listener;
		JSONObject params = new JSONObject();
		// An exception from put is swallowed, so the request still goes out with whatever params
		// were set before it.
		try {
			params.put("w", width);
			params.put("h", height);
			params.put("fallback", fallback ? 1 : 0);
			params.put("test", manager.testMode ? 1 : 0);
		} catch (Exception e) {
		}
		loader.load(params);
	}

	/**
	 * The view gets the handler before setAd, so the view already has somewhere to report as soon
	 * as it holds the ad.
	 */
	public void load(final Handler handler) {
		request(new AdResponseListener() {
			@Override
			public void onSuccess(JSONObject json) {
				AdlibDynamicView view = new AdlibDynamicView(context, manager.getAdlibKey());
				view.setHandler(handler);
				// The try covers both parsing the reply and setAd, so an exception in either one
				// ends in onError(400).
				try {
					view.setAd(new AdInfo(json));
				} catch (Exception e) {
					// The view built above is then dropped, and the handler gets what -1 with obj
					// 400.
					onError(400);
				}
			}

			@Override
			public void onError(int errorCode) {
				// With a null handler, failures are dropped; otherwise the code travels as the
				// message's obj, as in Message.obtain(handler, -1, 300).
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, -1, errorCode));
				}
			}
		});
	}

	/**
	 * Fills the caller's view in place instead of creating one, so the view must already be
	 * attached where the ad should appear.
	 */
	public void load(final AdlibImageAdView view, final AdlibAdListener listener) {
		request(new AdResponseListener() {
			@Override
			public void onSuccess(JSONObject json) {
				AdInfo info;
				try {
					info = new AdInfo(json);
				} catch (Exception e) {
					onError(400);
					return;
				}
				// A reply that parses but has no image URL counts as "no ad" (200), because this
				// view can show only an image.
				if (info.imageUrl == null) {
					onError(200);
					return;
				}
				view.imageUrl = info.imageUrl;
				view.impressionUrl = info.impressionUrl;
				view.targetUrl = info.clickUrl;
				view.setBgColor(info.bgColor);
				// Old children are removed first, so a second load replaces the previous image
				// instead of stacking a new ImageView on top of it.
				view.removeAllViews();
				view.imageView = new ImageView(context);
				view.addView(view.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The image is fetched asynchronously, so onReceiveAd below fires before the image
				// is on screen; AdlibImageAdView's own listener handles how the fetch ends.
				ImageLoader.getInstance().displayImage(info.imageUrl, view.imageView, new AdlibImageAdView.ImageLoadListener(view));
				if (listener != null) {
					listener.onReceiveAd();
				}
			}

			@Override
			public void onError(int errorCode) {
				// The error code is not passed on; the listener learns only that the request
				// failed.
				if (listener != null) {
					listener.onFailedToReceiveAd();
				}
			}
		});
	}
}
