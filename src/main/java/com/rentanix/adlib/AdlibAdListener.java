package com.rentanix.adlib;

/**
 * Listener 인터페이스.
 * 광고를 받아오거나 로딩을 실패하는 경우 발생하는 이벤트.
 */
public interface AdlibAdListener {
    
    /**
     * 광고 로딩이 성공했을 때.
     */
    void onReceiveAd();

    /**
     * 광고 로딩이 실패했을 때.
     */
    void onFailedToReceiveAd();
    
}
