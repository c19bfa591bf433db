package com.tortevik.jukebox;

/**
 * One album group: its title (never null; the untagged group has ""), track count and one artist.
 */
public class Album {

    private String albumTitle;
    private int count;
    private String artist;

    public Album(String albumTitle, int count, String artist) {
        this.albumTitle = albumTitle == null ? "" : albumTitle;
        this.count = count;
        this.artist = artist == null ? "" : artist;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public int getCount() {
        return count;
    }

    public String getArtist() {
        return artist;
    }
}
