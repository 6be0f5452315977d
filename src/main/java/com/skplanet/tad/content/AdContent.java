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
    /** 광고의 제목. */
    public String title;
    /** 광고의 설명. */
    public String description;
    /** 광고와 연관된 키워드. */
    public String[] keywords;

    /** 광고 클릭시 연결되어야 하는 url 주소 */
    public String clickUrl;
    /** 광고 impression url 주소 */
    public String impressionUrl;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /** Constructor */
    public AdContent(String adId, String clickUrl, String impressionUrl) {
        // The constructor sets only adId, clickUrl and impressionUrl. title, description and
        // keywords stay null until assigned, so readers must handle null. Each subclass reports
        // one fixed AdFormat from getType.
        this.adId = adId;
        this.clickUrl = clickUrl;
        this.impressionUrl = impressionUrl;
    }

    /**
     * 광고의 형태가 무엇인지 알려준다.
     *
     * @return 광고의 형태
     */
    public abstract AdFormat getType();

}
