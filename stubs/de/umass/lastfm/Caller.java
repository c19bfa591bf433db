/*
 * Small stand-in written for this project. It replaces the part of the outside last.fm client
 * (de.umass.lastfm) that TrackScrobbler calls: that library is not a fit (its getMobileSession
 * returns Session; it has no JukeboxSession or LastFmTrack). Written from the callers and the
 * public last.fm web API description, not from the library's source.
 */
package de.umass.lastfm;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends signed POST requests to the last.fm web API. The API root is read from the system
 * property "jukebox.webRoot" (default https://ws.audioscrobbler.com) on every call, plus "/2.0/".
 */
public class Caller {
    private static final Caller INSTANCE = new Caller();
    private static final int TIMEOUT = 10000;

    private String userAgent = "tst";

    private Caller() {
    }

    public static Caller getInstance() {
        return INSTANCE;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    private static String apiRootUrl() {
        String root = System.getProperty("jukebox.webRoot", "https://ws.audioscrobbler.com");
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root + "/2.0/";
    }

    /**
     * Calls the method with the params (without api_key), signed with the secret, and asks for a
     * JSON answer. Network and parse failures come back as a failed Result, not as exceptions.
     */
    Result call(String method, String apiKey, String secret, Map<String, String> params) {
        TreeMap<String, String> all = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            all.put(e.getKey(), e.getValue() != null ? e.getValue() : "");
        }
        all.put("method", method);
        all.put("api_key", apiKey);
        all.put("api_sig", sign(all, secret));
        all.put("format", "json");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiRootUrl()).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                byte[] body = encode(all).getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                int code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = in != null ? read(in) : "";
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    return Result.failure("HTTP " + code + ": unexpected answer from last.fm");
                }
                if (json.has("error")) {
                    return Result.failure(json.optString("message", "last.fm error"));
                }
                return Result.success(json);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return Result.failure(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * last.fm's api_sig: the params sorted by name (format and callback left out), each name
     * followed by its value, then the secret; the MD5 of that in UTF-8 as 32 lower-case hex digits.
     */
    static String sign(Map<String, String> params, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().equals("format") || e.getKey().equals("callback")) {
                continue;
            }
            sb.append(e.getKey()).append(e.getValue());
        }
        sb.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
