/*
 * Small stand-in written for this project (replaces part of the outside last.fm client
 * de.umass.lastfm, which does not fit TrackScrobbler; see Caller).
 */
package de.umass.lastfm;

/**
 * What Authenticator.getMobileSession returns: the session, null when authentication failed, and
 * the call's Result, which then holds the error message.
 */
public class JukeboxSession {
    private final Session session;
    private final Result result;

    JukeboxSession(Session session, Result result) {
        this.session = session;
        this.result = result;
    }

    public Session getSession() {
        return session;
    }

    public Result getResult() {
        return result;
    }
}
