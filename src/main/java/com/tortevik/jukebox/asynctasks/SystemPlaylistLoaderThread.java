package com.tortevik.jukebox.asynctasks;

import android.content.Context;

import com.tortevik.jukebox.MusicService;
import com.tortevik.jukebox.MyDBHandler;
import com.tortevik.jukebox.Track;
import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;

/**
 * Appends a device (MediaStore) playlist to the music service's queue, as MusicService.loadPlaylist
 * does for app playlists. The service marks the queue as changed.
 */
public class SystemPlaylistLoaderThread implements Runnable {
    MyDBHandler dbHandler;
    String playlistName;
    MusicService musicService;
    Context appContext;

    public SystemPlaylistLoaderThread(MyDBHandler dbHandler, String playlistName,
                                      MusicService musicService, Context appContext) {
        this.dbHandler = dbHandler;
        this.playlistName = playlistName;
        this.musicService = musicService;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        try {
            ArrayList<Track> tracks = JukeboxUtils.loadSystemPlaylist(appContext, playlistName, dbHandler);
            System.out.println("System playlist " + playlistName + ": " + tracks.size() + " tracks");
            musicService.addManyTracksToQueue(tracks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
