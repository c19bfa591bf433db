package com.tortevik.jukebox;

/**
 * One row of the folder browser: type "Folder" with its node, or "Track" with its track.
 */
public class FolderResult {

    private String type = "";
    private MusicNode node;
    private Track track;

    public FolderResult() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MusicNode getNode() {
        return node;
    }

    public void setNode(MusicNode node) {
        this.node = node;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }
}
