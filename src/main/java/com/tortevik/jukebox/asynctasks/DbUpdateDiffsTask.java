/*
 * Scans the media store's music rows in the background and adds to the database each track whose
 * file path the database does not hold yet, reading its tags through readTrack. The set of known
 * paths is loaded once before the scan and grows as tracks are added, so a path that appears twice
 * in the cursor is added only once. Artists of new tracks are collected in first-seen order, and
 * updateArtist is called once for each of them after the scan. The static Jukebox fields are
 * written after the try block, so they are set even when the scan ends with an exception.
 */
package com.tortevik.jukebox.asynctasks;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.MyDBHandler;
import com.tortevik.jukebox.Track;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Incremental database update: adds the music files the media store has and the database lacks.
 * Tags are read as in DbUpdateService. New tracks also go on the recently added list (addTrack)
 * and their artists are refreshed. Sets Jukebox.autoAddCount, then Jukebox.autoAddComplete.
 */
public class DbUpdateDiffsTask extends AsyncTask<Void, Void, Integer> {
    private MyDBHandler dbHandler;
    private Jukebox jukebox;

    public DbUpdateDiffsTask(MyDBHandler dbHandler, Jukebox jukebox) {
        this.dbHandler = dbHandler;
        this.jukebox = jukebox;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int added = 0;
        try {
            // Copying the paths into a HashSet makes each per-row check a constant-time lookup
            // instead of a search through the path list.
            HashSet<String> knownPaths = new HashSet<>(dbHandler.getAllTracksPaths());
            // A LinkedHashSet drops repeated artists and keeps first-seen order, so an artist with
            // many new tracks gets only one updateArtist call.
            LinkedHashSet<String> artists = new LinkedHashSet<>();

            final String[] STAR = { "*" };
            Uri allaudiosong = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String audioselection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            Cursor cursor = jukebox.getApplicationContext().getContentResolver()
                    .query(allaudiosong, STAR, audioselection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // A row with no DATA path can be neither tagged nor matched against the
                    // database, so it is skipped.
                    if (fullpath == null || knownPaths.contains(fullpath)) {
                        continue;
                    }
                    Track track = readTrack(cursor, fullpath);
                    if (track != null) {
                        dbHandler.addTrack(track);
                        knownPaths.add(fullpath);
                        artists.add(track.getArtist());
                        added++;
                    }
                }
                cursor.close();
            }
            for (String artist : artists) {
                dbHandler.updateArtist(artist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("New tracks added: " + added);
        Jukebox.autoAddCount = added;
        // Written after autoAddCount, so code that sees this flag set also sees the final count.
        Jukebox.autoAddComplete = true;
        return added;
    }

    /**
     * An mp3 is read from its ID3 tags (v1 only: whitespace collapsed; v2: its fields with the v1
     * year when both exist) and skipped without tags or when unreadable. Other files take title,
     * artist, album and year from the media store, with an empty genre.
     */
    private Track readTrack(Cursor cursor, String fullpath) {
        // This is a substring test, so any path that contains ".mp3" anywhere, a folder name
        // included, takes the tag route.
        if (fullpath.toLowerCase().contains(".mp3")) {
            try {
                Mp3File mp3file = new Mp3File(fullpath, false);
                if (mp3file.hasId3v1Tag() && !mp3file.hasId3v2Tag()) {
                    ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                    return new Track(collapse(id3v1Tag.getTitle()), collapse(id3v1Tag.getArtist()),
                            id3v1Tag.getAlbum(), id3v1Tag.getYear(),
                            id3v1Tag.getGenreDescription(), fullpath);
                } else if (mp3file.hasId3v2Tag()) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    String year = mp3file.hasId3v1Tag() ? mp3file.getId3v1Tag().getYear() : id3v2Tag.getYear();
                    return new Track(id3v2Tag.getTitle(), id3v2Tag.getArtist(), id3v2Tag.getAlbum(),
                            year, id3v2Tag.getGenreDescription(), fullpath);
                }
                System.out.println("ID3 tags not found: " + fullpath);
            } catch (Exception | OutOfMemoryError e) {
                System.out.println("ERROR WITH FILE: " + fullpath + " " + e);
            }
            // Null tells doInBackground to skip the file without adding or counting it.
            return null;
        }
        return new Track(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                "", fullpath);
    }

    private static String collapse(String text) {
        // For example, "  Hello \t World " becomes "Hello World". Null passes through unchanged,
        // and Track's setters then store it as "".
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }
}
