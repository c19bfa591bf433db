/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller).
 */
package de.umass.lastfm;

import org.json.JSONObject;

import java.util.HashMap;

public class Authenticator {

    private Authenticator() {
    }

    /**
     * auth.getMobileSession with the user's name and password. The session is null when last.fm
     * refuses (e.g. {"error":4,"message":"..."}) or cannot be reached; the Result says why.
     */
    public static JukeboxSession getMobileSession(String username, String password, String apiKey, String secret) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        Result result = Caller.getInstance().call("auth.getMobileSession", apiKey, secret, params);
        if (!result.isSuccessful()) {
            return new JukeboxSession(null, result);
        }
        JSONObject session = result.getJson().optJSONObject("session");
        String key = session != null ? session.optString("key", "") : "";
        if (key.length() == 0) {
            return new JukeboxSession(null, Result.failure("No session in last.fm answer"));
        }
        return new JukeboxSession(new Session(apiKey, secret, key), result);
    }
}
