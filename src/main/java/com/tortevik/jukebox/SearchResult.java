package com.tortevik.jukebox;

/**
 * One row of the full-text search list: a "HEADER" with text, an "ARTIST" or a "TRACK".
 */
public class SearchResult {

    private String type;
    private String headerText = "";
    private Artist artist;
    private Track track;

    public SearchResult(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }
}
