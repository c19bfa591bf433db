package com.tortevik.jukebox.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report of a lyrics lookup that failed: who asked, for which track, and the address tried.
 */
public class LyricFailure {

    private String userId = "";
    private String artistName = "";
    private String title = "";
    private String failURL = "";

    public LyricFailure() {
    }

    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName == null ? "" : artistName;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setFailURL(String failURL) {
        this.failURL = failURL == null ? "" : failURL;
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("userId",this.userId);
            obj.put("artistName",this.artistName);
            obj.put("title",this.title);
            obj.put("failURL",this.failURL);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
