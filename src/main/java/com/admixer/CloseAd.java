/*
 * Public handle for requesting and showing an exit ad, wrapping a CloseAdView that reports back to
 * it. startCloseAd begins loading and records this instance in the static currentCloseAd; every
 * view callback is forwarded to the client listener with currentCloseAd in place of the null the
 * view passes. stopCloseAd halts the load, closes the adapter and detaches the instance.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class CloseAd implements CloseAdListener
{
    CloseAdView adView;
    CloseAdListener listener;
    
    /**
     * Shared across all instances: the most recently started one is what listeners receive.
     */
    static CloseAd currentCloseAd = null;
    
    void clear()
    {
        listener = null;
        
        // Only the current instance resets the static; stopping an older one leaves the newer
        // request untouched.
        if (currentCloseAd == this)
        {
            CloseAd.currentCloseAd.setCloseAdListener(null);
            CloseAd.currentCloseAd = null;
        }
    }
    
    public CloseAd(Context context)
    {
        adView = new CloseAdView(context);
        // The view holds this only weakly, so the caller must keep the CloseAd referenced for
        // events to keep arriving.
        adView.setAdViewListener(this);
    }
    
    public String getCurrentAdapterName()
    {
        return adView.getCurrentAdapterName();
    }
    
    public String getLoadingAdapterName()
    {
        return adView.getLoadingAdapterName();
    }
    
    @Override
    public void onCloseAdFailedToReceive(int errorCode, String message, CloseAd closeAd)
    {
        if (listener != null)
            listener.onCloseAdFailedToReceive(errorCode, message, CloseAd.currentCloseAd);
    }
    
    @Override
    public void onCloseAdReceived(String adapterName, CloseAd closeAd)
    {
        if (listener != null)
            listener.onCloseAdReceived(adapterName, CloseAd.currentCloseAd);
    }
    
    @Override
    public void onLeaveCloseAd(String adapterName, CloseAd closeAd)
    {
        if (listener != null)
            listener.onLeaveCloseAd(adapterName, CloseAd.currentCloseAd);
    }
    
    @Override
    public void onLeftClicked(String adapterName, CloseAd closeAd)
    {
        if (listener != null)
            listener.onLeftClicked(adapterName, CloseAd.currentCloseAd);
    }
    
    @Override
    public void onRightClicked(String adapterName, CloseAd closeAd)
    {
        if (listener != null)
            listener.onRightClicked(adapterName, CloseAd.currentCloseAd);
    }
    
    @Override
    public void onShowedCloseAd(String adapterName, CloseAd closeAd)
    {
        if (listener != null)
            listener.onShowedCloseAd(adapterName, CloseAd.currentCloseAd);
    }
    
    public void resume(Activity activity)
    {
        adView.resume(activity);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity)
    {
        adView.setAdInfo(adInfo, activity);
    }
    
    public void setCloseAdListener(CloseAdListener listener)
    {
        this.listener = listener;
    }
    
    public boolean show(Activity activity)
    {
        // Falls back to a default dialog when no ad adapter is loaded.
        return adView.showCloseAd(activity);
    }
    
    /**
     * 종료광고를 요청합니다.
     */
    public void startCloseAd()
    {
        adView.startLoad(false);
        currentCloseAd = this;
    }
    
    /**
     * 진행중인 종료광고 요청을 종료합니다.
     */
    public void stopCloseAd()
    {
        adView.stopCloseAd();
        clear();
    }
}
