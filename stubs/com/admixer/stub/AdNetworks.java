/*
 * Stand-in for the ad networks' own servers behind the SDK stand-ins (com.fsn.cauly,
 * com.kakao.adfit.publisher): which app codes fill, which get no fill and which get no answer,
 * read from stubs/data/admixer/networks.json. A code the file doesn't name fails.
 */
package com.admixer.stub;

import com.adhost.stub.StubServer;

import org.json.JSONObject;

public final class AdNetworks {
	public static final String FILL = "fill";
	public static final String NO_FILL = "nofill";
	/** The request goes out and no answer ever comes back. */
	public static final String NO_ANSWER = "none";

	private AdNetworks() {
	}

	/** FILL, NO_FILL, NO_ANSWER, or null for a code the network doesn't know. */
	public static String answer(String network, String appCode) {
		try {
			JSONObject codes = new JSONObject(StubServer.data("admixer/networks.json")).optJSONObject(network);
			return codes == null || appCode == null ? null : codes.optString(appCode, null);
		} catch (Exception e) {
			return null;
		}
	}
}
