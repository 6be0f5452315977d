/*
 * Stand-in for the Google Play services advertising-id client (not on Maven Central). There is no
 * advertising-id service here, so getAdvertisingIdInfo always fails with an IOException, as the
 * real client does when the service cannot be reached; the ad request then sends an empty d_gadid.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	/**
	 * Throws IOException on any thread; the real client throws IllegalStateException when called
	 * on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		throw new IOException("no advertising id service on this device");
	}
}
