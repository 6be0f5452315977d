/*
 * Callbacks through which AdView reports received, failed and clicked ads.
 */
package com.admixer;

public interface AdViewListener {
	void onClickedAd(String adapterName, AdView adView);
	void onFailedToReceiveAd(int errorCode, String errorMessage, AdView adView);
	void onReceivedAd(String adapterName, AdView adView);
}
