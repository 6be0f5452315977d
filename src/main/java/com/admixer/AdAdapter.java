/*
 * Sets the contract between the mediation views and one ad network. A view sets a listener, calls
 * initAdapter with the adapter's server config and the slot's AdInfo, and then calls one of the
 * load methods for a banner, interstitial, close or half ad. The adapter reports each outcome
 * through AdAdapterListener, tagged with its getAdapterName, and closeAdapter ends its use. The
 * can* queries tell a view which ad kinds and modes it may ask of this network.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * One ad network behind the mediation views. The views create adapters by name from the server
 * config and hear about each result through AdAdapterListener.
 */
interface AdAdapter
{
    interface AdAdapterListener
    {
        void onAdReceived(String adapterName);
        void onAdReceiveAdFailed(String adapterName, int errorCode, String errorMsg);
        void onShowedCloseAd(String adapterName, boolean shown);
        void onInterstitialAdClick(String adapterName);
        void onInterstitialAdClosed(String adapterName);
        void onInterstitialAdShown(String adapterName);
        void onLeftClicked(String adapterName);
        void onRightClicked(String adapterName);
        void onLeaveCloseAd(String adapterName);
        void onHalfAdClick(String adapterName);
        void onHalfAdClosed(String adapterName);
        void onHalfAdShown(String adapterName);
    }

    String getAdapterName();
    View getView();
    void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo);
    /**
     * In AdmobAdapter, false means no request was started (no app code). true only means a request
     * is under way, and its result comes later through the listener.
     */
    boolean loadAd(Activity activity, RelativeLayout adView);
    boolean loadInterstitialAd(Activity activity, RelativeLayout adView);
    boolean loadCloseAd(Activity activity, RelativeLayout adView);
    boolean loadHalfAd(Activity activity, RelativeLayout adView);
    boolean canLoadOnly(boolean isBanner);
    boolean canCloseAd(boolean isCloseAd);
    boolean canPopupAd(boolean isBanner);
    boolean canHalfAd();
    boolean isSupportInterstitialClose();
    boolean checkEventFire();
    boolean loadResult();
    boolean onShownFired();
    boolean show();
    boolean show(Activity activity);
    void closeAdapter();
    void reload();
    void resume(Activity activity);
    void setAdAdapterListener(AdAdapterListener listener);
    /**
     * With loadOnly set, AdmobAdapter keeps a loaded interstitial until show() instead of showing
     * it at once.
     */
    void setLoadOnly(boolean loadOnly);
    void showView();
    JSONObject getAdData();
    String getAdRequestTime();
}
