/*
 * Enum groups shared by the 3D ad code: AdlibBaseAd picks floating or full-screen layout from
 * AdlibAdType, reports SHOW and HIDE through AdlibAdStatus, and passes AdlibGappingMenuState to
 * the view it builds.
 */
package engine.ads.core;

/**
 * Options of the 3D engine ads: where a floating ad sits, what its listener is told, which kind of
 * ad is loaded and which menu items the gapping view offers.
 */
public final class AdlibAdOptions {
	public enum AdlibAdAlignment {
		LEFT, CENTER, RIGHT
	}

	public enum AdlibAdEvent {
		CLICK
	}

	public enum AdlibAdStatus {
		SHOW, HIDE
	}

	/** BANNER: source "30" of the rotating banner; FLOATING: the icon ad; INTERSTITIAL_OLD: the full-screen gapping ad. */
	public enum AdlibAdType {
		BANNER, FLOATING, INTERSTITIAL_OLD
	}

	public enum AdlibGappingMenuState {
		DISABLE, CLOSE_EXCEPT
	}
}
