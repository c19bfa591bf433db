/*
 * Plain data holder for one playlist: its name, a count, a type string and a system ID. The
 * two-argument constructor sets type to "app" and systemID to 0, while the no-argument one leaves
 * name and type null and the numbers 0.
 */
package com.tortevik.jukebox;

public class Playlist {
    private String playlist;
    private int count;
    private String type;
    private int systemID;

    public Playlist(){

    }

    public Playlist(String playlist,int cnt) {
        this.playlist = playlist;
        this.count = cnt;
        this.type = "app";
        this.systemID = 0;
    }

    public String getPlaylist() {
        return playlist;
    }

    public void setPlaylist(String playlist) {
        this.playlist = playlist;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSystemID() {
        return systemID;
    }

    public void setSystemID(int systemID) {
        this.systemID = systemID;
    }
}
