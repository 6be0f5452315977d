/*
 * Derives each server address from the platform's current gatewayUrl.
 */
package com.rentanix.adlib.platform;

import java.net.URI;

/**
 * Server addresses. The gateway answers the config; the ad servers sit beside it, so each one is
 * the gateway URL with its last path segment replaced (".../config" gives ".../exchange").
 */
public final class AdlibUrls {

	/** Default gateway; an app points it elsewhere with the manifest meta-data ADLIB_GW_URL. */
	public static final String CONFIG_URL = "http://gw.adlib.example/adlib/config";

	private AdlibUrls() {
	}

	/** The server named name beside the gateway in use. */
	public static String get(String name) {
		// URI.resolve replaces the last path segment, e.g. ".../adlib/config" with "click" gives
		// ".../adlib/click"; a gateway URL ending in "/" gets the name appended instead.
		return URI.create(AdlibPlatform.getInstance().gatewayUrl).resolve(name).toString();
	}
}
