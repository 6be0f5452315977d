package com.rentanix.adlib.nativead.aditem;

/**
 * Video ad item. setAdsData gives it the layout's adId and passes it to VideoPlayer.setData.
 */
public class AdlibNativeBannerV extends AdlibNativeCommon {

	public String videoUrl;
	public String videoTitle;
	public String videoSubtitle;
	public String videoDescription;
	public String videoThumbnail;
	public String videoLink;
	public int videoState;
	public int maxPlayCount = 15;
	public int playCount = 0;
}
