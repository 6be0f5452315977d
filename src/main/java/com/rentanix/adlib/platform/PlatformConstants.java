/*
 * Holds the mode value each banner source's loader sends; all four are 2.
 */
package com.rentanix.adlib.platform;

/**
 * The mode the banner sources' loaders send outside test mode (test mode sends 1).
 */
public final class PlatformConstants {
	public static int SDK_NATIVE_AD_MODE = 2;
	public static int SDK_EXCHANGE_AD_MODE = 2;
	public static int SDK_GAPPING_AD_MODE = 2;
	public static int SDK_RTB_AD_MODE = 2;

	private PlatformConstants() {
	}
}
