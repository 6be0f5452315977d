/*
 * Four static helpers hold the whole life of a native ad's view: createContent, openClick,
 * startContent and releaseContent. The match-parent native interstitial reuses them too. canShow
 * parses the JSON with NativeAdCache, builds the content through createContent, sizes the
 * container and adds the content. onAdShown runs startContent and onAdHidden runs releaseContent
 * on that same content. A video starts playing when shown; an image ad sends its impression URL at
 * that moment instead.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Interstitial view of a native ad (adMode 11, parsed by NativeAdCache): the video player for a
 * video ad, which plays once shown, else the ad's image, which opens the click URL when tapped.
 */
public class AdlibAdInterstitialNative extends AdlibInterstitialView {
	protected final String adlibKey;
	private AdlibNativeCommon item = null;
	private View content = null;

	public AdlibAdInterstitialNative(Context context, String adlibKey) {
		super(context);
		this.adlibKey = adlibKey;
	}

	/** The view of a native item, null when it has neither video nor image; a tap on the image goes to click. */
	public static View createContent(Context context, AdlibNativeCommon item, View.OnClickListener click) {
		// Video is chosen only for an AdlibNativeBannerV that has a video URL; any other item, or
		// a video item without a URL, goes on to the image branch.
		if (item instanceof AdlibNativeBannerV && ((AdlibNativeBannerV) item).videoUrl != null) {
			// The click listener is never attached to the player, so taps on a video do not reach
			// the click listener.
			VideoPlayer player = new VideoPlayer(context);
			player.setData((AdlibNativeBannerV) item);
			return player;
		}
		// imageUrl is preferred; bannerUrl is used only when imageUrl is null.
		String image = item.imageUrl != null ? item.imageUrl : item.bannerUrl;
		if (image == null) {
			return null;
		}
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(click);
		AdlibPlatform.getInstance().loadImage(image, imageView);
		return imageView;
	}

	/** Opens the item's click URL; false when it has none. */
	public static boolean openClick(Context context, AdlibNativeCommon item, String adlibKey) {
		if (item == null || item.clickUrl == null || item.clickUrl.equals("")) {
			return false;
		}
		// Returns AdlibPlatform's result, which callers use to decide whether to report a click.
		return AdlibPlatform.getInstance().openClickUrl(context, item.clickUrl, adlibKey, 1, 2, 1);
	}

	/** Starts a view that createContent made as it is shown: a video plays (and sends its own impression), an image ad sends its impression. */
	public static void startContent(View content, AdlibNativeCommon item) {
		// A player is resumed to start playback and no impression is sent from here; other views
		// send the item's impression URL once per call.
		if (content instanceof VideoPlayer) {
			((VideoPlayer) content).resume();
		} else if (item != null && item.impressionUrl != null && !item.impressionUrl.equals("")) {
			new HttpRequestTask(null).enqueue(item.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
		}
	}

	/** Stops and drops a view that createContent made. */
	public static void releaseContent(View content) {
		// The type-specific release runs first, then releaseView runs for every kind of content.
		if (content instanceof VideoPlayer) {
			((VideoPlayer) content).release();
		} else if (content instanceof ImageView) {
			AdlibPlatform.getInstance().releaseImageView((ImageView) content);
		}
		AdlibPlatform.getInstance().releaseView(content);
	}

	@Override
	public boolean canShow(Object adData) {
		try {
			// A parse exception and a null item both make canShow return false, so nothing is
			// added.
			item = NativeAdCache.parseAd((JSONObject) adData);
		} catch (Exception e) {
			return false;
		}
		if (item == null) {
			return false;
		}
		content = createContent(context, item, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// adClickListener is told only when openClick reports that the URL was actually
				// opened.
				if (openClick(context, item, adlibKey) && adClickListener != null) {
					adClickListener.onClick(AdlibAdInterstitialNative.this);
				}
			}
		});
		if (content == null) {
			return false;
		}
		setBackgroundColor(Color.BLACK);
		// displayMode 6 keeps the current layout params; other modes use the computed pixel size
		// when both sides are positive.
		if (displayMode != 6 && pixelWidth > 0 && pixelHeight > 0) {
			setLayoutParams(new ViewGroup.LayoutParams(pixelWidth, pixelHeight));
		}
		addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return true;
	}

	@Override
	public void onAdShown() {
		startContent(content, item);
	}

	@Override
	public void onAdHidden() {
		releaseContent(content);
		// Cleared so that a repeated onAdHidden does not release the same view twice.
		content = null;
	}
}
