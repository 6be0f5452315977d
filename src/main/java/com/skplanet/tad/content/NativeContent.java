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

    /** 메인 이미지 */
    public NativeAd.Image mainImage;

    /** 아이콘 이미지 */
    public NativeAd.Image icon;

    /** 광고 이미지 리스트 */
    public List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();

    /** 별점 */
    public Double rating;

    /** 타이틀2 */
    public CharSequence title2;

    /** 본문 */
    public CharSequence body;

    /** 협찬 */
    public CharSequence sponsor;

    /** 카테고리 */
    public CharSequence category;

    /**
     * 콜투액션텍스트. 'Install now', or 'Learn more'
     */
    public String callToAction;

    /** 주소 */
    public CharSequence address;

    /** 전화번호 */
    public CharSequence phone;

    /** 웹사이트 */
    public CharSequence website;

    /** Layout Type */
    public int layoutType;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public NativeContent(String adId, String clickUrl, String impressionUrl) {
        // Only the base fields are set. Every native field stays null until assigned, layoutType
        // stays 0, and images starts as an empty list rather than null.
        super(adId, clickUrl, impressionUrl);
    }

    /**
     * Always NATIVE, whatever the field values.
     */
    @Override
    public AdFormat getType() {
        return AdFormat.NATIVE;
    }

}
