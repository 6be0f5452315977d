/*
 * Declares the fields a product native ad exposes for the app's own layout. It adds store, price
 * and sale price to the usual headline, body, image and logo fields.
 */
package com.skplanet.tad;

import java.util.List;

/**
 * Native product ad: headline, body, images, logo, call to action, store, price and sale price.
 */
public abstract class NativeProductAd extends NativeAd {
	public abstract CharSequence getBody();
	public abstract CharSequence getCallToAction();
	public abstract CharSequence getHeadline();
	public abstract List<NativeAd.Image> getImages();
	public abstract NativeAd.Image getLogo();
	public abstract CharSequence getPrice();
	public abstract CharSequence getSalePrice();
	public abstract CharSequence getStore();
}
