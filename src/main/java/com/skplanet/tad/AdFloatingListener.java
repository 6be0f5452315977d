package com.skplanet.tad;

/**
 * AdFloating calls these through AdListenerNotifier. onAdClicked comes right before
 * onAdPresentScreen. onAdClosed receives true only when the ad closes itself, and false for
 * closeAd and auto-close.
 */
public interface AdFloatingListener {

	/**
	 * <pre>
	 *  팝업 광고가 클릭됐을때 호출된다. 
	 * </pre>
	 */
	void onAdClicked();

	/**
	 * <pre>
	 *  팝업광고가 종료됐을 때 호출된다. 
	 * </pre>
	 */
	void onAdClosed(boolean autoClosed);

	/**
	 * <pre>
	 * 팝업광고의 랜딩 화면 출력이 종료된 경우에 호출되는 리스너 메소드 
	 * </pre>
	 */
	void onAdDismissScreen();

	/**
	 * <pre>
	 *  광고가 확장되어 있는 상태에서 확장전 사이즈 화면으로 돌아온 후에 호출된다.
	 * </pre>
	 */
	void onAdExpandClosed();

	/**
	 * <pre>
	 *  광고가 확장될 때 호출되는 콜백 함수이다.
	 * </pre>
	 */
	void onAdExpanded();

	/**
	 * <pre>
	 *  팝업광고 처리가 실패한 경우에 호출되는 리스너 메소드이다.
	 * </pre>
	 * @param ec 실패 원인
	 */
	void onAdFailed(AdRequest.ErrorCode ec);

	/**
	 * <pre>
	 * 팝업광고 클릭으로 인해 현재 앱을 떠나는 경우 호출되는 콜백 함수이다. 
	 * </pre>
	 */
	void onAdLeaveApplication();

	/**
	 * <pre>
	 * 광고가 로딩이 된 이후에 호출되는 콜백 함수이다.
	 * </pre>
	 */
	void onAdLoaded();

	/**
	 * <pre>
	 * 팝업광고 클릭에 의해 광고 랜딩 페이지 등이 열릴 때 호출되는 리스너 메소드이다.
	 * </pre>
	 */
	void onAdPresentScreen();

	/**
	 * <pre>
	 * 광고가 resize 형태로 사이즈 조절이 끝난 후에 호출되는 콜백 함수이다
	 * </pre>
	 */
	void onAdResized();

	/**
	 * <pre>
	 * 광고가 resize 형태로 확대 화면에서 원래 지정된 크기로 수축된 후에 호출되는 콜백 함수이다.
	 * </pre>
	 */
	void onAdResizeClosed();

	/**
	 * <pre>
	 * 광고 로딩을 시작하기 전에 호출되는 리스너 메소드이다.
	 * </pre>
	 */
	void onAdWillLoad();

}
