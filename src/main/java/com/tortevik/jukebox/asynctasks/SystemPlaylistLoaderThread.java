package com.tortevik.jukebox.asynctasks;

import android.content.Context;

import com.tortevik.jukebox.MusicService;
import com.tortevik.jukebox.MyDBHandler;
import com.tortevik.jukebox.Track;
import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;

/**
 * Appends a device (MediaStore) playlist to the music service's queue, as MusicService.loadPlaylist
 * does for app playlists, and starts playing it when the queue was empty. The service marks the
 * queue as changed.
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
            boolean queueWasEmpty = musicService.getQueueSize() == 0;
            musicService.addManyTracksToQueue(tracks);
            // loadPlaylist returns before the tracks are in, so playback from an empty queue starts here.
            if (queueWasEmpty) musicService.playSongAtQueuePosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
