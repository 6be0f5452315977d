/*
 * Shared base for ad adapters: keeps the context, config, listener and ad info set by initAdapter,
 * and turns network events into listener calls tagged with getAdapterName(). Receive and fail
 * results share one isResultFired flag, so only the first result of a load reaches the listener
 * until reload() clears it. Shown and closed events fire at most once per instance, and most
 * events are dropped once closeAdapter() has nulled adConfig. The load and capability methods
 * default to false so subclasses override only what they support.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdAdapter implements AdAdapter
{
    protected Context context;
    protected JSONObject adConfig;
    /**
     * Set via setAdAdapterListener; every fire method checks it for null, so events raised before
     * it is set are lost.
     */
    protected AdAdapterListener listener;
    /**
     * Set by the first receive or fail result and by checkEventFire; cleared only by reload().
     */
    protected boolean isResultFired = false;
    /**
     * Guards fireOnInterstitialAdClosed so the close callback fires at most once; reload() does
     * not reset it.
     */
    protected boolean onInterstitialAdClosed = false;
    protected boolean onHalfAdClosed = false;
    protected boolean loadOnly = false;
    /**
     * One-shot guard for fireOnInterstitialAdShown, also exposed through onShownFired().
     */
    protected boolean onShownFired = false;
    protected boolean onCloseAdShownFired = false;
    protected boolean onHalfAdShownFired = false;
    /**
     * Returned by loadResult(); this class never writes it, so it stays false unless a subclass
     * sets it.
     */
    protected boolean loadResult = false;
    protected AdInfo adInfo;
    protected String appCode;
    
    @Override
    public boolean canCloseAd(boolean isCloseAd)
    {
        return false;
    }
    
    @Override
    public void closeAdapter()
    {
        // Nulling adConfig is what silences later result, shown and closed events; the listener
        // and flags are kept.
        context = null;
        adConfig = null;
    }
    
    @Override
    public boolean checkEventFire()
    {
        // Marks the result as fired so any later receive or fail callback from this load is
        // dropped, and reports false.
        isResultFired = true;
        return false;
    }
    
    protected void fireOnAdReceiveAdFailed(int errorCode, String message)
    {
        // A null adConfig means the adapter was closed or never initialised, so late network
        // callbacks are ignored.
        if (adConfig == null)
            return;
        
        if (!isResultFired)
        {
            isResultFired = true;
            
            if (listener != null)
                listener.onAdReceiveAdFailed(getAdapterName(), errorCode, message);
        }
    }
    
    protected void fireOnAdReceived()
    {
        if (adConfig == null)
            return;
        
        if (!isResultFired)
        {
            isResultFired = true;
            
            if (listener != null)
                listener.onAdReceived(getAdapterName());
        }
    }
    
    protected void fireOnCloseAdShown(boolean shown)
    {
        // Unlike the shown events below, this has no once-only flag, so each call reaches the
        // listener.
        if (adConfig == null)
            return;
        
        if (listener != null)
            listener.onShowedCloseAd(getAdapterName(), shown);
    }
    
    /**
     * Click events skip the adConfig check, so they still reach the listener after closeAdapter().
     */
    protected void fireOnHalfAdClick()
    {
        if (listener != null)
            listener.onHalfAdClick(getAdapterName());
    }
    
    protected void fireOnHalfAdClosed()
    {
        if (adConfig == null || onHalfAdClosed)
            return;
        
        onHalfAdClosed = true;
        
        if (listener != null)
            listener.onHalfAdClosed(getAdapterName());
    }
    
    /**
     * Half-ad, interstitial and plain left/right clicks all map to the same
     * onLeftClicked/onRightClicked listener calls.
     */
    protected void fireOnHalfAdLeftClicked()
    {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }
    
    protected void fireOnHalfAdRightClicked()
    {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }
    
    protected void fireOnHalfAdShown()
    {
        if (adConfig == null || onHalfAdShownFired)
            return;
        
        onHalfAdShownFired = true;
        
        if (listener != null)
            listener.onHalfAdShown(getAdapterName());
    }
    
    protected void fireOnInterstitialAdClick()
    {
        if (listener != null)
            listener.onInterstitialAdClick(getAdapterName());
    }
    
    protected void fireOnInterstitialAdClosed()
    {
        if (adConfig == null || onInterstitialAdClosed)
            return;
        
        onInterstitialAdClosed = true;
        
        if (listener != null)
            listener.onInterstitialAdClosed(getAdapterName());
    }
    
    protected void fireOnInterstitialAdShown()
    {
        if (adConfig == null || onShownFired)
            return;
        
        onShownFired = true;
        
        if (listener != null)
            listener.onInterstitialAdShown(getAdapterName());
    }
    
    protected void fireOnInterstitialLeftButtonClicked()
    {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }
    
    protected void fireOnInterstitialRightButtonClicked()
    {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }
    
    protected void fireOnLeaveCloseAd()
    {
        if (listener != null)
            listener.onLeaveCloseAd(getAdapterName());
    }
    
    protected void fireOnLeftClicked()
    {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }
    
    protected void fireOnRightClicked()
    {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }
    
    @Override
    public JSONObject getAdData()
    {
        return null;
    }
    
    @Override
    public String getAdRequestTime()
    {
        return "";
    }
    
    @Override
    public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo)
    {
        this.context = context;
        this.adConfig = adConfig;
        this.adInfo = adInfo;
        
        try
        {
            // getString throws JSONException when app_code is missing from the config.
            appCode = adConfig.getString("app_code");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            // The failure is not rethrown: ServerConfigLoader.clearConfig() is called, initAdapter
            // returns normally, and appCode keeps its earlier value (null on a fresh adapter).
            ServerConfigLoader.getInstance().clearConfig();
        }
    }
    
    @Override
    public boolean isSupportInterstitialClose()
    {
        return false;
    }
    
    @Override
    public boolean loadCloseAd(Activity activity, RelativeLayout adView)
    {
        return false;
    }
    
    @Override
    public boolean loadHalfAd(Activity activity, RelativeLayout adView)
    {
        return false;
    }
    
    @Override
    public boolean loadResult()
    {
        return loadResult;
    }
    
    @Override
    public boolean onShownFired()
    {
        return onShownFired;
    }
    
    @Override public boolean canHalfAd() { return false; }
    @Override public boolean canPopupAd(boolean isBanner) { return false; }
    /**
     * Only the result flag is reset, letting the next load report receive or fail again; shown and
     * closed flags stay set.
     */
    @Override public void reload() { isResultFired = false; }
    @Override public void resume(Activity activity) {}
    @Override public void setAdAdapterListener(AdAdapterListener listener) { this.listener = listener; }
    @Override public void setLoadOnly(boolean loadOnly) { this.loadOnly = loadOnly; }
    @Override public boolean show() { return false; }
    @Override public boolean show(Activity activity) { return false; }
    @Override public void showView() {}
}
