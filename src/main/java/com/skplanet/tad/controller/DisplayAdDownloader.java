/*
 * Fetches a display ad and reports the outcome to a listener in two phases. doInBackground hands
 * off to requestAd, which checks the required inputs and then calls updatePolicy and
 * requestAdIfAllowed. onPostExecute hands the response to deliverResult. deliverResult maps the
 * outcome onto the listener: a null response becomes NETWORK_ERROR, a thrown check or parse error
 * becomes INTERNAL_ERROR, and ret_code chooses between onNoAd, onAdLoaded and INVALID_REQUEST.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.SdkLog;
import com.skplanet.tad.protocol.AdResponse;

/**
 * 디스플레이 광고를 다운로드하고 결과를 listener에 전달한다.
 *
 */
public class DisplayAdDownloader extends AdDownloader {

    /**
     * Constructor
     *
     * @param context        어플리케이션 컨텍스트
     * @param adListener     결과를 전달받을 listener
     * @param clientId       광고 clientId
     * @param slotNo         광고 지면 번호
     * @param request        광고 요청
     * @param testMode       테스트 모드
     */
    public DisplayAdDownloader(Context context, AdListener adListener, String clientId, int slotNo, AdRequest request, boolean testMode) {
        // The fields that requestAd reads (context, listener, clientId, slot, testMode) are
        // inherited rather than declared here.
        super(context, adListener, clientId, slotNo, request, testMode);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected AdResponse doInBackground(Void... params) {
        // download
        return requestAd(params);
    }

    @Override
    protected void onPostExecute(AdResponse result) {
        deliverResult(result);
    }

    protected AdResponse requestAd(Void... params) {

        SdkLog.info("DisplayAdDownloader" + " is executed." + " clientId : " + clientId + ", slotNo : " + slot + ", testMode : " + testMode);

        AdResponse response = null;

        // Without a context, listener, client id or slot, no request is made and null is returned.
        if (context != null && listener != null && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(slot)) {
            try {
                // The policy update runs first inside the same try, so an exception there also
                // skips the ad request.
                updatePolicy(context, clientId);
                response = requestAdIfAllowed(context, clientId);

            } catch (Exception e) {
                // Any exception leaves response null, which deliverResult reports to the listener
                // as NETWORK_ERROR.
                SdkLog.error("DisplayAdDownloader.doInBackground()", e);
            }
        } else {
            SdkLog.info("DisplayAdDownloader.doInBackground()" + " error > " + "required parameters is null.");
        }

        return response;
    }

    protected void deliverResult(AdResponse in) {
        SdkLog.info("DisplayAdDownloader" + ".onPostExecute called");

        // A cancelled task reports nothing to the listener, not even an error.
        if (isCancelled()) {
            SdkLog.info("DisplayAdDownloader" + ".onPostExecute(), task is canceled.");
        } else {
            // The instanceof test is false only for null, that is, when requestAd skipped the
            // request or failed.
            if (in instanceof AdResponse) {
                try {
                    handleResponse(in);
                } catch (Exception e) {
                    // Covers the exceptions thrown by handleResponse, a non-numeric ret_code or
                    // c_type, and any exception raised inside the listener's own onNoAd or
                    // onAdLoaded. Each is reported as INTERNAL_ERROR.
                    listener.onError(AdRequest.ErrorCode.INTERNAL_ERROR);
                }
            } else {
                listener.onError(AdRequest.ErrorCode.NETWORK_ERROR);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    private void handleResponse(AdResponse message) throws Exception {

        // An empty or null ret_code reaches the listener as INTERNAL_ERROR through deliverResult.
        if (TextUtils.isEmpty(message.ret_code)) {
            throw new Exception("DisplayAdDownloader.processResult(), internal error, inAppResult.ret_code == null");
        }

        // ret_code 0 means no fill and 200 means a filled ad; any other number, such as 404, is
        // reported as INVALID_REQUEST.
        switch (Integer.parseInt(message.ret_code)) {

            case 0:
                /** No ad */
                listener.onNoAd();
                break;

            // A fill needs x_bypass, c_type and c_url; if any is missing, the listener gets
            // INTERNAL_ERROR instead of onAdLoaded.
            case 200:
                /** fill ad */
                if (TextUtils.isEmpty(message.x_bypass) || TextUtils.isEmpty(message.c_type)
                        || TextUtils.isEmpty(message.c_url)) {
                    throw new Exception("DisplayAdDownloader.processResult(), internal error, field error");
                }

                int type = Integer.parseInt(message.c_type);

                switch (type) {
                    // Only type 2 also requires c_data; every other c_type goes to the listener
                    // without that check.
                    case 2:
                        if (message.c_data == null) {
                            throw new Exception("DisplayAdDownloader.processResult(), internal error, inAppResult.c_data == null");
                        }
                        break;
                    default:
                        break;
                }

                // The listener receives the parsed type together with the whole response.
                listener.onAdLoaded(type, message);
                break;

            default:
                /** invalid */
                listener.onError(AdRequest.ErrorCode.INVALID_REQUEST);
                break;
        }

    }
}
