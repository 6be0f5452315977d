/*
 * Stand-in for the com.rentanix.adlib native and rtb ad servers. It adds their routes to the adlib
 * stand-in (AdlibServer: gateway, click and impression routes) on the same StubServer, whose
 * gateway gives the banner source order native ("10") then rtb ("40") (settings "native"),
 * answering from stubs/data/adlib/native/ads.json:
 *   /adlib/native   the first of the key's native ads that the requested type takes (type 1: image
 *                   ads only), as {"ad":{...}}; {} when none
 *   /adlib/rtb      the key's rtb ad, or {}
 *   /adlib/media/   a file of stubs/data/adlib/native (images; clip.mp4 is placeholder bytes)
 *   /adlib/video/   the video progress report and replay requests: recorded, answered 200
 * "{base}" in the data becomes this server's address, so ad links lead back here.
 */
package com.rentanix.adlib.stub;

import com.adhost.stub.StubServer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdServer {
	public final AdlibServer adlib;
	public final StubServer server;

	public NativeAdServer(AdlibServer adlib) {
		this.adlib = adlib;
		server = adlib.server;
		adlib.settings = "native";
		server.route("/adlib/native", json(r -> {
			JSONArray ads = data().getJSONObject("native").optJSONArray(r.params.get("key"));
			for (int i = 0; ads != null && i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				if (!"1".equals(r.params.get("type")) || !ad.has("videoUrl"))
					return new JSONObject().put("ad", ad);
			}
			return null;
		}));
		server.route("/adlib/rtb", json(r -> {
			JSONObject ad = data().getJSONObject("rtb").optJSONObject(r.params.get("key"));
			return ad == null ? null : new JSONObject().put("ad", ad);
		}));
		server.route("/adlib/media/", r -> new StubServer.Response(200, r.path.endsWith(".png") ? "image/png" : "video/mp4",
				StubServer.dataBytes("adlib/native/" + r.path.substring("/adlib/media/".length()))));
		server.route("/adlib/video/", r -> StubServer.Response.text("text/plain", "ok"));
	}

	private JSONObject data() throws IOException, JSONException {
		return new JSONObject(StubServer.data("adlib/native/ads.json").replace("{base}", server.url("")));
	}

	/** A JSON route: what it returns is the answer, {} for null. */
	private interface JsonRoute {
		JSONObject answer(StubServer.Request request) throws IOException, JSONException;
	}

	private static StubServer.Route json(JsonRoute route) {
		return r -> {
			try {
				JSONObject json = route.answer(r);
				return StubServer.Response.json(json == null ? "{}" : json.toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		};
	}

	public void stop() {
		adlib.stop();
	}
}
