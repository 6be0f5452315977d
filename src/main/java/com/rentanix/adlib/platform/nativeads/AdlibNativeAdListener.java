/*
 * Declares two callbacks for a native ad request: a received item or an integer error code.
 */
package com.rentanix.adlib.platform.nativeads;

public interface AdlibNativeAdListener {
    void onReceiveAd(AdlibNativeItem adItem);
    void onError(int errorCode);
}
