/*
 * Acts as the FrameLayout in which an ad manager places its ad views, and keeps those views in
 * adViews.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AdlibAdViewContainer extends FrameLayout {

	String shownPlatform = "-100";

	ArrayList<SubAdlibAdViewCore> adViews = new ArrayList<SubAdlibAdViewCore>();
	
	// 연결된 광고 뷰 이름.
	String vAlign;
	
	// 표현할 광고 갯수.
	private int adsCount = 0;
	
	public AdlibAdViewContainer(Context context) {
		this(context, null);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        // The two-argument constructor reserves a 50dp-high invisible placeholder so the layout
        // keeps banner space before an ad arrives. With density 2.0 this gives (int)(100 + 0.5) =
        // 100 px; with 1.5 it gives 75 px.
        int h = (int) (50.0f * getResources().getDisplayMetrics().density + 0.5f);
    	
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
    	View v = new View(context);
    	v.setLayoutParams(lp);
    	v.setVisibility(View.INVISIBLE);
        this.addView(v);
        
	}
	
	public AdlibAdViewContainer(Context context, boolean lazyDefined) {
		this(context, null, lazyDefined, "top");
	}
	
	public AdlibAdViewContainer(Context context, boolean lazyDefined, String position) {
		this(context, null, lazyDefined, position);
	}
	
	/**
	 * Unlike the two-argument form, this path adds no placeholder and only records the position in
	 * vAlign.
	 */
	public AdlibAdViewContainer(Context context, AttributeSet attrs, boolean lazyDefined, String position) {
		super(context, attrs);
		this.vAlign = position;
	}
	
    public void setAdsCount(int adsCount){
    	this.adsCount = adsCount;
    }
}
