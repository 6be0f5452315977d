/*
 * Holds the settings an app passes with one ad slot. The public fields are set directly by the
 * app; the package-private fields are read through getters and keep their declared defaults unless
 * package code changes them. Only axKey comes from the constructor. The quit dialog texts default
 * to English strings.
 */
package com.admixer;

/**
 * What an app tells a view about its ad slot: its key, and how its interstitials, close ads and
 * house ads behave.
 */
public class AdInfo {
	public enum InterstitialAdType {
		Basic,
		Popup
	}

	public enum HalfAdType {
		Basic,
		Popup
	}

	/** Where a house ad image sits in its view. */
	public enum RTBVerticalAlign {
		Center,
		Top,
		Bottom
	}

	/** Buttons of an ad shown as a popup. A null text or colour leaves the module's own. */
	public static class PopupAdOption {
		public boolean isDisableBackKey;
		public boolean isUseRightButton;
		public String leftButtonText;
		public String leftButtonColor;
		public String rightButtonText;
		public String rightButtonColor;
		public String buttonFrameColor;
	}

	String axKey;

	/** Rounds over all adapters in one interstitial slot; -1 means no limit. */
	public int maxRetryCountInSlot = -1;
	public InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
	public HalfAdType halfAdType = HalfAdType.Basic;
	public boolean useRTBGPSInfo = false;
	public boolean isUseBackgroundAlpha = false;
	public RTBVerticalAlign rtbVerticalAlign = RTBVerticalAlign.Center;
	public PopupAdOption popupAdOption = null;
	public PopupAdOption popupHalfAdOption = null;

	long interstitialTimeout = 0;
	long halfTimeout = 0;
	/**
	 * Any value outside Thread.MIN_PRIORITY to MAX_PRIORITY is ignored when a ThreadCommand is
	 * given it, and the thread keeps its default priority.
	 */
	int threadPriority = Thread.NORM_PRIORITY;
	boolean testMode = false;
	boolean disableBackKey = false;
	/**
	 * These are the defaults of the quit dialog: the question, the button that quits and the
	 * button that cancels.
	 */
	String descriptionText = "Do you want to quit?";
	String leftButtonText = "Quit";
	String rightButtonText = "Cancel";
	int defaultAdTime = 0;

	public AdInfo(String axKey) {
		this.axKey = axKey;
	}

	/** Milliseconds; 0 or less takes the server's value. */
	public long getInterstitialTimeout() {
		return interstitialTimeout;
	}

	/** Milliseconds; 0 or less takes the server's value. */
	public long getHalfTimeout() {
		return halfTimeout;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public boolean getDisableBackKey() {
		return disableBackKey;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public String getLeftButtonText() {
		return leftButtonText;
	}

	public String getRightButtonText() {
		return rightButtonText;
	}

	/** Milliseconds the default image stays before the first ad is requested. */
	public int getDefaultAdTime() {
		return defaultAdTime;
	}

	public InterstitialAdType getInterstitialAdType() {
		return interstitialAdType;
	}

	public HalfAdType getHalfAdType() {
		return halfAdType;
	}
}
