package com.rentanix.adlib.nativead.aditem;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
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
