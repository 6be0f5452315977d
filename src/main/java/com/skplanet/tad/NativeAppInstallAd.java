/*
 * Declares the fields an app-install native ad exposes so the app can lay them out in its own
 * views. Concrete ads extending NativeAd supply the values.
 */
package com.skplanet.tad;

import java.util.List;

/**
 * Native app install ad: headline, body, images, icon, call to action, price, store and star rating.
 */
public abstract class NativeAppInstallAd extends NativeAd {
	public abstract CharSequence getBody();
	public abstract CharSequence getCallToAction();
	public abstract CharSequence getHeadline();
	public abstract NativeAd.Image getIcon();
	public abstract List<NativeAd.Image> getImages();
	public abstract CharSequence getPrice();
	/**
	 * The return type is a boxed Double, so an implementation can return null where there is no
	 * rating.
	 */
	public abstract Double getStarRating();
	public abstract CharSequence getStore();
}
