package com.tortevik.jukebox;

/**
 * One genre with its artist count (getCount) and track count. The track count comes from a map
 * lookup and may be null; it is then 0.
 */
public class Genre {

    private String genre;
    private int count;
    private int trackCount;

    public Genre(String genre, int artistCount, Integer trackCount) {
        this.genre = genre == null ? "" : genre;
        this.count = artistCount;
        this.trackCount = trackCount == null ? 0 : trackCount;
    }

    public String getGenre() {
        return genre;
    }

    public int getCount() {
        return count;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
