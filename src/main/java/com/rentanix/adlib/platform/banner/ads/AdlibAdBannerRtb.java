package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.lang.ref.WeakReference;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class AdlibAdBannerRtb extends LinearLayout {
	public Context context;
	public Handler handler;
	public boolean hasBgColor = false;
	public AdlibNativeCommon adItem;
	public WeakReference<ImageView> iconView;
	protected final AdlibAdBanner parent;
	protected final String adlibKey;

	public AdlibAdBannerRtb(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.adlibKey = adlibKey;
	}

	public static Drawable createButtonBackground() {
		return new ColorDrawable(0xff3c3e42);
	}

	public void fail() {
		parent.tryNextAd();
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
