/*
 * Sends one UTF-8 JSON body by POST and reads the whole answer into memory in 4 KB chunks,
 * decoding it as UTF-8 whatever charset the server names.
 */
package com.zcw.adnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Minimal HTTP client for the ad server. */
public final class HttpClient {
    /** POSTs data and returns the body of the answer. */
    public static String post(String url, String data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = conn.getOutputStream();
            output.write(data.getBytes("UTF-8"));
            output.close();
            // HttpURLConnection throws here for a status of 400 or above, so such answers reach
            // the caller as an IOException rather than a body.
            InputStream input = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            input.close();
            return new String(body.toByteArray(), "UTF-8");
        } finally {
            // Runs on success and failure alike, releasing the connection.
            conn.disconnect();
        }
    }
}
