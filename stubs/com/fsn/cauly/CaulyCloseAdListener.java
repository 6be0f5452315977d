/* Stand-in for the com.fsn.cauly SDK: what a CaulyCloseAd reports. */
package com.fsn.cauly;

public interface CaulyCloseAdListener {
	void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);
	void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg);
	void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd);
	void onLeftClicked(CaulyCloseAd ad);
	void onRightClicked(CaulyCloseAd ad);
	void onLeaveCloseAd(CaulyCloseAd ad);
}
