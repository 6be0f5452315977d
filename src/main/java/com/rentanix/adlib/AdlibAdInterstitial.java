/*
 * Wraps an InterstitialAdManager for callers that want an interstitial without an AdlibActivity.
 * The constructor builds the manager with the given key and calls its onCreate. requestAd preloads
 * with a Handler that turns manager messages into AdlibAdInterstitialListener callbacks, and
 * showAd displays the ad. The host must forward onPause, onResume and onDestroy.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class AdlibAdInterstitial {

	InterstitialAdManager adCore;
	Context context;
    AdlibAdInterstitialListener adListener = null;

    
    public AdlibAdInterstitial(Context context, String adlibkey){

        init(context, adlibkey);
    }
    
    protected void init(Context context, String adlibkey) {
        
    	this.context = context;
        this.adCore = new InterstitialAdManager(adlibkey);
        this.adCore.onCreate(context);
    }
	
	public void onDestroy() {
		this.adCore.onDestroy(this.context);
	}

	public void onPause() {
		this.adCore.onPause(this.context);
	}
	
	public void onResume() {
		this.adCore.onResume(this.context);
	}
	
	public void requestAd() {

        @SuppressLint("HandlerLeak")
		final Handler handler = new Handler(){
        	@Override
            public final void handleMessage(Message msg) {
               
    			try {
    				switch (msg.what) {
    				case -1:
    					if (adListener != null) {
    						adListener.onFailedToReceiveAd();
    					}
    					break;
    				case AdlibManagerCore.INTERSTITIAL_SHOWED:
    					if (adListener != null) {
    						adListener.onShowedAd();
    					}
    					break;
    				case AdlibManagerCore.INTERSTITIAL_CLOSED:
    					if (adListener != null) {
    						adListener.onClosedAd();
    					}
    					break;
    				case 1:
    					if (adListener != null) {
    						adListener.onReceiveAd();
    					}
    					break;
    						
    				}
    			} catch (Exception e) {
    			}
            }
    	};
		
		this.adCore.preload(handler);
	}

    public void setAdlibAdListener(AdlibAdInterstitialListener adlibAdListener) {
    	
    	this.adListener = adlibAdListener;
    }

	public void setAdlibTestMode(boolean testMode){
		this.adCore.setAdlibTestMode(testMode);
	}
	
	public void showAd() {
		this.adCore.showInterstitial();
	}

}
