package com.skplanet.tad.protocol;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Native 광고 응답 VO Class
 */
public class AdResponseNative {

    public String advertiser;                                   // advertiser
    public String store;                                        // 앱 스토어
    public String star_rating;                                  // 평점
    public String headline;                                     // 헤드라인
    public String body;                                         // 간단한 설명
    public String call_to_action;
    public String price;                                        // 가격
    public String sale_price;                                   // 할인 가격
    public String click_through_url;                            // 랜딩될 URL

    public String icon;                                         // 아이콘 Remote
    public String logo;                                         // 로고 Remote
    /**
     * May be null; drawable_images is separate and is not derived from it here.
     */
    public String[] images;                                     // 이미지 Remote
    public Drawable drawable_icon;                              // 이미지 icon
    public Drawable drawable_logo;                              // 이미지 logo
    /**
     * Starts as an empty list, so it is never null unless reassigned.
     */
    public List<Drawable> drawable_images =
            new ArrayList<Drawable>();// 이미지 images

    public AdResponseNative(){
    }
}
