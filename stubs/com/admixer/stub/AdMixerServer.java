/*
 * Stand-in for the com.admixer ad servers, as routes on the shared StubServer:
 *   /AxDispatch?app_key=K  the dispatch config of key K (stubs/data/admixer/dispatch.json), in the
 *                          envelope error_code / error_msg / body; an unknown key is an error
 *   /log                   impression and click logs, recorded and acknowledged
 *   /AdImage/NAME          the default ad image stubs/data/admixer/NAME
 *   /AxCustomPopup?app_key=K  the custom popup config of key K (popup.json), in the envelope
 *   /module/NAME           the downloadable modules: any bytes, their classes are the stand-ins
 *                          in com.admixer.core and com.admixer.policy
 *   /house/view, /house/view_ex ?app_code=C  the house ad for app code C (house.json), or an error
 *   /house/impress, /house/click  house ad impression and click logs, recorded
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
	public static final String POPUP = "/AxCustomPopup";

	public final StubServer server;
	private final JSONObject configs;
	private final JSONObject popups;
	private final JSONObject houseAds;

	public AdMixerServer(StubServer server) throws IOException, JSONException {
		this.server = server;
		configs = new JSONObject(StubServer.data("admixer/dispatch.json").replace("$SERVER", server.url("")));
		popups = new JSONObject(StubServer.data("admixer/popup.json").replace("$SERVER", server.url("")));
		houseAds = new JSONObject(StubServer.data("admixer/house.json"));
		server.route(DISPATCH, request -> dispatch(request.params.get("app_key")));
		server.route(POPUP, request -> answer(popups, request.params.get("app_key"), "unknown app key"));
		server.route("/house/view", request -> answer(houseAds, request.params.get("app_code"), "no ad"));
		server.route("/house/impress", request -> envelope(0, "OK", null));
		server.route("/house/click", request -> envelope(0, "OK", null));
		server.route("/module/", request -> StubServer.Response.text("application/octet-stream", "module " + request.path));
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
		return answer(configs, key, "unknown app key");
	}

	private static StubServer.Response answer(JSONObject bodies, String key, String error) {
		JSONObject body = key == null ? null : bodies.optJSONObject(key);
		return body == null ? envelope(1001, error, null) : envelope(0, "OK", body);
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
