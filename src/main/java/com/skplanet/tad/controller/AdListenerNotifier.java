/*
 * Turns SDK events into calls on whichever app listener type is passed as an Object. Each notify
 * method hands a lambda to call, which skips a null listener, and the lambda picks the callback by
 * instanceof. The notifyAd… and notifyWillReceiveAd forms only forward to the shorter names, so
 * each event's dispatch logic exists in one place.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.AdFloatingListener;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdNativeListener;
import com.skplanet.tad.AdRequest;
import com.skplanet.tad.NativeAd;

/**
 * 앱의 리스너(AdListener, AdInterstitialListener, AdNativeListener, AdFloatingListener)에 이벤트를 전달한다.
 * 리스너가 null이면 아무것도 하지 않는다.
 */
public class AdListenerNotifier {

	/**
	 * Lets each event be written once as a lambda over the untyped listener.
	 */
	private interface Call {
		void run(Object l);
	}

	private static void call(Object l, Call call) {
		// A null listener drops the event silently and throws nothing.
		if (l != null) {
			call.run(l);
		}
	}

	public static void notifyWillLoad(Object listener) {
		call(listener, l -> {
			// The checks run in a fixed order and stop at the first match. An object implementing
			// several listener interfaces is called only through the first: AdListener, then
			// AdInterstitialListener, AdNativeListener and AdFloatingListener. An object
			// implementing none of them is ignored.
			if (l instanceof AdListener) ((AdListener) l).onAdWillLoad();
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdWillLoad();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdWillLoad();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdWillLoad();
		});
	}

	public static void notifyWillReceiveAd(Object listener) {
		notifyWillLoad(listener);
	}

	/** ad is the NativeAd for an AdNativeListener and ignored for the others. */
	public static void notifyLoaded(Object listener, final Object ad) {
		// ad is cast to NativeAd only for an AdNativeListener, so passing any other type there
		// throws ClassCastException.
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdLoaded();
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdLoaded();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdLoaded((NativeAd) ad);
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdLoaded();
		});
	}

	public static void notifyAdLoaded(Object listener, Object ad) {
		notifyLoaded(listener, ad);
	}

	public static void notifyAdReceived(Object listener, Object ad) {
		notifyLoaded(listener, ad);
	}

	public static void notifyFailed(Object listener, final AdRequest.ErrorCode errorCode) {
		// The same error code is passed unchanged to whichever listener type matches.
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdFailed(errorCode);
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdFailed(errorCode);
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdFailed(errorCode);
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdFailed(errorCode);
		});
	}

	public static void notifyAdFailed(Object listener, AdRequest.ErrorCode errorCode) {
		notifyFailed(listener, errorCode);
	}

	public static void notifyFailedToReceiveAd(Object listener, AdRequest.ErrorCode errorCode) {
		notifyFailed(listener, errorCode);
	}

	public static void notifyClicked(Object listener) {
		call(listener, l -> {
			// Only AdListener, AdNativeListener and AdFloatingListener have a click callback
			// dispatched here.
			if (l instanceof AdListener) ((AdListener) l).onAdClicked();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdClicked();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdClicked();
		});
	}

	public static void notifyAdClicked(Object listener) {
		notifyClicked(listener);
	}

	public static void notifyPresentScreen(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdPresentScreen();
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdPresentScreen();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdPresentScreen();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdPresentScreen();
		});
	}

	public static void notifyDismissScreen(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdDismissScreen();
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdDismissScreen();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdDismissScreen();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdDismissScreen();
		});
	}

	public static void notifyLeaveApplication(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdLeaveApplication();
			else if (l instanceof AdInterstitialListener) ((AdInterstitialListener) l).onAdLeaveApplication();
			else if (l instanceof AdNativeListener) ((AdNativeListener) l).onAdLeaveApplication();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdLeaveApplication();
		});
	}

	public static void notifyExpanded(Object listener) {
		call(listener, l -> {
			// Expand and resize events, and their close events, reach only AdListener and
			// AdFloatingListener.
			if (l instanceof AdListener) ((AdListener) l).onAdExpanded();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdExpanded();
		});
	}

	public static void notifyAdExpanded(Object listener) {
		notifyExpanded(listener);
	}

	public static void notifyExpandClosed(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdExpandClosed();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdExpandClosed();
		});
	}

	public static void notifyAdExpandClosed(Object listener) {
		notifyExpandClosed(listener);
	}

	public static void notifyResized(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdResized();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdResized();
		});
	}

	public static void notifyAdResized(Object listener) {
		notifyResized(listener);
	}

	public static void notifyResizeClosed(Object listener) {
		call(listener, l -> {
			if (l instanceof AdListener) ((AdListener) l).onAdResizeClosed();
			else if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdResizeClosed();
		});
	}

	public static void notifyAdResizeClosed(Object listener) {
		notifyResizeClosed(listener);
	}

	/** byCreative: the creative closed the ad (true) rather than the app or the auto-close timer. */
	public static void notifyClosed(Object listener, final boolean byCreative) {
		call(listener, l -> {
			// Only an AdFloatingListener receives onAdClosed; every other type gets no call.
			if (l instanceof AdFloatingListener) ((AdFloatingListener) l).onAdClosed(byCreative);
		});
	}
}
