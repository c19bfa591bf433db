package com.tortevik.jukebox;

/**
 * Object that holds expandable nav bar Child items
 */
public class NavChildObject {
    private String mName;
    private boolean isPlaylist;//only used to get if the object is a playlist

    /**
     * The NavChildObject constructor, that takes the name of the object to be created.
     * @param name The String name of the NavChildObject
     */
    public NavChildObject(String name){
        this.mName = name;
        this.isPlaylist = false;
    }

    /**
     * The NavChildObject constructor that takes the name of the object to be created as well as whether it is a playlist
     * @param name The String name of the NavChildObject
     * @param isPlaylist A boolean value that tells whether this NavChildObject is a playlist or not
     */
    public NavChildObject(String name, boolean isPlaylist){
        this.mName = name;
        this.isPlaylist = isPlaylist;
    }

    /**
     * A getter for the name property of the NavChildObject is called
     * @return Returns the String name of the NavChildObject
     */
    public String getName(){
        return this.mName;
    }

    /**
     * A getter for whether or not the NavChildObject is a Playlist or not.
     * @return Returns the isPlaylist value of the NavChildObject. True if they are a playlist, false if not
     */
    public boolean getIsPlaylist(){
        return this.isPlaylist;
    }
}
