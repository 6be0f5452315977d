/*
 * Returns fixed event names, one per banner source; instances hold no state, so any instance gives
 * the same strings.
 */
package com.rentanix.adlib.platform;

/**
 * Names of the events a banner source reports to its manager when its ad is shown.
 */
public final class AdsConfig {

	public final String gappingEvent() {
		return "adlib_event_gapping";
	}

	public final String rtbEvent() {
		return "adlib_event_rtb";
	}

	public final String nativeEvent() {
		return "adlib_event_native";
	}

	public final String exchangeEvent() {
		return "adlib_event_exchange";
	}
}
