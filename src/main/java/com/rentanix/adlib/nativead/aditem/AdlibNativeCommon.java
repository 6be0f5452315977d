/*
 * A plain data holder with no logic. parseAd leaves a string null when its key is missing or JSON
 * null, and leaves width and height at 0 when absent.
 */
package com.rentanix.adlib.nativead.aditem;

/**
 * What every native ad carries, one field per value. NativeAdCache.parseAd fills it from the ad
 * server's reply; the layout, the banner sources and AdlibNativeItem read it.
 */
public class AdlibNativeCommon {
	public String title;
	public String subtitle;
	public String description;
	public String iconUrl;
	public String bannerUrl;
	public String buttonText;
	public String clickUrl;
	public String impressionUrl;
	public String imageUrl;
	public String backgroundColor;
	public String adId;
	public int width;
	public int height;
}
