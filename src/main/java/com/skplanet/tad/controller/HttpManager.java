/*
 * Wraps one HttpURLConnection for a single JSON POST exchange. The constructor opens and
 * configures the connection, send writes the body and returns the status, and receive reads the
 * reply and disconnects. Calls must go in that order on a fresh instance, because receive ends the
 * connection.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.AdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {

    private URL url;
    private HttpURLConnection connection;

    public HttpManager(String url) throws IOException {
        open(url);
    }

    private void open(String urlStr) throws IOException {
        url = new URL(urlStr);
        connection = (HttpURLConnection) url.openConnection();

        // Get the input and output streams linked
        // to the connection.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Don't use a cached copy.
        connection.setUseCaches(false);
        // The request body is JSON.
        connection.setRequestProperty("Content-Type", "application/json");
        // Set HTTP request method (GET, POST, PUT, DELETE, ...)
        connection.setRequestMethod("POST");
    }

    /**
     * The writer is closed in finally even if writing fails. getResponseCode then completes the
     * request and waits for the server's status.
     */
    public int send(String postMessage) throws IOException {
        OutputStreamWriter writer = null;
        /*
         * Send data to server.
         */
        try {
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postMessage);

            // Send the data in the buffer to the web server.
            writer.flush();

        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        AdLog.http(url.toString(), postMessage);

        /*
         * Read response from server.
         */
        int responseCode = connection.getResponseCode();
        AdLog.debug("HttpManager.send() responseCode : " + responseCode);
        return responseCode;
    }

    /**
     * Lines are joined without line breaks, so a reply sent as the two lines "{" and "}" comes
     * back as "{}". HttpURLConnection.getInputStream throws for error statuses, which is why
     * callers check send's code before calling this.
     */
    public String receive() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        connection.getInputStream()));
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        finally {
            reader.close();
            connection.disconnect();
        }

        AdLog.http(url.toString(), sb.toString());
        return sb.toString();
    }
}
