/*
 * Loads a native ad as an AsyncTask. In the background it refreshes the policy, asks for an ad if
 * the policy allows, and downloads the ad's images, logo and icon unless told to skip them. Back
 * on the main thread the result becomes exactly one listener call, or none if the task was
 * cancelled. Any exception during the background work becomes a null result, which is reported as
 * NETWORK_ERROR.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;

public class NativeAdDownloader extends AdDownloader {

    /**
     * Must be set before fetchAd reaches the image step for it to take effect.
     */
    private boolean skipImageLoad  = false;
    private boolean cacheEnabled = false;

    public NativeAdDownloader(Context c, AdListener l, String id, int slot, int nativeAdEnabled, int nativeAdLayout, AdRequest adReq, boolean testMode) {
        super(c, l, id, slot, nativeAdEnabled, nativeAdLayout, adReq, testMode);
    }

    /**
     * Returns null, with no network use, when a required parameter is missing. updatePolicy runs
     * first, so any policy it stores is already in place when requestAdIfAllowed asks
     * PolicyManager.
     */
    protected AdResponse fetchAd(Void... params) {
        AdLog.debug("NativeAdDownloader is executed.");
        if ((context == null) || (listener == null) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(slot)) {
            AdLog.debug("NativeAdDownloader error > required parameter is null.");
            return null;
        }

        try {
            updatePolicy(context, clientId);

            AdResponse adResponse = requestAdIfAllowed(context, clientId);

            if (adResponse.c_data_native != null && !skipImageLoad) {
                AdResponseNative nativeResponse = adResponse.c_data_native;
                // Images are fetched one at a time on this background thread and appended in the
                // same order as the images list.
                for (String url : nativeResponse.images) {
                    nativeResponse.drawable_images.add(SdkUtils.getDrawableFromUrl(url));
                }
                nativeResponse.drawable_logo = SdkUtils.getDrawableFromUrl(nativeResponse.logo);
                nativeResponse.drawable_icon = SdkUtils.getDrawableFromUrl(nativeResponse.icon);

            }

            return adResponse;

        }
        catch (Exception e) {
            AdLog.exception("NativeAdDownloader.doInBackground()", e);
        }
        return null;
    }

    /**
     * Maps a finished result to one listener call. Null gives NETWORK_ERROR. ret_code 200 gives
     * onAdLoaded only for c_type 5, 6 or 7, and INTERNAL_ERROR for any other c_type. 0 gives
     * onNoAd, and any other code gives INVALID_REQUEST. For example, ret_code "200" with c_type
     * "6" calls onAdLoaded(6, result).
     */
    protected void dispatchResult(AdResponse result) {
        AdLog.debug("NativeAdDownloader.onPostExecute() is called");
        if (isCancelled()) {
            AdLog.debug("NativeAdDownloader.onPostExecute(), task is canceled.");
            return;
        }

        if (result == null) {
            AdLog.debug("NativeAdDownloader.onPostExecute(), result is null ");
            listener.onError(AdRequest.ErrorCode.NETWORK_ERROR);
            return;
        }

        switch (Integer.parseInt(result.ret_code)) {
            case 200:
                if (result instanceof AdResponse) {

                    int c_type = Integer.parseInt(result.c_type);
                    switch (c_type) {
                        case 5:
                        case 6:
                        case 7:
                            listener.onAdLoaded(c_type, result);
                            break;
                        default:
                            listener.onError(AdRequest.ErrorCode.INTERNAL_ERROR);
                            break;
                    }

                }
                else {
                    listener.onError(AdRequest.ErrorCode.NETWORK_ERROR);
                }
                break;
            case 0:
                listener.onNoAd();
                break;
            default:
                listener.onError(AdRequest.ErrorCode.INVALID_REQUEST);
                break;
        }
    }

    /**
     * When true, the native ad's images, logo and icon are not downloaded.
     * @param skip true or false
     * @return this downloader
     */
    public final NativeAdDownloader setSkipImageLoad(boolean skip) {
        this.skipImageLoad = skip;
        return this;
    }

    public final NativeAdDownloader setCacheEnabled(boolean enable) {
        this.cacheEnabled = enable;
        return this;
    }

    @Override
    protected AdResponse doInBackground(Void... params) {
        return fetchAd(params);
    }

    @Override
    protected void onPostExecute(AdResponse result) {
        // A missing or non-numeric ret_code or c_type ends as INTERNAL_ERROR, as for display ads.
        try {
            dispatchResult(result);
        }
        catch (NumberFormatException e) {
            listener.onError(AdRequest.ErrorCode.INTERNAL_ERROR);
        }
    }
}
