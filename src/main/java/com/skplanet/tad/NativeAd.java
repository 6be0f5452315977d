/*
 * Abstract native ad contract: subclasses supply image drawables and URIs, and report impressions
 * and clicks using a Context.
 */
package com.skplanet.tad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
	public abstract static class Image {
		public abstract Drawable getDrawable();
		public abstract Uri getUri();
	}
	
	
	public abstract void impression(Context context);
	public abstract void click(Context context);
}
