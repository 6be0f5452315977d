package engine.ads.core;

import com.rentanix.adlib.AdError;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public interface AdlibExtendedAdListener {
	void onChangeStatus(AdlibAdOptions.AdlibAdStatus status);

	void onFailedToReceiveAd(AdError error);

	void onReceiveAd();

	void onReceiveEvent(AdlibAdOptions.AdlibAdEvent event);

	void onReceivedInteraction(String type);
}
