/*
 * Holds the tags, file path, database id and play statistics of one track, and converts it to and
 * from a JSONObject with one key per field. The six-argument constructor and every String setter
 * pass through notNull, so strings set that way never read back as null. readJSONObject assigns
 * the fields directly instead of calling the setters, and it overwrites every field. A reused
 * Track therefore keeps nothing from its earlier contents.
 */
package com.tortevik.jukebox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One audio file of the library. String fields are never null: callers compare them, use the
 * album as a cache key and hand them to SQLite, so null is stored as "".
 */
public class Track {

    /**
     * Stays 0 until set_id is called; both JSON methods carry it, so a round trip keeps the id.
     */
    private int _id = 0;
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String genre = "";
    private String path = "";
    private int playCount = 0;
    private int rating = 0;
    /**
     * Has a setter but no getter here, so it leaves the object only through toJSONObject.
     */
    private String lastPlayed = "";
    private boolean added = false;
    private String lyrics = "";

    public Track() {
    }

    public Track(String title, String artist, String album, String year, String genre, String path) {
        setTitle(title);
        setArtist(artist);
        setAlbum(album);
        setYear(year);
        setGenre(genre);
        setPath(path);
    }

    /**
     * Every String setter calls this, which is what keeps those fields from holding null.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = notNull(title);
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = notNull(artist);
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = notNull(album);
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = notNull(year);
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = notNull(genre);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = notNull(path);
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setLastPlayed(String lastPlayed) {
        this.lastPlayed = notNull(lastPlayed);
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = notNull(lyrics);
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            // These key names must match the ones read in readJSONObject; a mismatch silently
            // drops that field on a round trip.
            obj.put("_id",this._id);
            obj.put("title",this.title);
            obj.put("artist",this.artist);
            obj.put("album",this.album);
            obj.put("year",this.year);
            obj.put("genre",this.genre);
            obj.put("path",this.path);
            obj.put("playCount",this.playCount);
            obj.put("rating",this.rating);
            obj.put("lastPlayed",this.lastPlayed);
            obj.put("added",this.added);
            obj.put("lyrics",this.lyrics);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    // loads the object from a JSONobject; missing keys give the defaults
    public void readJSONObject(JSONObject jsonobj) {
        // Fields are set straight from the JSON here, so the notNull rule of the setters is not
        // applied to them.
        this._id = jsonobj.optInt("_id");
        this.title = jsonobj.optString("title");
        this.artist = jsonobj.optString("artist");
        this.album = jsonobj.optString("album");
        this.year = jsonobj.optString("year");
        this.genre = jsonobj.optString("genre");
        this.path = jsonobj.optString("path");
        this.playCount = jsonobj.optInt("playCount");
        this.rating = jsonobj.optInt("rating");
        this.lastPlayed = jsonobj.optString("lastPlayed");
        this.added = jsonobj.optBoolean("added");
        this.lyrics = jsonobj.optString("lyrics");
    }
}
