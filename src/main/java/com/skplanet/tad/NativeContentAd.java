/*
 * Declares the fields a content-style native ad exposes so the app can lay them out in its own
 * views. Concrete ads extending NativeAd supply the values.
 */
package com.skplanet.tad;

import java.util.List;

/**
 * Native content ad: headline, body, images, logo, call to action and advertiser.
 */
public abstract class NativeContentAd extends NativeAd {
	public abstract CharSequence getAdvertiser();
	public abstract CharSequence getBody();
	public abstract CharSequence getCallToAction();
	public abstract CharSequence getHeadline();
	public abstract List<NativeAd.Image> getImages();
	public abstract NativeAd.Image getLogo();
}
