/*
 * Holds a video ad: the base constructor fills the shared ad fields, videoUrl keeps the video
 * address, and getType reports VIDEO so callers can branch on format.
 */
package com.skplanet.tad.content;

/**
 * Video 객체
 *
 */
public class VideoContent extends AdContent {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /** 광고영상 주소 */
    public String videoUrl;

    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Video 컨텐츠 객체.
     */
    public VideoContent(String adId, String bypass, String products, String videoUrl) {

        // The base fields come first; videoUrl is stored as given, even when null.
        super(adId, bypass, products);
        this.videoUrl = videoUrl;
    }

    @Override
    public AdFormat getType() {
        return AdFormat.VIDEO;
    }

}
