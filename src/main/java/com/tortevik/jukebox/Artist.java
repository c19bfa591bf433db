/*
 * Holds one artist row's counts, genre, last-played value, rating and on-device flag. The string
 * fields start as "" and go through notNull in every setter and the full constructor, so getters
 * never return null.
 */
package com.tortevik.jukebox;

/**
 * One artist row. lastPlayed also marks header rows ("OnDeviceHeader", "NotOnDeviceHeader",
 * "AddAllItem"), so it and the name are never null.
 */
public class Artist {

    private String artist = "";
    private String genre = "";
    private int trackCount = 0;
    private int playCount = 0;
    private String lastPlayed = "";
    private float rating = 0;
    /**
     * Defaults to true; only setOnDevice makes a row count as not on the device.
     */
    private boolean onDevice = true;

    public Artist() {
    }

    /**
     * The string arguments pass through the setters, so null names, genres or lastPlayed values
     * become "".
     */
    public Artist(String artist, String genre, int trackCount, int albumCount, int playCount, String lastPlayed) {
        setArtist(artist);
        setGenre(genre);
        this.trackCount = trackCount;
        this.playCount = playCount;
        setLastPlayed(lastPlayed);
    }

    /**
     * Turns null into "" and leaves every other string as it is.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = notNull(artist);
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = notNull(genre);
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(String lastPlayed) {
        this.lastPlayed = notNull(lastPlayed);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isOnDevice() {
        return onDevice;
    }

    public void setOnDevice(boolean onDevice) {
        this.onDevice = onDevice;
    }
}
