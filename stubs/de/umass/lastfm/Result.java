/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller).
 */
package de.umass.lastfm;

import org.json.JSONObject;

/**
 * The outcome of one web API call: the JSON answer, or an error message (last.fm's own, or the
 * network or parse failure).
 */
public class Result {
    private final boolean successful;
    private final String errorMessage;
    private final JSONObject json;

    private Result(boolean successful, String errorMessage, JSONObject json) {
        this.successful = successful;
        this.errorMessage = errorMessage;
        this.json = json;
    }

    static Result success(JSONObject json) {
        return new Result(true, null, json);
    }

    static Result failure(String errorMessage) {
        return new Result(false, errorMessage, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The parsed answer of a successful call, otherwise null. */
    public JSONObject getJson() {
        return json;
    }
}
