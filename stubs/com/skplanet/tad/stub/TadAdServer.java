/*
 * Stand-in for the com.skplanet.tad ad servers (ad request, policy, event logger), as routes on the
 * shared StubServer on 127.0.0.1. It answers the JSON POSTs in the package's protocol: the ad for
 * the requested client id and slot from stubs/data/tad/ads.json (native ads filtered by the
 * requested type mask, a fresh x_rid each time), the client's policy from policies.json, and it
 * records every event it is sent. It also serves the creative, image and video files of stubs/data/tad
 * under /tad/ and answers the impression and click GETs under /tad/event/.
 */
package com.skplanet.tad.stub;

import com.adhost.stub.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TadAdServer {

	public final StubServer server;
	private final AtomicInteger requestIds = new AtomicInteger();

	public TadAdServer() throws IOException {
		server = new StubServer()
				.route("/inapp/ad_request", this::ad)
				.route("/polmngr/getpolicy.json", this::policy)
				.route("/logger", request -> StubServer.Response.json("{\"ret_code\":\"200\"}"))
				.route("/tad/event/", request -> StubServer.Response.status(200))
				.route("/tad/", this::file);
	}

	public String requestUrl() {
		return server.url("/inapp/ad_request");
	}

	public String policyUrl() {
		return server.url("/polmngr/getpolicy.json");
	}

	public String eventUrl() {
		return server.url("/logger");
	}

	/** The ad requests received, as JSON, oldest first. */
	public List<JSONObject> adRequests() {
		return bodies("/inapp/ad_request");
	}

	public List<JSONObject> policyRequests() {
		return bodies("/polmngr/getpolicy.json");
	}

	/** The events received ({x_rid, k_event, x_products}), oldest first. */
	public List<JSONObject> events() {
		return bodies("/logger");
	}

	public void stop() {
		server.stop();
	}

	private List<JSONObject> bodies(String path) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (StubServer.Request request : server.requests(path)) {
			try {
				list.add(new JSONObject(request.body));
			} catch (JSONException e) {
				list.add(new JSONObject());
			}
		}
		return list;
	}

	private static StubServer.Response retCode(String code) {
		return StubServer.Response.json("{\"ret_code\":\"" + code + "\"}");
	}

	private StubServer.Response ad(StubServer.Request request) throws IOException {
		try {
			JSONObject body = new JSONObject(request.body);
			JSONObject data = new JSONObject(StubServer.data("tad/ads.json"));
			String campaign = data.getJSONObject("clients").optString(body.optString("m_client_id"), null);
			if (campaign == null || body.optString("m_slot").isEmpty()) {
				return retCode("400");
			}
			JSONArray ads = data.getJSONObject("campaigns").getJSONObject(campaign).optJSONArray(body.getString("m_slot"));
			int mask = body.has("m_nativead_enabled") ? body.getInt("m_nativead_enabled") : -1;
			for (int i = 0; ads != null && i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				int type = ad.getInt("c_type");
				// c_type 5, 6, 7 (content, app install, product) answer mask bits 1, 2, 4.
				if (mask < 0 || type < 5 || (mask & (1 << (type - 5))) != 0) {
					ad.put("ret_code", "200");
					ad.put("x_rid", "rid-" + requestIds.incrementAndGet());
					return StubServer.Response.json(ad.toString().replace("{base}", server.url("")));
				}
			}
			return retCode("0");
		} catch (JSONException e) {
			return retCode("400");
		}
	}

	private StubServer.Response policy(StubServer.Request request) throws IOException {
		try {
			JSONObject body = new JSONObject(request.body);
			JSONObject policy = new JSONObject(StubServer.data("tad/policies.json")).optJSONObject(body.optString("m_client_id"));
			if (policy == null) {
				return retCode("0");
			}
			return StubServer.Response.json(new JSONObject().put("ret_code", "200").put("policy", policy).toString());
		} catch (JSONException e) {
			return retCode("400");
		}
	}

	private StubServer.Response file(StubServer.Request request) throws IOException {
		String name = request.path.substring("/tad/".length());
		byte[] bytes;
		try {
			bytes = StubServer.dataBytes("tad/" + name);
		} catch (IOException e) {
			return StubServer.Response.status(404);
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
		return new StubServer.Response(200, type, bytes);
	}
}
