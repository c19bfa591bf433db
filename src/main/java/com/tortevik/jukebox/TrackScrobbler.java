/*
 * Scrobbles one track to Last.fm on a background thread. It opens a mobile session with the
 * username and password stored on Jukebox, then submits the track's artist and title with the
 * current time. Failures are not returned; instead they set Jukebox.scrobbleFail and
 * Jukebox.scrobbleMessage, and onPostExecute does nothing.
 */
package com.tortevik.jukebox;

import android.os.AsyncTask;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Caller;
import de.umass.lastfm.JukeboxSession;
import de.umass.lastfm.LastFmTrack;
import de.umass.lastfm.scrobble.ScrobbleResult;

class TrackScrobbler extends AsyncTask<String, String, String>
{

    private Exception exception;
    private ScrobbleResult result;
    private Track trackToScrobble;
    

    protected TrackScrobbler(Track trackToScrobble)
    {
        this.trackToScrobble = trackToScrobble;
        
    }

    protected String doInBackground(String... strings)
    {
        try
        {
            String userAgent = "tst";
            Caller.getInstance().setUserAgent(userAgent);
            String user = Jukebox.lastfmUsername;
            String password = Jukebox.lastfmPassword;
            String key = "YOUR_LASTFM_API_KEY";
            String secret = "YOUR_LASTFM_API_SECRET";
            
            // A session whose getSession() is null counts as a failed login, and its result's
            // error message is what gets reported.
            JukeboxSession session = Authenticator.getMobileSession(user, password, key, secret);
            
            if(session.getSession() != null)
            {
                // The scrobble timestamp is Unix time in seconds, narrowed to int.
                int now = (int)(System.currentTimeMillis()/1000);
                result = LastFmTrack.scrobble(trackToScrobble.getArtist(),
                    trackToScrobble.getTitle(), now, session.getSession());
                System.out.println("Here... after.");
                System.out.println("ok: "  + (result.isSuccessful() && !result.isIgnored()));
            }
            else
            {
                System.out.println("Error creating last.fm session.");
                Jukebox.scrobbleFail = true;
                Jukebox.scrobbleMessage = session.getResult().getErrorMessage();
            }
        }
        catch(Exception e)
        {
            // Any exception from the session or scrobble calls is kept and reported through the
            // same global failure fields.
            System.out.println("Exception: " + e.getMessage());
            this.exception = e;            
            Jukebox.scrobbleFail = true;
            Jukebox.scrobbleMessage = e.getMessage();
        }

        return null;
    }


    protected void onPostExecute(String feed)
    {
    }
}
