/*
 * Loads exit ads through the BaseAdView adapter machinery and turns adapter events into
 * CloseAdListener calls. loadModule times each load and starts a timeout, and loading goes through
 * each adapter's loadCloseAd. To show, it uses the loaded adapter or, if none, a plain dialog
 * built from AdInfo texts. Impressions and clicks are logged here, and every listener call passes
 * a null CloseAd for the owning CloseAd to fill in.
 */
package com.admixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

class CloseAdView extends BaseAdView
{
    boolean leaveFired = false;
    WeakReference<CloseAdListener> listener;
    
    public CloseAdView(Context context)
    {
        super(context);
        // Flag inherited from BaseAdView, set here to mark this view as a close-ad view.
        isCloseAd = true;
    }

    private boolean showDefaultClosePopup(Activity activity)
    {
        // Fallback dialog: the positive button acts as the left choice and the negative as the
        // right, both reported with a null adapter name; it returns true once shown.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("")
                .setMessage(adInfo.getDescriptionText())
                .setPositiveButton(adInfo.getLeftButtonText(), new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onLeftClicked(null);
                    }
                })
                .setNegativeButton(adInfo.getRightButtonText(), new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onRightClicked(null);
                    }
                }).show();

        return true;
    }
    
    @Override
    protected void closeLastAdapter()
    {
        // Close ads track their adapter in loadingAdapter, so that is the one closed and cleared.
        closeAdapter(loadingAdapter, this);
        loadingAdapter = null;
    }

    /**
     * Left empty: clicks are logged and reported through onLeaveCloseAd instead.
     */
    @Override
    protected void fireOnAdClicked(String adapterName)
    {
    }

    @Override
    protected void fireOnAdFailedToReceive(int errorCode, String reason)
    {
        // listener is null until setAdViewListener runs, and its target may be collected, so both
        // are checked.
        if (listener != null)
        {
            CloseAdListener listener = this.listener.get();
            
            if (listener != null)
                listener.onCloseAdFailedToReceive(errorCode, reason, null);
        }
    }

    @Override
    protected void fireOnAdReceived(String adapterName)
    {
        if (listener != null)
        {
            CloseAdListener listener = this.listener.get();
            
            if (listener != null)
                listener.onCloseAdReceived(adapterName, null);
        }
    }
    
    @Override
    protected String getAdShape()
    {
        return "interstitial";
    }
    
    @Override
    protected String getAdShapeId()
    {
        return Common.AD_SHAPE_ID_INTERSTITIAL;
    }

    @Override
    protected void initAdControl()
    {   
    }

    @Override
    protected boolean loadAdapter(AdAdapter adapter, Activity activity)
    {
        return adapter.loadCloseAd(activity, this);
    }
    
    @Override
    protected AdAdapter loadModule()
    {
        loadingAdapter = super.loadModule();
        // Timing starts only when the base class found an adapter to load; a null result starts no
        // timer.
        if (loadingAdapter != null)
        {
            startLoadTime = System.currentTimeMillis();
            startLoadTimeoutTimer();
        }
        
        return loadingAdapter;
    }

    @Override
    public void onLeaveCloseAd(String adapterName)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "onLeaveCloseAd : " + adapterName);
        
        // Leaving the app through the ad counts as a click for logging before the listener is
        // told.
        sendClickLog();
        
        if (listener != null)
        {
            CloseAdListener listener = this.listener.get();
            
            if (listener != null)
                listener.onLeaveCloseAd(adapterName, null);
        }
    }

    @Override
    public void onLeftClicked(String adapterName)
    {
        if (listener != null)
        {
            CloseAdListener listener = this.listener.get();
            
            if (listener != null)
                listener.onLeftClicked(adapterName, null);
        }
    }

    @Override
    public void onRightClicked(String adapterName)
    {
        if (listener != null)
        {
            CloseAdListener listener = this.listener.get();
            if (listener != null)
                listener.onRightClicked(adapterName, null);
        }
    }

    @Override
    public void onShowedCloseAd(String adapterName, boolean shown)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "onShowedCloseAd : " + adapterName);
        
        // A failed show marks currentAdapter as failed and logs an impression with no adapter; the
        // listener hears only about successful shows.
        if (shown)
            sendImpressionLog(currentAdapter);
        else
        {
            failedAdapter.add(currentAdapter);
            sendImpressionLog(null);
        }

        if (shown && listener != null)
        {
            CloseAdListener listener = this.listener.get();

            if (listener != null)
                listener.onShowedCloseAd(adapterName, null);
        }
    }
    
    public void resume(Activity activity)
    {
        if (currentAdapter != null)
            currentAdapter.resume(activity);
    }

    public void setAdViewListener(CloseAdListener listener)
    {
        this.listener = new WeakReference<CloseAdListener>(listener);
    }
    
    public boolean showCloseAd(Activity activity)
    {
        // With nothing loaded the default dialog is shown, so this returns true even without an
        // ad.
        if (currentAdapter == null)
        {
            return showDefaultClosePopup(activity);
        }
        else
        {
            return currentAdapter.show(activity);
        }
    }
    
    public void stopCloseAd()
    {
        // Stops loading first, then closes the adapter that was still loading.
        stopLoad(false);
        closeLastAdapter();
    }    
}
