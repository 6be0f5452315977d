package com.skplanet.tad.content;

/**
 * MRAID 객체.
 */
public class MraidContent extends AdContent {
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /** 광고 이미지의 사용할 width */
    public int width;

    /** 광고 이미지의 사용할 height */
    public int height;

    /** MRAID를 표현할 markup html 주소. */
    public String url;

    /** markup 문서 */
    public String markup;

    /** 배너 뒤에 칠할 배경색 (c_data.backfill_color) */
    public String backfillColor;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public MraidContent(String adId, String bypass, String products,
                        int width, int height, String url) {
        // markup is not set here and stays null until assigned. url holds the address of the
        // markup html, and width and height are stored as given.
        super(adId, bypass, products);
        this.width = width;
        this.height = height;
        this.url = url;
    }

    /**
     * Always MRAID, whatever the field values.
     */
    @Override
    public AdFormat getType() {
        return AdFormat.MRAID;
    }
}
