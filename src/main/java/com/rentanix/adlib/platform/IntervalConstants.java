/*
 * Holds the seconds waited between retries, growing from 10 to 60.
 */
package com.rentanix.adlib.platform;

/**
 * Retry delays in seconds after a network error, one per retry step.
 */
public final class IntervalConstants {
	public static int[] NETWORK_INTERVAL = { 10, 20, 40, 60 };

	private IntervalConstants() {
	}
}
