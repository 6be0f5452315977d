/*
 * Callbacks for a close ad: load failure or success, leaving, left and right button presses, and
 * showing, each with its CloseAd.
 */
package com.admixer;

public interface CloseAdListener
{
    void onCloseAdFailedToReceive(int errorCode, String reason, CloseAd closeAd);
    void onCloseAdReceived(String adapter, CloseAd closeAd);
    void onLeaveCloseAd(String adapter, CloseAd closeAd);
    void onLeftClicked(String adapter, CloseAd closeAd);
    void onRightClicked(String adapter, CloseAd closeAd);
    void onShowedCloseAd(String adapter, CloseAd closeAd);
}
