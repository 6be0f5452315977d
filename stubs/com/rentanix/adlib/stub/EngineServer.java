/*
 * Stand-in for the com.rentanix.adlib 3D engine servers, as routes added to an AdlibServer:
 *   /adlib/config    AdlibServer's gateway, with the banner sources "30" (gapping) then "20"
 *                    (exchange) (settings "engine")
 *   /adlib/gapping   the gapping ad for the requested "key" and "type" (stubs/data/adlib/engine/gapping.json,
 *                    under "key/type", else under "key"; the full-screen exit ad under "key/3"), or {}
 *   /adlib/engine/   the engine zips the build made in target/engine (the native engine stand-in of
 *                    stubs/native with the placeholder scripts), 404 for any other name
 * "{base}" in the data becomes this server's address.
 */
package com.rentanix.adlib.stub;

import com.adhost.stub.StubServer;

import java.io.File;
import java.nio.file.Files;

public final class EngineServer {
	public final AdlibServer adlib;
	public final StubServer server;

	public EngineServer(AdlibServer adlib) {
		this.adlib = adlib;
		this.server = adlib.server;
		adlib.settings = "engine";
		server.route("/adlib/gapping", r -> {
			String typed = adlib.pick("engine/gapping.json", "ads", r.params.get("key") + "/" + r.params.get("type"));
			return AdlibServer.answer(typed != null ? typed : adlib.pick("engine/gapping.json", "ads", r.params.get("key")));
		});
		server.route("/adlib/engine/", r -> {
			File zip = new File("target/engine", r.path.substring("/adlib/engine/".length()));
			if (!zip.isFile())
				return StubServer.Response.status(404);
			return new StubServer.Response(200, "application/zip", Files.readAllBytes(zip.toPath()));
		});
	}

	/** The engine download URL an app is given. */
	public String engineUrl() {
		return server.url("/adlib/engine/trid1127.zip");
	}
}
