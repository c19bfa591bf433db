package com.tortevik.jukebox.asynctasks;

import android.os.AsyncTask;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.MyDBHandler;
import com.tortevik.jukebox.utils.JukeboxUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the last.fm web API (artist.getSimilar) for up to Jukebox.similarArtistsLimit artists
 * similar to the given one. On success it sets Jukebox.similarArtistsFromApi (the names) and
 * Jukebox.similarArtistsCount (how many of them are in the artists table), then
 * similarArtistsState "FETCHED"; on failure it sets similarArtistsError (last.fm's message for
 * its JSON errors), an empty name list, then "ERROR". The state is
 * written last, because the Jukebox timer polls it.
 */
public class GetSimilarArtists extends AsyncTask<String, Void, String> {
    private static final String API_KEY = "YOUR_LASTFM_API_KEY";
    private static final int TIMEOUT = 10000;

    private String artist;
    private MyDBHandler dbHandler;

    public GetSimilarArtists(String artist, MyDBHandler dbHandler) {
        this.artist = artist;
        this.dbHandler = dbHandler;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            int limit = Jukebox.similarArtistsLimit;
            String url = JukeboxUtils.webRoot() + "/2.0/?method=artist.getsimilar"
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&limit=" + limit
                    + "&api_key=" + API_KEY
                    + "&format=json";
            JSONObject response = new JSONObject(get(url));
            if (response.has("error")) {
                fail(response.optString("message", "last.fm error " + response.optInt("error")));
                return null;
            }

            ArrayList<String> names = new ArrayList<>();
            JSONObject similar = response.getJSONObject("similarartists");
            // last.fm gives a single result as an object instead of an array.
            JSONArray list = similar.optJSONArray("artist");
            if (list == null) {
                list = new JSONArray();
                JSONObject single = similar.optJSONObject("artist");
                if (single != null) {
                    list.put(single);
                }
            }
            for (int i = 0; i < list.length() && names.size() < limit; i++) {
                String name = list.getJSONObject(i).optString("name", "");
                if (name.length() > 0) {
                    names.add(name);
                }
            }

            Jukebox.similarArtistsFromApi = names;
            Jukebox.similarArtistsCount = names.size() > 0 ? dbHandler.getSimilarArtistsCount(names) : 0;
            Jukebox.similarArtistsError = "";
            Jukebox.similarArtistsState = "FETCHED";
        } catch (IOException e) {
            fail(e.getMessage() != null ? e.getMessage() : "Network error");
        } catch (JSONException e) {
            fail("Unexpected answer from last.fm");
        } catch (RuntimeException e) {
            fail(e.toString());
        }
        return null;
    }

    private void fail(String message) {
        System.out.println("Similar artists error: " + message);
        // Saved searches need a list, so a failed fetch leaves an empty one.
        Jukebox.similarArtistsFromApi = new ArrayList<>();
        Jukebox.similarArtistsCount = 0;
        Jukebox.similarArtistsError = message;
        Jukebox.similarArtistsState = "ERROR";
    }

    /**
     * The body of a GET. last.fm sends its JSON error with an HTTP error status, so the error
     * body is read too; a non-JSON error body is reported by its status.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in != null ? JukeboxUtils.readStream(in) : "";
            if (code >= 400 && !body.trim().startsWith("{")) {
                throw new IOException("HTTP " + code);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
