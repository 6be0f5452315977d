/*
 * Lays its children out in a horizontal row; openClick sends the item's click URL through
 * openClickUrl and reports only a successful open to the banner. fail passes control to the
 * banner's next source.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.lang.ref.WeakReference;

/**
 * The rtb source of the banner: icon, title, subtitle and a call-to-action button in a row; the
 * button opens the ad's click URL.
 */
public class AdlibAdBannerRtb extends LinearLayout {
	public Context context;
	public Handler handler;
	public boolean hasBgColor = false;
	public AdlibNativeCommon adItem;
	/**
	 * Weak, so this source does not keep the icon view alive.
	 */
	public WeakReference<ImageView> iconView;
	protected final AdlibAdBanner parent;
	protected final String adlibKey;

	public AdlibAdBannerRtb(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.adlibKey = adlibKey;
		setOrientation(HORIZONTAL);
	}

	/** The call-to-action button's background: dark, with rounded corners. */
	public static Drawable createButtonBackground() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xff3c3e42);
		// The radius is in pixels and not scaled by density, so the corners look smaller on denser
		// screens.
		background.setCornerRadius(8);
		return background;
	}

	/** Opens the ad's click URL and tells the banner's handler of the click. */
	public void openClick() {
		// A null adItem or a failed open leaves the banner without notice.
		if (adItem != null && AdlibPlatform.getInstance().openClickUrl(context, adItem.clickUrl, adlibKey, 1, 1, 1)) {
			parent.notifyAdAction();
		}
	}

	public void fail() {
		parent.tryNextAd();
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
