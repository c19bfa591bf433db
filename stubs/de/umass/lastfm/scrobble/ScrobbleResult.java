/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see de.umass.lastfm.Caller).
 */
package de.umass.lastfm.scrobble;

import de.umass.lastfm.Result;

import org.json.JSONObject;

/**
 * The answer to track.scrobble: successful when last.fm accepted the call, ignored when it
 * reported the scrobble as ignored ("@attr" ignored count, or an ignoredMessage code other than 0).
 */
public class ScrobbleResult {
    private final Result result;
    private final boolean ignored;

    private ScrobbleResult(Result result, boolean ignored) {
        this.result = result;
        this.ignored = ignored;
    }

    public static ScrobbleResult from(Result result) {
        boolean ignored = false;
        JSONObject scrobbles = result.isSuccessful() && result.getJson() != null
                ? result.getJson().optJSONObject("scrobbles") : null;
        if (scrobbles != null) {
            JSONObject attr = scrobbles.optJSONObject("@attr");
            if (attr != null && attr.optInt("ignored", 0) > 0) {
                ignored = true;
            }
            JSONObject scrobble = scrobbles.optJSONObject("scrobble");
            JSONObject ignoredJson = scrobble != null ? scrobble.optJSONObject("ignoredMessage") : null;
            if (ignoredJson != null && !ignoredJson.optString("code", "0").equals("0")) {
                ignored = true;
            }
        }
        return new ScrobbleResult(result, ignored);
    }

    public boolean isSuccessful() {
        return result.isSuccessful();
    }

    public boolean isIgnored() {
        return ignored;
    }
}
