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
	/**
	 * For the full-screen player: the progress report and replay addresses, the video's id (its
	 * watched time and resume position are kept under it) and the file's size in bytes.
	 */
	public String reportUrl;
	public String replayUrl;
	public String xid;
	public int videoLength;
}
