/*
 * Holds either an ImageView (mediaType 1) or a VideoPlayer (mediaType 2), which
 * AdlibNativeLayout.setAdsData creates, swaps and sizes through the public fields. onMeasure turns
 * the parent's constraints and the ad's width and height into one exact size, then gives the
 * active child that same size. The lifecycle calls reach only the video player, when one is
 * present.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.util.LogUtil;

public class Banner extends FrameLayout {

	public ImageView imageView;
	public VideoPlayer videoPlayer;
	public int adWidth = 0;
	public int adHeight = 0;
	public Context context;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	public int mediaType = -1;
	
	public Banner(Context context) {
		super(context);
		this.context = context;
	}
	
	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void onDestroy() {
		if(videoPlayer != null)
			videoPlayer.release();
	}
	
	public void onPause() {
		if(videoPlayer != null)
			videoPlayer.pause();
	}
	
	public void onResume() {
		if(videoPlayer != null)
			videoPlayer.resume();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Zero marks a side left open, to be derived from the ad's aspect ratio below.
		int height = 0;
		int width = 0;
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		switch(heightMode) {
		    case MeasureSpec.UNSPECIFIED:
		        height = heightMeasureSpec;
		        break;
		    // AT_MOST is treated as an open side, not as a limit.
		    case MeasureSpec.AT_MOST:
		        height = 0;
		        break;
		    case MeasureSpec.EXACTLY:
		        height = MeasureSpec.getSize(heightMeasureSpec);
		        break;
		}
		switch(widthMode) {
		    case MeasureSpec.UNSPECIFIED:
		        width = widthMeasureSpec;
		        break;
		    case MeasureSpec.AT_MOST:
		        width = 0;
		        break;
		    case MeasureSpec.EXACTLY:
		        width = MeasureSpec.getSize(widthMeasureSpec);
		        break;
		}
		
		// With both sides open, the ad's own size is used. With one side open, it is scaled from
		// the other: width 600 EXACTLY, height AT_MOST and a 300x250 ad give height 600/300*250 =
		// 500.
		if((width == 0) && (height == 0)) {
			width = this.adWidth;
			height = this.adHeight;
		} else if(height == 0) {
			height = (int)(((double)width / this.adWidth) * this.adHeight);
		} else if(width == 0) {
			width = (int)(((double)height / this.adHeight) * this.adWidth);
		}
		
		this.measuredWidth = width;
		this.measuredHeight = height;
		
		setMeasuredDimension(this.measuredWidth, this.measuredHeight);
		
		// mediaType -1, before any ad is bound, leaves the children's parameters alone.
		if(this.mediaType == 1) {
			LogUtil.getInstance().debug(getClass(), "pw : " + this.measuredWidth + ", ph : " + this.measuredHeight);
			LayoutParams params = new LayoutParams(this.measuredWidth, this.measuredHeight);
			this.imageView.setLayoutParams(params);
		} else if(this.mediaType == 2) {
			LayoutParams params = new LayoutParams(this.measuredWidth, this.measuredHeight);
			this.videoPlayer.setLayoutParams(params);
		}
		
		// Children are then measured against exact specs of the chosen size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(this.measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(this.measuredHeight, MeasureSpec.EXACTLY));
	}
}
