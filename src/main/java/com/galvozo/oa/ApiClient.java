/*
 * Sends JSON requests to the office server and turns each reply into a JSONObject. get and post
 * both go through request, which opens a connection to server() plus the path, always sends the
 * bearer token, writes a UTF-8 JSON body only for post, and reads the reply with readAll. A result
 * is returned only for status 200; any other status throws with the reply's "message" field, or
 * "HTTP <status>" when there is none. getToken reads the token from the oa_prefs preferences, and
 * server() reads oa.server, which tests point at a fake server.
 */
package com.galvozo.oa;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the office server. Replies are {"code", "message", "data"}; an HTTP error status throws
 * with the server's message, or the status when there is none.
 */
public final class ApiClient {

    private ApiClient() {}

    /** Server address: system property oa.server. */
    static String server() {
        // Falls back to loopback port 8080 when the property is unset.
        return System.getProperty("oa.server", "http://127.0.0.1:8080");
    }

    /** The signed-in user's token, "" when none is saved. */
    public static String getToken(Context ctx) {
        // With no saved token the header below becomes "Bearer " with nothing after it.
        return ctx.getSharedPreferences("oa_prefs", Context.MODE_PRIVATE).getString("token", "");
    }

    public static JSONObject get(String path, String token) throws Exception {
        return request("GET", path, null, token);
    }

    public static JSONObject post(String path, JSONObject body, String token) throws Exception {
        return request("POST", path, body, token);
    }

    private static JSONObject request(String method, String path, JSONObject body, String token)
            throws Exception {
        // The path is appended as it is, so callers must start it with "/".
        HttpURLConnection c = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The stream is closed before getResponseCode, which then sends the written body
                // and waits for the reply.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // At 400 and above getInputStream throws, so the error stream is read instead;
            // getErrorStream can be null when there is no body, hence the "" fallback.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : readAll(in);
            if (status != HttpURLConnection.HTTP_OK) {
                String message = "HTTP " + status;
                try {
                    // A non-JSON body such as "bad gateway" makes the constructor throw, leaving
                    // "HTTP 502".
                    message = new JSONObject(text).optString("message", message);
                } catch (Exception ignored) {}
                throw new Exception(message);
            }
            // A 200 reply whose body is not a JSON object throws here.
            return new JSONObject(text);
        } finally {
            // Runs on success and on every throw above.
            c.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
