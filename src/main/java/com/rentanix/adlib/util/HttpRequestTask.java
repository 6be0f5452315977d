/*
 * Sends HTTP GET or POST requests with form-encoded parameters, either blocking through the static
 * requestSync, which returns the body, or in the background through enqueue and run, which share
 * TaskQueue's pending and running collections. enqueue stores url, params and method on the
 * instance before run reads them. run reports to an optional Handler with what 0 at start, 1 with
 * a status string or throwable on failure, and 2 with the body on HTTP 200. When run finishes it
 * frees its running slot and asks the queue to start the next task.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask implements Runnable {
	private String url;
	private Uri.Builder params;
	private HttpMethod method;
	/**
	 * Zero means unset, and run then uses 1000 ms; the same rule holds for readTimeout.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;
	/**
	 * Null means run sends no messages at all.
	 */
	private Handler handler;
	
	public enum HttpMethod {
		POST,
		GET
	}
	
	public HttpRequestTask() {}
	
	public HttpRequestTask(Handler h) {
		handler = h;
	}
	
	/**
	 * shortTimeouts only selects this overload and its value is never read; it gives 1000 ms connect and
	 * 2000 ms read timeouts.
	 */
	public HttpRequestTask(Handler h, byte shortTimeouts) {
		handler = h;
		connectTimeout = 1000;
		readTimeout = 2000;
	}

	/**
	 * Returns the body with its lines joined without separators ("a\nb" becomes "ab"), an empty
	 * string for any non-200 status, and null for an unknown method, any exception or an
	 * OutOfMemoryError. Both timeouts are always 1000 ms.
	 */
	public static String requestSync(String requestURL, Uri.Builder params, HttpMethod method) {
		String requestData = "";
		String fullURL = "";
		HttpURLConnection conn = null;

		try {
			// getEncodedQuery gives the percent-encoded query, or null when no parameters were
			// appended to the builder.
			String urlParameters = (params != null&& params.build() != null) ? params.build().getEncodedQuery() : null;
			if (urlParameters != null && !urlParameters.equals("")) {
				if (requestURL.indexOf("?") > 0) {
					fullURL = requestURL + "&" + urlParameters;
				} else {
					fullURL = requestURL + "?" + urlParameters;
				}
			} else {
				fullURL = requestURL;
			}

			if (method == HttpMethod.GET) {
				URL url = new URL(fullURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(1000);
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("GET");
			} else if (method == HttpMethod.POST) {
				// POST sends the parameters in the body, not in the URL
				URL url = new URL(requestURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(1000);
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true); 
				conn.setDoOutput(true); 
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// With no parameters the POST body is sent empty.
				if (urlParameters != null)
					writer.write(urlParameters);
				writer.flush();
				writer.close();
				os.close();				
			} else {
				return null;
			}

			// getResponseCode sends the request and blocks until the status line arrives or a
			// timeout throws.
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					requestData += line;
				}

				rd.close();
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + fullURL + "\nresponse : " + requestData);
			} else {
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + fullURL + "\nresponseCode : " + resCode);
			}

		} catch (Exception e) {
			LogUtil.getInstance().error(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + fullURL + "\nsyncExecute exception : " + e.toString());
			return null;
		} catch (OutOfMemoryError e) {
			LogUtil.getInstance().error(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + fullURL + "\nsyncExecute exception : " + e.toString());
			return null;
		} finally {
			// Also disconnects when an exception skipped the disconnect calls above.
			if (conn != null)
				conn.disconnect();
		}
		
		return requestData;
	}
	
	/**
	 * Each call overwrites the stored settings. The task waits in pending and starts at once only
	 * while fewer than five tasks are running; otherwise it starts when a finishing task calls
	 * startNext.
	 */
	public final void enqueue(String u, Uri.Builder p, HttpMethod m) {
		url = u;
		params = p;
		method = m;

		TaskQueue queue = TaskQueue.getInstance();
		queue.pending.add(this);
		// start right away while fewer than 5 requests are running
		if (queue.running.size() < 5) {
			queue.startNext();
		}
	}

	@Override
	public void run() {
		// The what 0 message goes out before any network work, so the handler can mark the request
		// as started.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 0));
		}

		String requestURL = "";
		HttpURLConnection conn = null;

		try {
			String urlParameters = (params != null && params.build() != null) ? params.build().getEncodedQuery() : null;

			requestURL = url;
			if (urlParameters != null && !urlParameters.equals("")) {
				if (requestURL.indexOf("?") > 0) {
					requestURL = requestURL + "&" + urlParameters;
				} else {
					requestURL = requestURL + "?" + urlParameters;
				}
			}
			
			if (method == HttpMethod.GET) {
				URL url = new URL(requestURL);
				conn = (HttpURLConnection) url.openConnection();

				// A positive value comes from the short-timeout constructor; otherwise 1000 ms
				// applies.
				if (readTimeout > 0)
					conn.setReadTimeout(readTimeout);
				else
					conn.setReadTimeout(1000);

				if (connectTimeout > 0)
					conn.setConnectTimeout(connectTimeout);
				else
					conn.setConnectTimeout(1000);

				conn.setRequestMethod("GET");

			} else if (method == HttpMethod.POST) {
				// this.url is the field, because the local named url shadows it; POST uses the
				// bare address and sends the parameters in the body.
				URL url = new URL(this.url);
				conn = (HttpURLConnection) url.openConnection();

				if (readTimeout > 0)
					conn.setReadTimeout(readTimeout);
				else
					conn.setReadTimeout(1000);

				if (connectTimeout > 0)
					conn.setConnectTimeout(connectTimeout);
				else
					conn.setConnectTimeout(1000);

				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				if (urlParameters != null)
					writer.write(urlParameters);
				writer.flush();
				writer.close();
				os.close();				
			} else {
				return;
			}

			int resCode = conn.getResponseCode();
			
			// Only status 200 counts as success; any other code, such as 204 or 302, is reported
			// as a failure.
			if(resCode == HttpURLConnection.HTTP_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				String requestData = "";
				String line = "";

				while ((line = rd.readLine()) != null) {
					requestData += line;
				}
	
				rd.close();
				conn.disconnect();
	
				LogUtil.getInstance().debug(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + requestURL + "\nresponse : " + requestData);
				if (handler != null) {
					// The what 2 message carries the body as a String in obj.
					Message msg = Message.obtain(handler, 2, requestData);
					handler.sendMessage(msg);
				}
			} else {
				conn.disconnect();

				// A status failure carries "responseCode:" plus the code, such as
				// "responseCode:404", so obj is a String here.
				LogUtil.getInstance().debug(HttpRequestTask.class, "[" + method + "]" + "requestURL : " + requestURL + "\nresponseCode : " + resCode);
				if (handler != null)
					handler.sendMessage(Message.obtain(handler, 1, "responseCode:" + resCode));
			}
		} catch (Exception e) {
			// A caught exception or error is sent as the Throwable itself in obj, so a handler for
			// what 1 must check the type of obj.
			LogUtil.getInstance().error(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + requestURL + "\nasyncExecute exception : " + e.toString());
			if (handler != null)
				handler.sendMessage(Message.obtain(handler, 1, e));
		} catch (OutOfMemoryError e) {
			LogUtil.getInstance().error(HttpRequestTask.class,"[" + method + "]" + "requestURL : " + requestURL + "\nasyncExecute exception : " + e.toString());
			if (handler != null)
				handler.sendMessage(Message.obtain(handler, 1, e));
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		// Runs after success, status failure and caught errors alike, freeing this task's running
		// slot so a pending task can start.
		TaskQueue queue = TaskQueue.getInstance();
		queue.running.remove(this);
		queue.startNext();
	}
}
