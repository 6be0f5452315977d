/*
 * Taps anywhere on the frame go through openClickUrl with the native item's click URL, and only a
 * successful open is reported to the banner. fail hands control straight to the banner's next
 * source.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.lang.ref.WeakReference;

/**
 * The native source of the banner: shows the native ad's image; a tap opens the ad's click URL.
 */
public class AdlibAdBannerNative extends FrameLayout {
	public Context context;
	public Handler handler;
	public boolean hasBgColor = false;
	public boolean isVideo = false;
	public AdlibNativeCommon adItem;
	/**
	 * Weak, so this source does not keep the image view alive.
	 */
	public WeakReference<ImageView> imageView;
	public String videoUrl;
	public int playCount;
	protected final AdlibAdBanner parent;
	protected final String adlibKey;

	public AdlibAdBannerNative(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.adlibKey = adlibKey;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps before adItem is set are ignored, and a failed open reports nothing to the
				// banner.
				if (adItem != null
						&& AdlibPlatform.getInstance().openClickUrl(AdlibAdBannerNative.this.context, adItem.clickUrl, AdlibAdBannerNative.this.adlibKey, 1, 1, 1)) {
					AdlibAdBannerNative.this.parent.notifyAdAction();
				}
			}
		});
	}

	public void fail() {
		parent.tryNextAd();
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
