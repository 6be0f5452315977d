/*
 * An ImageView built around one AdInfo; loadImage hands its imageUrl to the shared Universal Image
 * Loader, which reports to the given listener. FIT_CENTER shows the whole image at its own aspect
 * ratio.
 */
package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.ads.AdInfo;

/**
 * Shows the image of an exchange ad.
 */
public class AdlibExIntersImageView extends ImageView {
	private final AdInfo adInfo;

	public AdlibExIntersImageView(Context context, AdInfo adInfo) {
		super(context);
		this.adInfo = adInfo;
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void loadImage(ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(adInfo.imageUrl, this, listener);
	}
}
