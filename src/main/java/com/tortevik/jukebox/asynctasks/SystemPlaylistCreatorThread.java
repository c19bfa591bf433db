package com.tortevik.jukebox.asynctasks;

import android.content.Context;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.Track;
import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;

/**
 * Writes the queue as a named device (MediaStore) playlist, replacing one of the same name, then
 * sets Jukebox.playlistCreatorThreadFinished so Manage Queue can report it.
 */
public class SystemPlaylistCreatorThread implements Runnable {
    ArrayList<Track> queue;
    String playlistName;
    Context appContext;

    public SystemPlaylistCreatorThread(ArrayList<Track> queue, String playlistName, Context appContext) {
        // A copy, because the service's queue may change while this thread runs.
        this.queue = new ArrayList<>(queue);
        this.playlistName = playlistName;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        if (JukeboxUtils.createSystemPlaylist(appContext, queue, playlistName)) {
            Jukebox.playlistCreatorThreadFinished = true;
        } else {
            System.out.println("System playlist " + playlistName + " could not be created.");
        }
    }
}
