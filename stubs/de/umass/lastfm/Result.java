/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller).
 */
package de.umass.lastfm;

import org.json.JSONObject;

/**
 * The outcome of one web API call: the JSON answer, or last.fm's error code and message (code 0
 * for a network or parse failure).
 */
public class Result {
    private final boolean successful;
    private final int errorCode;
    private final String errorMessage;
    private final JSONObject json;

    private Result(boolean successful, int errorCode, String errorMessage, JSONObject json) {
        this.successful = successful;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.json = json;
    }

    static Result success(JSONObject json) {
        return new Result(true, 0, null, json);
    }

    static Result failure(int errorCode, String errorMessage) {
        return new Result(false, errorCode, errorMessage, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    JSONObject getJson() {
        return json;
    }
}
