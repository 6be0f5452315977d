/*
 * Loads a full-screen gapping interstitial through the AdlibBaseAd engine and passes each engine
 * callback to the AdlibExtendedAdListener set by setAdListener. loadAd marks this object as the
 * engine's current ad and closes the gapping menu before requesting the INTERSTITIAL_OLD type.
 * pauseAd, resumeAd and destroyAd map onto the base lifecycle.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import engine.ads.core.AdlibAdOptions;
import engine.ads.core.AdlibAdOptions.AdlibAdEvent;
import engine.ads.core.AdlibAdOptions.AdlibAdStatus;
import engine.ads.core.AdlibBaseAd;
import engine.ads.core.AdlibExtendedAdListener;

public class AdlibGappingAd extends AdlibBaseAd implements AdlibExtendedAdListener {
	
	private String adlibKey;
    private AdlibExtendedAdListener listener;
	
	public AdlibGappingAd(Context context, String adlibKey, FrameLayout adContainer) {

		super(context, adContainer);
		this.adlibKey = adlibKey;
	}

	public void destroyAd() {
		
		super.destroy();
	}
	
	public void loadAd() {
		
	    currentAd = this;
		
		setGappingMenuState(AdlibAdOptions.AdlibGappingMenuState.CLOSE_EXCEPT);
		
		loadAd(this.adlibKey,  AdlibAdOptions.AdlibAdType.INTERSTITIAL_OLD);
	}
	
	@Override
	public void onChangeStatus(AdlibAdStatus status){
		
		// Each forwarded callback is dropped while no listener is set.
		if(this.listener != null){
			this.listener.onChangeStatus(status);
		}
	}

	@Override
	public void onFailedToReceiveAd(AdError error){
		
		if(this.listener != null){
			this.listener.onFailedToReceiveAd(error);
		}
		
		// hideAd runs after the listener is notified, and also when no listener is set.
		this.hideAd();
	}

	@Override
	public void onReceiveAd(){
		
		if(this.listener != null){
			this.listener.onReceiveAd();
		}
	}

	@Override
	public void onReceiveEvent(AdlibAdEvent adevent){
		
		if(this.listener != null){
			this.listener.onReceiveEvent(adevent);
		}
	}
	
	@Override
	public void onReceivedInteraction(String type){

		if(this.listener != null){
			this.listener.onReceivedInteraction(type);
		}
	}

	public void pauseAd() {
		
		super.onPause();
	}

	public void resumeAd() {
		
		super.onResume();
	}
	
	@Override
	public void setAdListener(AdlibExtendedAdListener listener) {
		
		this.listener = listener;
	}
}
