/*
 * Fetches a URL with HTTP GET, using the given connect and read timeouts, and returns the whole
 * body decoded as UTF-8 text; every failure path ends in a null result.
 */
package com.garsanex.offerwall;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpHelper
{
    /**
     * GETs baseUrl followed by params and returns the body as text, or null when the request
     * fails or the server answers with an error status.
     */
    public static String sendRequest(String baseUrl, String params, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            // params is joined to baseUrl as it stands, so the caller must pass it already encoded
            // and with its own leading separator.
            connection = (HttpURLConnection) new URL(baseUrl + params).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Any status other than 200, even another 2xx code, gives null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in chunks of 4096 bytes until end of stream, so the whole body is held in
            // memory before decoding.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("OFFER", "Request failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, the early null return and the catch included, so the connection
            // is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
