/*
 * Callback set that AdlibBaseAd calls through currentAd. onReceivedInteraction gets the engine's
 * event name unchanged, and AdlibBaseAd never calls onReceiveEvent.
 */
package engine.ads.core;

import com.rentanix.adlib.AdError;

/**
 * Told what happens to a 3D engine ad: received or failed, shown or hidden, clicked or closed,
 * and the interactions its contents report.
 */
public interface AdlibExtendedAdListener {
	void onChangeStatus(AdlibAdOptions.AdlibAdStatus status);

	void onFailedToReceiveAd(AdError error);

	void onReceiveAd();

	void onReceiveEvent(AdlibAdOptions.AdlibAdEvent event);

	void onReceivedInteraction(String type);
}
