package com.zallelia.android_upgrade;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP requests of the app.
 */
public class HttpUtils {

    /** What sendPost returns when it gets no usable reply. */
    public static final String NO_REPLY = "2";
    /**
     * Applies to connecting and to each read separately, so a stalled server ends the call rather
     * than blocking the caller indefinitely.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Posts the JSON to the url and returns the body of the reply, or "2" when the request fails
     * or the server answers with an HTTP error.
     */
    public static String sendPost(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Closing the output stream completes the request body before the response code is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 counts as no reply, including other 2xx codes. The body is never
            // read then.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("HttpUtils", "sendPost " + url + " answered " + connection.getResponseCode());
                return NO_REPLY;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w("HttpUtils", "sendPost " + url + " failed: " + e);
            return NO_REPLY;
        } finally {
            // Runs on every path, including both early returns of NO_REPLY.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
