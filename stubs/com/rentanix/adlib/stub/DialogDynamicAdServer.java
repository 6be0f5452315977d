/*
 * Stand-in for the com.rentanix.adlib servers of the dialogs and dynamic ads, as routes added to an
 * AdlibServer, beside its gateway (settings "dialog": no banner sources), interstitial, click,
 * impression and file routes, answering from stubs/data/adlib/dialog/ads.json:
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

	public DialogDynamicAdServer(AdlibServer adlib) {
		this.adlib = adlib;
		server = adlib.server;
		adlib.settings = "dialog";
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
