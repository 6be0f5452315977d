/*
 * Sends one HTTP GET to the given URL on whatever thread runs it. Only the status is read and
 * logged. Every error is logged and swallowed, and an opened connection is always disconnected.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.AdLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetEventSender implements Runnable {
	
	private String url;
	
	public GetEventSender(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(this.url);
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			
			int responseCode = connection.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				AdLog.debug("EventSenderGetMethod.run(), Got HTTP_OK.");
			}
		}
		catch (Throwable t) {
			AdLog.exception("EventSenderGetMethod.run()", t);
		}	
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}	
}
