package com.rentanix.adlib;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

/**
 * Image-loading listener bound to one AdlibImageAdView. It only logs on cancel and marks the view
 * loaded when a bitmap arrives. A null bitmap or a failure tears the image down.
 */
public final class AdlibImageAdView$1 implements ImageLoadingListener {
	
	final AdlibImageAdView this$0;
	
	public AdlibImageAdView$1(AdlibImageAdView adView) {
		super();
		this$0 = adView;
	}

	@Override
	public final void onLoadingStarted(String imageUri, View view) {
		
	}
	
	@Override
	public final void onLoadingCancelled(String imagUri, View view) {
		LogUtil.getInstance().debug(this.getClass(), "onLoadingCancelled - imagUri : " + imagUri);
	}

	@Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

		LogUtil.getInstance().debug(this.getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		
		// A completed load with a null bitmap is handled like a failure.
		if(loadedImage != null) {
			if(!this$0.loaded) this$0.loaded = true;
		}else {
			
			// Errors from unregistering or detaching are ignored, so the view is still cleared
			// below.
			try {
				if(this$0.imageView != null && this$0.imageView != null) {
					AdlibPlatform.getInstance().unregisterImage(this$0.imageView);
					AdlibPlatform.getInstance().detachView(this$0.imageView);
				}
			} catch (Exception e) {
				
			}
			
			// The image reference is dropped and all children are removed, leaving the ad view
			// empty.
			if (this$0.imageView != null) {
				this$0.imageView.clearFocus();
				this$0.imageView = null;
			}
			
			this$0.removeAllViews();	    	
		}
		
    }

	@Override
	public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
		LogUtil.getInstance().debug(this.getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());

		try {
			if(this$0.imageView != null && this$0.imageView != null) {
				AdlibPlatform.getInstance().unregisterImage(this$0.imageView);
				AdlibPlatform.getInstance().detachView(this$0.imageView);
			}
		} catch (Exception e) {
			
		}
		
		if (this$0.imageView != null) {
			this$0.imageView.clearFocus();
			this$0.imageView = null;
		}

		this$0.removeAllViews();	    	
	}
}
