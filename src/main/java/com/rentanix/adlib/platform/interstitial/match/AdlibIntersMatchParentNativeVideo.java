/*
 * checkValidation parses the JSON with NativeAdCache and keeps the item only if it has an image,
 * banner or video URL. show() builds the content through AdlibAdInterstitialNative's helpers, adds
 * it full size and starts it, and its tap handler reports clicks through intersHandler. onPause
 * and onResume act only on a video player. stop and onDestroy release the content, after which a
 * later show builds it again.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibIntersMatchParent;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;

import org.json.JSONObject;

/**
 * Full-size interstitial of a native ad (adMode 11) that the app places itself: the video player
 * for a video ad, which plays from show() and pauses and resumes with the app, else the image. A tap opens the click URL and sends 2 to intersHandler; show()
 * without an ad sends -1.
 */
public class AdlibIntersMatchParentNativeVideo extends AdlibIntersMatchParent {
	protected final String slotId;
	private AdlibNativeCommon item = null;
	private View content = null;

	public AdlibIntersMatchParentNativeVideo(Context context, String slotId) {
		super(context);
		this.slotId = slotId;
	}

	@Override
	public boolean checkValidation(Object adData) {
		try {
			// A parse failure clears item, so an item from an earlier check never survives a
			// failed one.
			item = NativeAdCache.parseAd((JSONObject) adData);
		} catch (Exception e) {
			item = null;
		}
		// The same tests createContent applies, so any item that passes here gets a view in show.
		return item != null && (item.imageUrl != null || item.bannerUrl != null
				|| (item instanceof AdlibNativeBannerV && ((AdlibNativeBannerV) item).videoUrl != null));
	}

	@Override
	public void show() {
		// A second show while content exists does nothing; only stop or onDestroy clears it.
		if (content != null) {
			return;
		}
		if (item != null) {
			content = AdlibAdInterstitialNative.createContent(getContext(), item, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// slotId is passed as the key for the click, and 2 is sent only when the URL
					// actually opened.
					if (AdlibAdInterstitialNative.openClick(getContext(), item, slotId) && intersHandler != null) {
						intersHandler.sendEmptyMessage(2);
					}
				}
			});
		}
		if (content == null) {
			if (intersHandler != null) {
				intersHandler.sendEmptyMessage(-1);
			}
			return;
		}
		setBackgroundColor(Color.BLACK);
		addView(content, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Started after it is added, so a video begins playing, or an image ad sends its
		// impression, only once the view is in place.
		AdlibAdInterstitialNative.startContent(content, item);
	}

	@Override
	public void onPause() {
		if (content instanceof VideoPlayer) {
			((VideoPlayer) content).pause();
		}
	}

	@Override
	public void onResume() {
		if (content instanceof VideoPlayer) {
			((VideoPlayer) content).resume();
		}
	}

	@Override
	public void stop() {
		if (content != null) {
			AdlibAdInterstitialNative.releaseContent(content);
			content = null;
		}
	}

	@Override
	public void onDestroy() {
		// Content is released before the base class's own teardown.
		stop();
		super.onDestroy();
	}
}
