/*
 * Defines the errors the ad code reports. Each AdError pairs a numeric code with a readable
 * message. The static constants are shared, unchanging instances handed to listeners such as
 * onFailedToReceiveAd in AdlibGappingAd and AdlibIconAd. Codes are grouped by hundreds: 0 for
 * loading, 200 for no ad, the 300s for network, the 500s for gapping, the 600s for engine load and
 * 900 for internal errors.
 */
package com.rentanix.adlib;

/**
 * No equals or hashCode is declared, so two AdError objects with the same code are equal only by
 * identity. Compare getErrorCode() values when an error may have been built with the public
 * constructor.
 */
public class AdError {
    // 일반적 로딩 에러.
    public static final AdError AD_SDK_LOADING = new AdError(0, "Loading Error");

    // 광고 없음.
    public static final AdError NO_AD = new AdError(200, "No Ads");

    // 네트워크 에러
    public static final AdError NETWORK_ERROR = new AdError(300, "Network Error");
    // 네트워크 타임아웃 에러
    public static final AdError NETWORK_TIMEOUT_ERROR = new AdError(301, "Network Timeout Error");

    // 갭핑 관련 에러
    public static final AdError GAPPING_NO_ENGINE = new AdError(500, "No Engine");
    public static final AdError GAPPING_NO_PAK = new AdError(501, "No PAK file");
    public static final AdError GAPPING_UNSUPPORTED_3D = new AdError(502, "Unsupported 3D");
    public static final AdError GAPPING_NO_DISK_SPACE = new AdError(503, "No space left on device");
    public static final AdError GAPPING_NO_TYPE = new AdError(504, "No Gapping Type");
    /**
     * Declaration order does not follow code order here: 506 is declared before 505. Code that
     * depends on ordering should read getErrorCode rather than rely on field order.
     */
    public static final AdError GAPPING_NO_PARENT_VIEW = new AdError(506, "No Parent View");
    public static final AdError GAPPING_NO_CONTEXT = new AdError(505, "No Context");
    public static final AdError GAPPING_NOT_READY_FOR_PLAY = new AdError(507, "Not ready for play");
    public static final AdError GAPPING_NOT_SUPPORT_OS_VERSION = new AdError(508, "Not Support OS Version");
    public static final AdError GAPPING_DOWNLOAD_ERROR = new AdError(509, "Download Error");
    public static final AdError GAPPING_NOT_SUPPORT_DEIVICE = new AdError(510, "Not Support Device");
    public static final AdError GAPPING_NOT_SUPPORT_PROCESSOR = new AdError(511, "Not Support Processor");

    public static final AdError GPPING_ERROR_ENGINE_LOAD_1 = new AdError(601, "Engine error : DLL load error 1");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_2 = new AdError(602, "Engine error : DLL load error 2");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_3 = new AdError(603, "Engine error : DLL load error 3");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_4 = new AdError(604, "Engine error : DLL load error 4");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_9 = new AdError(609, "Engine error : unknown error");


    // 치명적인 광고 SDK 내부 오류.
    public static final AdError INTERNAL_ERROR = new AdError(900, "Internal Error");
    
    /**
     * Both fields are final and set only in the constructor, so a constant's code and message
     * never change after class initialization.
     */
    private final String errorMessage;
    private final int errorCode;
    
    public AdError(int errorCode, String errorMessage) {
    	
    	this.errorCode = errorCode;
    	this.errorMessage = errorMessage;
    	
    }
    
    public int getErrorCode() {
    	return this.errorCode;
    }
    
    public String getErrorMessage() {
    	return this.errorMessage;
    }

}
