/*
 * Stand-in for the com.rentanix.adlib interstitial servers, on the shared StubServer (127.0.0.1,
 * port 0), answering from stubs/data/adlib/inters/inters.json:
 *   /adlib/config  the gateway: without "key" the key-independent config named by settings (its
 *                  "config" section), with "key" that key's schedule ("keys")
 *   /adlib/inters  the interstitial for "key" ("ads"; with fallback=1 the entry "key/711"), as
 *                  {adMode, adData, adDate}: adDate is the time the ad was made, now less the
 *                  entry's "age" in seconds; {} when there is none
 * Click and impression requests are only recorded. "{base}" in the data becomes this server's address.
 */
package com.rentanix.adlib.stub;

import com.adhost.stub.StubServer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class InterstitialAdServer {
	public final StubServer server;
	/** The entry of the "config" section the gateway answers without a key. */
	public volatile String settings = "default";

	public InterstitialAdServer() throws IOException {
		server = new StubServer();
		server.route("/adlib/config", r -> answer(r.params.get("key") == null ? pick("config", settings) : pick("keys", r.params.get("key"))));
		server.route("/adlib/inters", r -> {
			String key = r.params.get("key") + ("1".equals(r.params.get("fallback")) ? "/711" : "");
			JSONObject ad = pick("ads", key);
			if (ad != null) {
				try {
					ad.put("adDate", System.currentTimeMillis() - ad.optLong("age") * 1000);
					ad.remove("age");
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
			return answer(ad);
		});
	}

	/** The gateway URL to give the library; the interstitial server sits beside it. */
	public String gatewayUrl() {
		return server.url("/adlib/config");
	}

	private JSONObject pick(String section, String key) throws IOException {
		try {
			JSONObject part = new JSONObject(StubServer.data("adlib/inters/inters.json").replace("{base}", server.url(""))).getJSONObject(section);
			return part.optJSONObject(key);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static StubServer.Response answer(JSONObject json) {
		return StubServer.Response.json(json == null ? "{}" : json.toString());
	}

	public void stop() {
		server.stop();
	}
}
