/*
 * Stand-in for the com.rentanix.adlib servers of the dialogs and dynamic ads, on the shared
 * StubServer (127.0.0.1, port 0) with AdlibServer's click, impression and file routes, answering
 * from stubs/data/adlib/dialog/ads.json:
 *   /adlib/config   the gateway: without "key" the key-independent "config", with "key" that key's
 *                   schedule, "inters" dialog list and campaign ("keys")
 *   /adlib/inters   the ad of the dialog for "key" ("inters") as {adMode, adData, adDate=now}, or {}
 *   /adlib/dynamic  the dynamic ad answer for "key" ("dynamic"; with fallback=1 the entry
 *                   "key/711"): an object as it is, a string as raw text, a number as that HTTP
 *                   status; {"result":"1"} when there is none
 *   /adlib/dialog   the page of the dialog "id" ("dialogs")
 * "{base}" in the data becomes this server's address.
 */
package com.rentanix.adlib.stub;

import com.adhost.stub.StubServer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialogDynamicAdServer {
	public final StubServer server;
	private final AdlibServer adlib;

	public DialogDynamicAdServer() throws IOException {
		adlib = new AdlibServer();
		server = adlib.server;
		server.route("/adlib/config", r -> json(r.params.get("key") == null ? section("config") : section("keys").opt(r.params.get("key"))));
		server.route("/adlib/inters", r -> {
			JSONObject ad = section("inters").optJSONObject(r.params.get("key"));
			try {
				return json(ad == null ? null : ad.put("adDate", System.currentTimeMillis()));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.route("/adlib/dynamic", r -> {
			Object answer = section("dynamic").opt(r.params.get("key") + ("1".equals(r.params.get("fallback")) ? "/711" : ""));
			if (answer instanceof Integer)
				return StubServer.Response.status((Integer) answer);
			if (answer instanceof String)
				return StubServer.Response.text("text/plain", (String) answer);
			return answer == null ? StubServer.Response.json("{\"result\":\"1\"}") : json(answer);
		});
		server.route("/adlib/dialog", r -> StubServer.Response.text("text/html; charset=utf-8", section("dialogs").optString(r.params.get("id"), "")));
	}

	/** The gateway URL to give the library; the other servers sit beside it. */
	public String gatewayUrl() {
		return adlib.gatewayUrl();
	}

	private JSONObject section(String name) throws IOException {
		try {
			return new JSONObject(StubServer.data("adlib/dialog/ads.json").replace("{base}", server.url(""))).getJSONObject(name);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static StubServer.Response json(Object json) {
		return StubServer.Response.json(json == null ? "{}" : json.toString());
	}

	public void stop() {
		server.stop();
	}
}
