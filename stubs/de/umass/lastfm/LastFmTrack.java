/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller). Named LastFmTrack because the
 * app's own Track lives next to TrackScrobbler.
 */
package de.umass.lastfm;

import de.umass.lastfm.scrobble.ScrobbleResult;

import java.util.HashMap;

public class LastFmTrack {

    private LastFmTrack() {
    }

    /**
     * track.scrobble of one play that started at timestamp (seconds since the epoch, UTC).
     */
    public static ScrobbleResult scrobble(String artist, String track, int timestamp, Session session) {
        HashMap<String, String> params = new HashMap<>();
        params.put("artist", artist);
        params.put("track", track);
        params.put("timestamp", String.valueOf(timestamp));
        params.put("sk", session.getKey());
        Result result = Caller.getInstance().call("track.scrobble", session.getApiKey(), session.getSecret(), params);
        return ScrobbleResult.from(result);
    }
}
