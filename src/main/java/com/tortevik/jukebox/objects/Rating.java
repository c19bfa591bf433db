package com.tortevik.jukebox.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rating and play count of one track, written one JSON object per line to ratings.txt and
 * read back to restore them. Title and artist are never null, as they end up in SQL text.
 */
public class Rating {

    private String title = "";
    private String artist = "";
    private String path = "";
    private int rating = 0;
    private int playCount = 0;

    public Rating() {
    }

    public Rating(String title, String artist, String path, int rating, int playCount) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.path = path == null ? "" : path;
        this.rating = rating;
        this.playCount = playCount;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getRating() {
        return rating;
    }

    public int getPlayCount() {
        return playCount;
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("title",this.title);
            obj.put("artist",this.artist);
            obj.put("path",this.path);
            obj.put("rating",this.rating);
            obj.put("playCount",this.playCount);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Loads the object from a JSONobject. A line without title, artist, rating or playCount throws
     * JSONException, so the caller skips it; path is optional.
     */
    public void readJSONObject(JSONObject jsonobj) throws JSONException {
        String newTitle = jsonobj.getString("title");
        String newArtist = jsonobj.getString("artist");
        int newRating = jsonobj.getInt("rating");
        int newPlayCount = jsonobj.getInt("playCount");
        this.title = newTitle;
        this.artist = newArtist;
        this.path = jsonobj.optString("path");
        this.rating = newRating;
        this.playCount = newPlayCount;
    }
}
