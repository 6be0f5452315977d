package com.skplanet.tad.content;

import com.skplanet.tad.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Native 객체.
 */
public class NativeContent extends AdContent {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /** 아이콘 이미지 */
    public NativeAd.Image icon;

    /** 로고 이미지 */
    public NativeAd.Image logo;

    /** 광고 이미지 리스트 */
    public List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();

    /** 별점 */
    public Double rating;

    /** 헤드라인 */
    public CharSequence headline;

    /** 본문 */
    public CharSequence body;

    /** 콜투액션텍스트. 'Install now', or 'Learn more' */
    public CharSequence callToAction;

    /** 가격 */
    public CharSequence price;

    /**
     * 랜딩될 URL (click_through_url)
     */
    public String landingUrl;

    /** 광고주 */
    public CharSequence advertiser;

    /** 앱 스토어 */
    public CharSequence store;

    /** 할인 가격 */
    public CharSequence salePrice;

    /** 광고 형태 (c_type) */
    public int adType;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public NativeContent(String adId, String bypass, String products) {
        // Only the base fields are set. Every native field stays null until assigned, adType
        // stays 0, and images starts as an empty list rather than null.
        super(adId, bypass, products);
    }

    /**
     * Always NATIVE, whatever the field values.
     */
    @Override
    public AdFormat getType() {
        return AdFormat.NATIVE;
    }

}
