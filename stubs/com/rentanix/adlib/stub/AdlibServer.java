/*
 * Stand-in for the com.rentanix.adlib servers, on the shared StubServer (127.0.0.1, port 0):
 *   /adlib/config    the gateway: without "key" the key-independent config named by settings (the
 *                    default config, or the native, engine or dialog servers' banner sources), with
 *                    "key" that key's schedule, dialog list and campaign (stubs/data/adlib/gateway.json)
 *   /adlib/exchange  the exchange ad for the requested "key" (stubs/data/adlib/exchange.json), or {}
 *   /adlib/inters    the interstitial for "key" (stubs/data/adlib/inters.json; with fallback=1 the
 *                    entry "key/711") as {adMode, adData, adDate}: adDate is the time the ad was made,
 *                    now less the entry's "age" in seconds; {} when there is none
 *   /adlib/click     click reports, /adlib/imp impressions: recorded, answered 200
 *   /adlib/file/     a data file of stubs/data/adlib, honouring "Range: bytes=N-"
 * "{base}" in the data becomes this server's address, so ad links lead back here.
 */
package com.rentanix.adlib.stub;

import com.adhost.stub.StubServer;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdlibServer {
	public final StubServer server;
	/** The entry of the gateway's "config" section it answers without a key: "default", "daily",
	 *  "no-house", or the banner sources "native" (native then rtb), "engine" (gapping then exchange)
	 *  or "dialog" (none). */
	public volatile String settings = "default";

	public AdlibServer() throws IOException {
		server = new StubServer();
		server.route("/adlib/config", r -> answer(r.params.get("key") == null ? pick("gateway.json", "config", settings)
				: pick("gateway.json", "keys", r.params.get("key"))));
		server.route("/adlib/exchange", r -> answer(pick("exchange.json", "ads", r.params.get("key"))));
		server.route("/adlib/inters", r -> answer(dated(pick("inters.json", "ads",
				r.params.get("key") + ("1".equals(r.params.get("fallback")) ? "/711" : "")))));
		server.route("/adlib/click", r -> StubServer.Response.text("text/plain", "ok"));
		server.route("/adlib/imp", r -> StubServer.Response.text("text/plain", "ok"));
		server.route("/adlib/file/", r -> {
			byte[] data = StubServer.dataBytes("adlib/" + r.path.substring("/adlib/file/".length()));
			String range = r.headers.get("range");
			if (range == null)
				return new StubServer.Response(200, "application/octet-stream", data);
			int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			return new StubServer.Response(206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
		});
	}

	/** The gateway URL to give the library. */
	public String gatewayUrl() {
		return server.url("/adlib/config");
	}

	/** The entry of the data file's section for the key, the section itself when key is null, null when absent. */
	String pick(String file, String section, String key) throws IOException {
		try {
			JSONObject part = new JSONObject(StubServer.data("adlib/" + file).replace("{base}", server.url(""))).getJSONObject(section);
			if (key == null)
				return part.toString();
			return part.has(key) ? part.get(key).toString() : null;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The interstitial entry with its "age" turned into the "adDate" it was made; null stays null. */
	private static String dated(String entry) throws IOException {
		if (entry == null)
			return null;
		try {
			JSONObject ad = new JSONObject(entry);
			ad.put("adDate", System.currentTimeMillis() - ad.optLong("age") * 1000);
			ad.remove("age");
			return ad.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static StubServer.Response answer(String json) {
		return json == null ? StubServer.Response.json("{}") : StubServer.Response.json(json);
	}

	public void stop() {
		server.stop();
	}
}
