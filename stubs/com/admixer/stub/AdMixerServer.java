/*
 * Stand-in for the com.admixer ad servers, as routes on the shared StubServer:
 *   /AxDispatch?app_key=K  the dispatch config of key K (stubs/data/admixer/dispatch.json), in the
 *                          envelope error_code / error_msg / body; an unknown key is an error
 *   /log                   impression and click logs, recorded and acknowledged
 *   /AdImage/NAME          the default ad image stubs/data/admixer/NAME
 * "$SERVER" in the config stands for this server's address.
 */
package com.admixer.stub;

import com.adhost.stub.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class AdMixerServer {
	public static final String DISPATCH = "/AxDispatch";
	public static final String LOG = "/log";

	public final StubServer server;
	private final JSONObject configs;

	public AdMixerServer(StubServer server) throws IOException, JSONException {
		this.server = server;
		configs = new JSONObject(StubServer.data("admixer/dispatch.json").replace("$SERVER", server.url("")));
		server.route(DISPATCH, request -> dispatch(request.params.get("app_key")));
		server.route(LOG, request -> envelope(0, "OK", null));
		server.route("/AdImage/", request -> new StubServer.Response(200, "image/png",
				StubServer.dataBytes("admixer/" + request.path.substring("/AdImage/".length()))));
	}

	/** Replaces the config served for key, as a publisher's change on the ad service would. */
	public synchronized void putConfig(String key, JSONObject body) throws JSONException {
		configs.put(key, body);
	}

	/** The config served for key (a copy to edit and put back). */
	public synchronized JSONObject config(String key) throws JSONException {
		return new JSONObject(configs.getJSONObject(key).toString());
	}

	private synchronized StubServer.Response dispatch(String key) {
		JSONObject body = key == null ? null : configs.optJSONObject(key);
		return body == null ? envelope(1001, "unknown app key", null) : envelope(0, "OK", body);
	}

	private static StubServer.Response envelope(int code, String msg, JSONObject body) {
		JSONObject json = new JSONObject();
		try {
			json.put("error_code", code);
			json.put("error_msg", msg);
			if (body != null)
				json.put("body", body);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return StubServer.Response.json(json.toString());
	}
}
