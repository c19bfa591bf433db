package com.tortevik.jukebox;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Imports an m3u file as a playlist named after the file.
 */
public class PlaylistLoaderThread implements Runnable{
    MyDBHandler dbHandler;
    File playlist;
    MusicService service;

    public PlaylistLoaderThread(MyDBHandler dbHandler, File playlist, MusicService service){
        this.dbHandler = dbHandler;
        this.playlist = playlist;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            ArrayList<Track> returnList = new ArrayList<>();
            // This flag is set here and never cleared in this class.
            Jukebox.playlistLoading = true;
            M3U_Parser mpt = new M3U_Parser();
            // Get list of filenames from the m3u file
            ArrayList<String> filenames = mpt.parseFile(playlist);
            Jukebox.debugInfo = "Filenames count: " + filenames.size();

            // Find all the tracks from the filenames
            returnList = dbHandler.findTracksByFilenames(filenames);
            // Drop an existing playlist with the same name, if it exists
            String playlistName = FilenameUtils.removeExtension(playlist.getName());
            // Deleting first means importing the same file again replaces the playlist.
            dbHandler.deletePlaylist(playlistName);
            // Create the playlist from the found tracks
            dbHandler.createPlaylist(playlistName, returnList);
            Jukebox.toastMessage = "Playlist: " + playlistName + " created.";
            Jukebox.playlistLoaded = true;
            System.out.println("queue size: " + Jukebox.queue.size());
        } catch (Exception e) {
            e.printStackTrace();
            // Raised on failure too, so Jukebox dismisses the progress dialog.
            Jukebox.toastMessage = "Playlist: " + playlist.getName() + " could not be loaded.";
            Jukebox.playlistLoaded = true;
        }
    }
}
