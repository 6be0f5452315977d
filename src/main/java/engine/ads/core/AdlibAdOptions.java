package engine.ads.core;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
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

	public enum AdlibAdType {
		FLOATING, INTERSTITIAL_OLD
	}

	public enum AdlibGappingMenuState {
		CLOSE_EXCEPT
	}
}
