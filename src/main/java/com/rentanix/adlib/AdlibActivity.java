/*
 * Gives an Activity a ready-made ad setup by creating one AdlibManager in onCreate and forwarding
 * ad calls and the pause, resume and destroy lifecycle to it. Subclasses call the public methods,
 * such as setAdlibKey, setAdsContainer, requestInterstitial or showAdDialog, which pass straight
 * through and supply this activity wherever the manager needs a context. The shared _amanager
 * field exists only after onCreate has run. Any of these calls made earlier, for example from a
 * field initializer or a constructor, fails with a NullPointerException.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.rentanix.adlib.dlg.AdlibDialogAdListener;

public class AdlibActivity extends Activity {
    
    /**
     * Created in onCreate and replaced with a new instance if onCreate runs again. Subclasses can
     * read it to reach manager features that are not forwarded here.
     */
    protected AdlibManager _amanager;
    
    public void bindAdsContainer(AdlibAdViewContainer container){
    	this._amanager.bindAdsContainer(container);
    }
    
    public void destroyAdsContainer(){
    	this._amanager.destroyAdsContainer();
    }
    
    public boolean isLoadedInterstitial(){
    	return this._amanager.isLoadedInterstitial();
    }
    
    public void loadFullInterstitialAd() {
    	this._amanager.loadFullInterstitialAd(this);
    }
    
    public void loadFullInterstitialAd(final Handler handler) {
    	
    	this._amanager.loadFullInterstitialAd(this, handler);
    }
    
    public void loadFullInterstitialAd(boolean useBannerExit) {
    	this._amanager.loadFullInterstitialAd(this, useBannerExit);
    }
    
    public void loadFullInterstitialAd(boolean useBannerExit, final Handler handler) {
    	
    	this._amanager.loadFullInterstitialAd(this, useBannerExit, handler);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The manager is created after super.onCreate, so AdlibManager.onCreate receives an
        // activity that has finished its base setup. A subclass must call super.onCreate before
        // using any ad method.
        this._amanager = new AdlibManager();
        this._amanager.onCreate(this);
	}

	@Override
	protected void onDestroy() {
        // The manager is destroyed before super.onDestroy, so its cleanup runs before the activity
        // completes its own destroy.
        this._amanager.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
        this._amanager.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
        // The manager resumes before super.onResume. This matches onPause, where the manager is
        // paused before the superclass.
        this._amanager.onResume(this);
		super.onResume();
	}
	
    public void requestAdDialog(Handler _handler){
    	this._amanager.requestAdDialog(_handler);
    }
    
    public void requestDynamicBanner(int w, int h, Handler _handler){
    	this._amanager.requestDynamicBannerView(w, h, _handler);
    }
    
    public void requestDynamicInters(int w, int h, Handler _handler){
    	this._amanager.requestDynamicIntersView(w, h, _handler);
    }
    
    public void requestInterstitial(){
    	this._amanager.requestInterstitial();
    }
    
    public void requestInterstitialFullView(boolean useBannerExit, Handler _handler){
    	
    	this._amanager.requestInterstitialFullView(useBannerExit, _handler);
    }
    
    public void requestInterstitialView(Handler _handler){
    	this._amanager.requestInterstitialView(_handler);
    }
    
    public void requestInterstitialView(boolean useBannerExit, Handler _handler){
    	this._amanager.requestInterstitialView(useBannerExit, _handler);
    }
    
    public void setAdlibKey(String key){
    	this._amanager.setAdlibKey(key);
    }
    
    public void setAdlibTestMode(boolean testMode){
    	this._amanager.setAdlibTestMode(testMode);
    }
    
    public void setAdsContainer(int viewId){
    	this._amanager.setAdsContainer(viewId);
    }
    
    public void setAdsHandler(Handler handler){
    	this._amanager.setAdsHandler(handler);
    }
    
    public void setBannerBackfillView(View backfillView){
    	this._amanager.setBannerBackfillView(backfillView);
    }
    
    public void setBannerFailDelayTime(long delayMillis){
    	this._amanager.setBannerFailDelayTime(delayMillis);
    }
    
    public void showAdDialog(String title, String image, String ad_url){
    	// The shorter showAdDialog overloads all go to the five-argument manager call, passing
    	// null for the color codes and/or the listener they leave out.
    	this._amanager.showAdDialog(title, image, ad_url, null, null);
    }
    
    public void showAdDialog(String title, String image, String ad_url, AdlibDialogAdListener _adListener){
    	this._amanager.showAdDialog(title, image, ad_url, null, _adListener);
    }
    
    public void showAdDialog(String title, String image, String ad_url, int[] color_codes){
    	
    	this._amanager.showAdDialog(title, image, ad_url, color_codes, null);
    }
    
    public void showAdDialog(String title, String image, String ad_url, int[] color_codes, AdlibDialogAdListener _adListener){
    	this._amanager.showAdDialog(title, image, ad_url, color_codes, _adListener);
    }
    
    public void showInterstitial(){
    	this._amanager.showInterstitial();
    }
    
    public void showInterstitial(final Handler handler){
    	this._amanager.showInterstitial(handler);
    }

}
