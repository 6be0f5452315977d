package com.skplanet.tad.content;

/**
 * 실제 광고 컨텐츠를 담기 위한 객체.
 */
public abstract class AdContent {

    ///////////////////////////////////////////////////////////////////////////
    // Types
    ///////////////////////////////////////////////////////////////////////////

    /** 광고 형태. MRAID, VIDEO, NATIVE 세가지 종류만 지원한다. */
    public enum AdFormat {MRAID, VIDEO, NATIVE}

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /** adid */
    public String adId;
    /** 광고 클릭 이벤트 url 주소 (k_event_click_url) */
    public String clickEventUrl;
    /** 광고 impression 이벤트 url 주소 (k_event_impression_url) */
    public String impressionEventUrl;
    /** 랜딩에 쓸 브라우저 목록 (k_preferred_browsers) */
    public String[] preferredBrowsers;

    /** x_bypass */
    public String bypass;
    /** 이벤트와 함께 보내는 x_products */
    public String products;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /** Constructor */
    public AdContent(String adId, String bypass, String products) {
        // The constructor sets only adId, bypass and products. clickEventUrl, impressionEventUrl and
        // preferredBrowsers stay null until assigned, so readers must handle null. Each subclass reports
        // one fixed AdFormat from getType.
        this.adId = adId;
        this.bypass = bypass;
        this.products = products;
    }

    /**
     * 광고의 형태가 무엇인지 알려준다.
     *
     * @return 광고의 형태
     */
    public abstract AdFormat getType();

}
