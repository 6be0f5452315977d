/*
 * Shows a floating icon ad through the AdlibBaseAd engine and passes engine callbacks to an
 * optional AdlibExtendedAdListener. loadAd copies the chosen alignment into alignName and requests
 * the FLOATING type, so setAlign only takes effect on the next loadAd. pauseAd and resumeAd share
 * the paused flag: a pause destroys or hides the ad, and the resume that follows reloads it.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import engine.ads.core.AdlibAdOptions;
import engine.ads.core.AdlibAdOptions.AdlibAdAlignment;
import engine.ads.core.AdlibAdOptions.AdlibAdEvent;
import engine.ads.core.AdlibAdOptions.AdlibAdStatus;
import engine.ads.core.AdlibBaseAd;
import engine.ads.core.AdlibExtendedAdListener;

public class AdlibIconAd extends AdlibBaseAd implements AdlibExtendedAdListener {
	
    private AdlibExtendedAdListener listener;
    
    private AdlibAdAlignment align = AdlibAdAlignment.LEFT;
	private String adlibKey;
	
	private boolean paused = false;
	
	

	public AdlibIconAd(Context context, String adlibKey) {

		super(context);
		this.adlibKey = adlibKey;
	}
	
	public AdlibIconAd(Context context, String adlibKey, FrameLayout adContainer) {
		super(context, adContainer);
		this.adlibKey = adlibKey;
	}
	

	public void destroyAd() {
		super.destroy();
	}
	
	public void loadAd() {
		
	    currentAd = this;
	    
	    alignName = align.name();
		loadAd(this.adlibKey,  AdlibAdOptions.AdlibAdType.FLOATING);
	}

	@Override
	public void onChangeStatus(AdlibAdStatus status){
		
		if(this.listener != null){
			this.listener.onChangeStatus(status);
		}
	}

	@Override
	public void onFailedToReceiveAd(AdError error){
		
		if(this.listener != null){
			this.listener.onFailedToReceiveAd(error);
		}
		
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
		
		paused = true;
		
		// destroyOnPause comes from the base class and decides whether pausing releases the ad
		// entirely or only hides it.
		if(destroyOnPause){
			this.destroyAd();
		}else{
			this.hideAd();
		}
	}

	public void resumeAd() {
		
		super.onResume();
		
		// Reloading happens only after a pause, and only when the base has a non-empty adUnitId
		// and an adView. paused is cleared either way, so a second resume does nothing.
		if(paused) {
			if(this.adUnitId != null && !this.adUnitId.equals("")) {
				if (adView != null) {
					this.loadAd();
				}
			}
			paused = false;
		}
	}
	
	@Override
	public void setAdListener(AdlibExtendedAdListener listener) {
		
		this.listener = listener;
	}

	public void setAlign(AdlibAdAlignment align) {
		
		this.align = align;
	}
}
