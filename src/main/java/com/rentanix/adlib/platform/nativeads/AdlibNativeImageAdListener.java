/*
 * Declares the same two callbacks as AdlibNativeAdListener: a received AdlibNativeItem or an
 * integer error code.
 */
package com.rentanix.adlib.platform.nativeads;

public interface AdlibNativeImageAdListener {
    void onReceiveAd(AdlibNativeItem adItem);
    void onError(int errorCode);
}
