/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller).
 */
package de.umass.lastfm;

/**
 * An authenticated last.fm session: the session key (sk) with the API key and secret that sign
 * calls made with it.
 */
public class Session {
    private final String apiKey;
    private final String secret;
    private final String key;

    Session(String apiKey, String secret, String key) {
        this.apiKey = apiKey;
        this.secret = secret;
        this.key = key;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getKey() {
        return key;
    }
}
