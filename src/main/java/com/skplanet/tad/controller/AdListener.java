/*
 * Receives the outcome of an ad load: a loaded ad with its type, no ad, or an error code.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.protocol.AdResponse;

public interface AdListener {

  public void onAdLoaded(int adsType, AdResponse adEntity);

  public void onNoAd();

  public void onError(AdRequest.ErrorCode errorCode);
}
