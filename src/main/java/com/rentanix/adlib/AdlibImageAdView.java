/*
 * Displays one image ad inside a FrameLayout. loadAd passes this view, its BannerAdManager and the
 * listener to AdlibDynamicAdLoader. The public imageView, imageUrl, impressionUrl and targetUrl
 * fields and the loaded flag stay open so that loader and ImageLoadListener can set them.
 * Attaching to a window sends a GET to impressionUrl, detaching destroys the manager, and
 * openBrowser opens the click URL built from targetUrl and the key. Only the key constructor sets
 * context and adCore, so the other methods need that constructor.
 */
package com.rentanix.adlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.dynamic.AdlibDynamicAdLoader;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Iterator;
import java.util.List;

public class AdlibImageAdView extends FrameLayout {
	

	public Context context = null;
    private String adlibKey = null;
    private AdlibAdListener adListener = null;
    
     /**
      * Set to true by ImageLoadListener when a bitmap arrives. It is never set back to false in
      * this class, even after a later failed load.
      */
     public boolean loaded = false;
    
    public ImageView imageView = null;
    public String imageUrl = null;
    public String impressionUrl = null;
    public String targetUrl = null;
    
    private String bgColor = null;
    private BannerAdManager adCore;

    public AdlibImageAdView(Context context) {
        super(context);
    }
    
    public AdlibImageAdView(Context context, String key) {
    	
    	super(context);
    	this.context = context;
        
        this.adlibKey = key;
        
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        
        // The manager is created and resumed at once, so it is active from construction until
        // onDetachedFromWindow destroys it.
        adCore = new BannerAdManager(key);
        adCore.onCreate(context);
        adCore.onResume(this.context);
    }
    
    public String getAdlibKey(){
    	return this.adlibKey;
    }
    
    public String getBgColor(){
    	return this.bgColor;
    }

    /**
     * Returns the same URL openBrowser opens, built by AdlibPlatform from targetUrl and the key.
     */
    public String getClickUrl(){
    	return AdlibPlatform.getInstance().buildClickUrl(context,  targetUrl, this.adlibKey);
    }
    
    public void loadAd(){
    	
    	if(this.context == null){
    		return;
    	}
    	
    	// Uses a default size of 320 by 480 and otherwise matches loadAd(w, h).
    	new AdlibDynamicAdLoader(context, adCore, 2, 320, 480).load(this, this.adListener);
    }
    
    public void loadAd(int w, int h){
    	
    	if(this.context == null){
    		return;
    	}
    	
    	new AdlibDynamicAdLoader(context, adCore, 2, w, h).load(this, this.adListener);
    }
    
    @Override
    protected void onAttachedToWindow() {
    	
    	try{
    		// An impression request is sent on every attachment, so a view that is detached and
    		// reattached reports again. A null impressionUrl sends nothing, and any failure is
    		// ignored.
    		if(this.impressionUrl != null){
    		    HttpRequestTask h = new HttpRequestTask();
                h.enqueue(impressionUrl, null, HttpRequestTask.HttpMethod.GET);
    		}
    	}catch(Exception e){
    		
    	}
    	
    	super.onAttachedToWindow();
    }
        
    @Override
    protected void onDetachedFromWindow() {
        
    	if(this.adCore != null){
        	// Nothing in this class recreates adCore, so after detachment the view keeps a
        	// destroyed manager.
        	this.adCore.onDestroy(this.context);
    	}
    	
    	super.onDetachedFromWindow();
    }
    
    public void openBrowser(){
    	
    	if(this.context == null){
    		return;
    	}
    	
    	if(this.targetUrl == null){
    		return;
    	}
    	
    	String url = AdlibPlatform.getInstance().buildClickUrl(context,  targetUrl, this.adlibKey);
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager packageinfo = context.getPackageManager();

        final Uri useruri = Uri.parse(url);
        // The query uses type text/html so that only activities accepting web pages are listed.
        intent.setDataAndType(useruri, "text/html");
        boolean isDefined = false;
        final List<ResolveInfo> list = packageinfo.queryIntentActivities(intent, 0);

        // 알려진 브라우저가 있으면 그 브라우저로 열고, 없으면 기본 VIEW 인텐트로 연다.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ResolveInfo resolve = (ResolveInfo) iterator.next();
            final String activityName = resolve.activityInfo.name;
            // The first listed activity whose class name contains one of these three substrings is
            // launched explicitly with the URL. The break skips any later matches.
            if(activityName.contains("com.sec.android.app.sbrowser.SBrowser") || activityName.contains("com.android.browser.Browser") || activityName.contains("chrome")){
                isDefined = true;

                Intent exe = packageinfo.getLaunchIntentForPackage(resolve.activityInfo.packageName);
                ComponentName name = new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name);
                exe.setAction(Intent.ACTION_VIEW);
                exe.addCategory(Intent.CATEGORY_BROWSABLE);
                exe.setComponent(name);
                exe.setData(Uri.parse(url));
                context.startActivity(exe);
                break;
            }
        }

        // With no match, an implicit VIEW intent lets the system choose the app.
        // FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
        if (!isDefined) {

            Intent defaultBrowser = new Intent();
            defaultBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            defaultBrowser.setAction(Intent.ACTION_VIEW);
            defaultBrowser.setData(Uri.parse(url));
            context.startActivity(defaultBrowser);
        }

    }
    
    public void setAdListener(AdlibAdListener adListener){
    	this.adListener = adListener;
    }
    
    public void setBgColor(String color){
    	this.bgColor = color;
    }
    
    public void setTestMode(boolean testMode){
    	this.adCore.setAdlibTestMode(testMode);
    }

	public static final class ImageLoadListener implements ImageLoadingListener {
	
		final AdlibImageAdView adView;
	
		public ImageLoadListener(AdlibImageAdView adView) {
			super();
			this.adView = adView;
		}

		@Override
		public final void onLoadingStarted(String imageUri, View view) {
		
		}
	
		@Override
		public final void onLoadingCancelled(String imageUri, View view) {
			LogUtil.getInstance().debug(this.getClass(), "onLoadingCancelled - imagUri : " + imageUri);
		}

		@Override
	    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			LogUtil.getInstance().debug(this.getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		
			// A null bitmap is treated the same as a failed load: the image is released from
			// AdlibPlatform and all child views are removed.
			if(loadedImage != null) {
				if(!adView.loaded) adView.loaded = true;
			}else {
			
				// Platform errors are swallowed so the local cleanup below still runs.
				try {
					if(adView.imageView != null && adView.imageView != null) {
						AdlibPlatform.getInstance().unregisterImage(adView.imageView);
						AdlibPlatform.getInstance().detachView(adView.imageView);
					}
				} catch (Exception e) {
				
				}
			
				if (adView.imageView != null) {
					adView.imageView.clearFocus();
					// Clearing imageView stops later cleanup from touching the removed view, since
					// each step checks it for null first.
					adView.imageView = null;
				}
			
				adView.removeAllViews();	    	
			}
		
	    }

		@Override
		public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
			LogUtil.getInstance().debug(this.getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());

			try {
				if(adView.imageView != null && adView.imageView != null) {
					AdlibPlatform.getInstance().unregisterImage(adView.imageView);
					AdlibPlatform.getInstance().detachView(adView.imageView);
				}
			} catch (Exception e) {
			
			}
		
			if (adView.imageView != null) {
				adView.imageView.clearFocus();
				adView.imageView = null;
			}

			// removeAllViews empties the ad container whether or not an image view was set.
			adView.removeAllViews();	    	
		}
	}

}
