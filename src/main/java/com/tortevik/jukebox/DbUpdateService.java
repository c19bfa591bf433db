/*
 * Rebuilds the app's music database in the background and shows its progress in a notification.
 * onStartCommand reads the keep-options from the intent, marks an update as in progress and starts
 * a worker thread. That thread snapshots old play counts, ratings and edits, clears the track
 * table, rescans MediaStore music rows and stores the merged tracks plus a recently-added list. A
 * 500 ms handler timer on the main thread polls the shared flags and updateState: after the track
 * pass it starts a second thread that rebuilds the artist table, and on "done" it cancels the
 * notification and stops the service. Workers write these fields and the timer reads them without
 * locks.
 */
package com.tortevik.jukebox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbUpdateService extends Service {
    
    /**
     * Created in onCreate and used by both worker threads, one after the other.
     */
    MyDBHandler dbHandler;
    /**
     * The keep flags default to true and are replaced from intent extras in onStartCommand.
     */
    boolean keepPlaycounts = true;
    boolean keepEdits = true;
    boolean keepRatings = true;
    /**
     * Chooses whether Jukebox or ManageQueue gets the in-progress flag, and whether
     * Jukebox.debugInfo gets the step texts.
     */
    boolean firstRun = false;
    /**
     * Set by the track thread as its last step and read by the timer; the timer resets it after
     * starting the artist pass so that pass starts once.
     */
    boolean dbUpdateComplete = false;
    boolean artistUpdateComplete = false;
    boolean updateArtists = false;
    /**
     * One id for notify and cancel, so each tick replaces the same notification.
     */
    private static final int NOTIFY_ID = 1;
    /**
     * totalFiles mirrors Jukebox.totalFiles, but the track progress bar reads the Jukebox copies;
     * the artist bar reads totalArtists and artistCount.
     */
    public int totalFiles, fileCount, totalArtists, artistCount;
    /**
     * Holds "", "delete", "files", "track", "artist" or "done"; only "done" ends the timer, and
     * the other values choose the progress bar style.
     */
    private static String updateState = "";
    /**
     * Written by worker threads and read by the timer on the main thread.
     */
    private static String notificationText = new String();
    

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can be started but not bound.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        dbHandler = new MyDBHandler(this, null, null, 1);
        // The statics still hold the previous update's "done" and text; a new update starts afresh.
        updateState = "";
        notificationText = "";
        // A delay of 0 starts the polling loop at once on the main looper, before any worker
        // thread exists.
        timerHandler.postDelayed(timerRunnable, 0);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // With a null intent the fields keep their earlier values.
        if(intent != null) {
            keepPlaycounts = intent.getBooleanExtra("keepPlaycounts", true);
            keepEdits = intent.getBooleanExtra("keepTrackEdits", true);
            keepRatings = intent.getBooleanExtra("keepRatings", true);
            firstRun = intent.getBooleanExtra("firstRun", false);
            System.out.println("First Run: " + firstRun );

        }
        
        // Exactly one of the two screen flags is set, depending on firstRun.
        if ( !firstRun) {
            ManageQueue.dbUpdateInProgress = true;
        } else {
            Jukebox.dbUpdateInProgress = true;
        }
        go();
        // START_NOT_STICKY: if the process is killed mid-scan, the service is not restarted and
        // the scan is not resumed.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        System.out.println("Destroy method called.");
        super.onDestroy();
    }
    
    public void go() {
        processFiles();
    }

    //Handler
    Handler timerHandler = new Handler();
    //Runnable
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            
            // Checked before the "done" test, so the tick that sees the track pass finished starts
            // the artist pass instead of ending.
            if (dbUpdateComplete && updateArtists) {
                startArtistUpdate();
                // Clearing the flag keeps later ticks from starting a second artist thread while
                // the first runs.
                dbUpdateComplete = false;
            } else if (dbUpdateComplete) {
                updateState = "done";
                clearNotification();
            }
            
            // Not reposting on "done" is what stops the loop; otherwise the notification is
            // refreshed and the check repeats every 500 ms.
            if ( updateState.equals("done")) {
                finished();
            } else {
                changeNotification();
                timerHandler.postDelayed(this, 500);
            }
        }
    };
    
    /**
     * Runs on the tick that sees "done": removes the notification, tells Jukebox through its
     * static flag, then stopSelf leads to onDestroy.
     */
    public void finished() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFY_ID);
        Jukebox.dbUpdateFinished = true;
        stopSelf();
    }
    
    /**
     * The notification is rebuilt from scratch on every tick; reusing NOTIFY_ID updates it in
     * place.
     */
    public void changeNotification() {

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        Intent notIntent = new Intent(this, Jukebox.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; tapping opens Jukebox,
        // and CLEAR_TOP brings an existing instance forward by closing activities above it.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentIntent(pendInt)
        .setSmallIcon(R.drawable.database)
        .setTicker("Music DB Update")
        .setOngoing(false)
        .setContentTitle("Update Progress")
        .setContentText(notificationText);

                // setProgress takes max, current and indeterminate; for "track" with 40 of 200
                // files the bar is a fifth full. "delete" and "files" spin, and "" matches no
                // case, so no bar shows.
                switch(updateState) {
                    case "files":
                        mBuilder.setProgress(0,0,true);
                        break;
                    case "track":
                        mBuilder.setProgress(Jukebox.totalFiles, Jukebox.fileCount, false);
                        break;
                    case "artist":
                        // artistCount stays 0 until the artist write finishes, so this bar goes
                        // from empty straight to full.
                        mBuilder.setProgress(totalArtists, artistCount, false);
                        break;
                    case "delete":
                        mBuilder.setProgress(0, 0, true);
                        break;

                }

         Notification not = mBuilder.build();
         mNotifyMgr.notify(NOTIFY_ID, not);
         
    }
    
    /**
     * Only removes the notification; the service keeps running until finished is called.
     */
    public void clearNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFY_ID);
    }

    
    public void processFiles() {
        
        // The thread is not stored, so nothing joins or interrupts it; completion is seen only
        // through dbUpdateComplete.
        Thread thread1= new Thread(new ThreadDbUpdate());
        thread1.start();
        
    }
    
    /**
     * Called from the timer on the main thread once the track pass has set dbUpdateComplete.
     */
    public void startArtistUpdate() {
        // Set before the start, so the thread's "done" can't be overwritten.
        updateState = "artist";
        Thread thread2= new Thread(new ThreadArtistsUpdate());
        thread2.start();

    }
    

    
    
    public class ThreadDbUpdate implements Runnable {
        
        String path;
        @Override
        public void run() {
            
            // These snapshots must be read before deleteAllTracks below, or the old play counts,
            // ratings and edits would be gone.
            ArrayList<Track> allTracksBeforeDelete = dbHandler.getAllTracks();
            ArrayList<Track> allTrackEdits = dbHandler.getTrackEdits();
            
            HashMap<String,Integer> hmPlaycounts = new HashMap<String,Integer>();
            HashMap<String,Track> hmTrackEdits = new HashMap<String,Track>();
            HashMap<String,Integer> hmRatings = new HashMap<String,Integer>();
            
            // Keys are artist and title joined by "~", e.g. "ArtistA~Song1"; files sharing both
            // share one value, the last one read winning.
            for (Track pcTrack : allTracksBeforeDelete ) {
                hmPlaycounts.put(pcTrack.getArtist() + "~" + pcTrack.getTitle(), pcTrack.getPlayCount());
                hmRatings.put(pcTrack.getArtist() + "~" + pcTrack.getTitle(), pcTrack.getRating());
            }
            // Edits are keyed by file path, and the stored edited Track later replaces the scanned
            // one whole.
            for (Track editedTrack : allTrackEdits) {
                hmTrackEdits.put(editedTrack.getPath(), editedTrack);
            }
            
            
            // The timer shows each state on its next tick; "files" is replaced by "track" almost
            // at once, so its spinner may never appear.
            updateState = "delete";
            notificationText = "Deleting AllTracks table...";
            if (firstRun) {
                Jukebox.debugInfo = "Deleting AllTracks table...";
            }
            dbHandler.deleteAllTracks();
            
            
            updateState = "files";
            notificationText = "Searching for song files...";
            if (firstRun) {
                Jukebox.debugInfo = "Searching for song files...";
            }

            
            updateState = "track";
            
            // Reset on every run because the notification and Jukebox read this shared counter as
            // the progress value.
            Jukebox.fileCount = 0;
            if (firstRun) {
                System.out.println("Setting tracksUpdating to True.");
                Jukebox.fileCount = 0;
                Jukebox.tracksUpdating = true;
            }
            
            // Asks for all columns of external audio rows flagged as music, with no sort order.
            final String[] STAR = { "*" };
            Uri allaudiosong = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String audioselection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            Cursor cursor = getContentResolver().query(allaudiosong, STAR, audioselection, null, null);

            // With no cursor both totals are 0, so the progress bar has a maximum of 0.
            if ( cursor != null) {
                totalFiles = cursor.getCount();
                Jukebox.totalFiles = cursor.getCount();
            
            } else {
                totalFiles = 0;
                Jukebox.totalFiles = 0;
            }
            System.out.println("Cursor Size: " + totalFiles);

            
            ArrayList<Track> updateList = new ArrayList<Track>();
            ArrayList<Track> recentlyAddedList = new ArrayList<Track>();
            
            int numberProcessed = 0;
            String fullpath = new String();
            if (cursor != null ) {
                // An empty cursor makes moveToFirst false and skips the loop.
                if (cursor.moveToFirst()) {
                    do {
                        boolean trackInfoFound = true;
                        // DATA holds the file path; a row with a null path is counted below but
                        // adds no track.
                        fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        
                        if ( fullpath != null ) {
                            // The test is case-insensitive and matches ".mp3" anywhere in the
                            // path, e.g. "Song.MP3" as well.
                            if (fullpath.toLowerCase().contains(".mp3")) {
                                try {

                                    Mp3File mp3file = new Mp3File(fullpath, false);
                                    Track track = new Track("", "","","","","");
                                    // A v1-only file uses v1 fields with whitespace runs collapsed
                                    // ("  A   B " becomes "A B"); a v2 tag wins when present,
                                    // taking the year from v1 if both exist; with neither tag the
                                    // file is skipped.
                                    if (mp3file.hasId3v1Tag() && !mp3file.hasId3v2Tag()) {
                                        ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                                         track = new Track(id3v1Tag.getTitle().replaceAll("\\s+", " ").trim(),
                                                id3v1Tag.getArtist().replaceAll("\\s+", " ").trim(),
                                                id3v1Tag.getAlbum(), id3v1Tag.getYear(),
                                                id3v1Tag.getGenreDescription(), fullpath);
                                    } else if (mp3file.hasId3v2Tag()) {
                                        ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                                        String year;
                                        if ( mp3file.hasId3v1Tag()) {
                                            year = mp3file.getId3v1Tag().getYear();
                                        } else {
                                            year = id3v2Tag.getYear();
                                        }
                                        track = new Track(id3v2Tag.getTitle(), id3v2Tag.getArtist(),
                                                    id3v2Tag.getAlbum(), year,
                                                    id3v2Tag.getGenreDescription(), fullpath);
                                    } else {
                                        System.out.println ("ID3 tags not found");
                                        trackInfoFound = false;
                                    }
                                    
                                    // The edit swap happens first, so the play count lookup uses
                                    // the edited artist and title.
                                    if (trackInfoFound) {
                                        if ( keepEdits && hmTrackEdits.containsKey(track.getPath())) {
                                            track = hmTrackEdits.get(track.getPath());
                                        }
                                        
                                        // A key miss means a new file or a changed artist or
                                        // title, so the track is listed as recently added; on an
                                        // empty database every track is.
                                        if ( hmPlaycounts.containsKey(track.getArtist()+"~"+track.getTitle())) {
                                            if ( keepPlaycounts ) {
                                                track.setPlayCount(hmPlaycounts.get(track.getArtist() + "~" + track.getTitle()));
                                            }
                                            if ( keepRatings ) {
                                                // Both maps were filled in the same loop, so a key
                                                // found in the play counts is also in the ratings.
                                                track.setRating(hmRatings.get(track.getArtist() + "~" + track.getTitle()));
                                            }
                                        } else {
                                            recentlyAddedList.add(track);
                                        }
                                        updateList.add(track);
                                        String artistName = track.getArtist();
                                        String songName = track.getTitle();
                                        String artistSong = artistName + " - " + songName;
                                    }
                                } catch (UnsupportedTagException ex) {
                                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (InvalidDataException ex) {
                                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                                    System.out.println("ERROR WITH FILE: " + fullpath);
                                } catch (OutOfMemoryError e) {
                                    System.out.println("Error : Out of Memory");
                                } catch (Exception ex) {
                                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                
                    
                            } else {
                                // Files other than mp3 take title, artist, album and year from
                                // MediaStore columns, with an empty genre.
                                System.out.println("Found a non-mp3 File");
                                String nonTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                String nonArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                                String nonAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                String nonYear = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                                Track nonTrack = new Track(nonTitle, nonArtist, nonAlbum, nonYear, "", fullpath);
                                
                                if ( keepEdits && hmTrackEdits.containsKey(nonTrack.getPath())) {
                                    nonTrack = hmTrackEdits.get(nonTrack.getPath());
                                }
                                
                                if ( hmPlaycounts.containsKey(nonTrack.getArtist()+"~"+nonTrack.getTitle())) {
                                    if ( keepPlaycounts ) {
                                        nonTrack.setPlayCount(hmPlaycounts.get(nonTrack.getArtist() + "~" + nonTrack.getTitle()));
                                    }
                                    if ( keepRatings ) {
                                        nonTrack.setRating(hmRatings.get(nonTrack.getArtist() + "~" + nonTrack.getTitle()));
                                    }
                                } else {
                                    recentlyAddedList.add(nonTrack);
                                }
                                updateList.add(nonTrack);
                                String artistName = nonTrack.getArtist();
                                String songName = nonTrack.getTitle();
                                String artistSong = artistName + " - " + songName;
                            }
                        }

                            
                        // Counted for every row, skipped ones included, so fileCount ends equal to
                        // totalFiles.
                        Jukebox.fileCount++;
                        
                        notificationText = "Processing Track " + Jukebox.fileCount + " of " + Jukebox.totalFiles;
                        Jukebox.debugInfo = "Processing " + Jukebox.fileCount + " of " + Jukebox.totalFiles;
                        
                        numberProcessed++;
                        System.out.println("Number Processed: " + numberProcessed + " Filecount: " + Jukebox.fileCount);
                }while (cursor.moveToNext());
            }   
            cursor.close(); 
        }
            
            if (firstRun) {
            }
            
            // With no tracks found, updateTracks is not called and the track table stays empty
            // after the delete.
            if (updateList.size() > 0) {
                if (firstRun) {
                    Jukebox.debugInfo = "Scan Complete.  Adding " + updateList.size() + " tracks.";
                }
                
                dbHandler.updateTracks(updateList);
                
                if (firstRun) {
                    Jukebox.debugInfo = updateList.size() + " tracks added.";
                }
            } else {
                if(!firstRun) {
                    
                }
            }
            
            //clear recently added table
            dbHandler.createRecentlyAddedTable();
            
            // Tracks are added after the table is reset, so the list holds only this scan's new
            // tracks.
            if ( recentlyAddedList.size() > 0 ) {
                dbHandler.updateRecentlyAdded(recentlyAddedList);
            }
            
            // The date is formatted in the device's default locale and stored as text under
            // "lastUpdate"; apply writes it asynchronously.
            Date currentDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            String lastUpdate = format.format(currentDate);
            SharedPreferences settings = getSharedPreferences("MyPrefs",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastUpdate", lastUpdate);
            editor.apply();
            Jukebox.tracksUpdated = true;
            Jukebox.tracksUpdating = false;
            // These flags are set last, so the timer starts the artist pass only after the tracks
            // are stored; updateArtists first, so a tick between them never sees the update
            // complete without it.
            updateArtists = true;
            dbUpdateComplete = true;
        }
    }
    
    /**
     * Started only after the track pass has stored its tracks, since it derives artists from the
     * stored table.
     */
    public class ThreadArtistsUpdate implements Runnable {

        @Override
        public void run() {
            
            artistCount = 0;
            if(!firstRun) {
                
            }

            HashMap<String, Integer> hmPlaycount = new HashMap<String, Integer>();
            HashMap<String, Float> hmRating = new HashMap<String, Float>();
            // Artist playcounts are carried over when keepPlaycounts is set, and ratings when
            // keepRatings is set. Ratings of 0 or less are not kept.
            if (keepPlaycounts || keepRatings) { 
                // The snapshot is taken before createArtistsTable runs.
                ArrayList<Artist> allArtistsBeforeDelete = dbHandler.getAllArtists();
                for (Artist artist : allArtistsBeforeDelete) {
                    if (keepRatings && artist.getRating() > 0) {
                        hmRating.put(artist.getArtist(), artist.getRating());
                    }
                    if (keepPlaycounts) hmPlaycount.put(artist.getArtist(), artist.getPlayCount());
                }
            }
            
            dbHandler.createArtistsTable();
            
            // Reads back what the track pass stored, including edited artist names.
            ArrayList<Track> allTracks = dbHandler.getAllTracks();
            
            HashMap<String, HashMap<String, Integer>> artistGenre = new HashMap<>();
            HashMap<String, Integer> artistTrackCounts = new HashMap<>();
            String artist, genre;
            // Tracks (A, Rock), (A, Rock), (A, Pop) give artistTrackCounts {A: 3} and artistGenre
            // {A: {Rock: 2, Pop: 1}}.
            for (Track track : allTracks) {
                artist = track.getArtist();
                genre = track.getGenre();
                if (artistTrackCounts.containsKey(artist)) {
                    artistTrackCounts.put(artist, artistTrackCounts.get(artist)+1);
                    if(!artistGenre.get(artist).containsKey(genre)) {
                        artistGenre.get(artist).put(genre, 1);
                    } else {
                        artistGenre.get(artist).put(genre, artistGenre.get(artist).get(genre)+1);
                    }
                } else {
                    artistTrackCounts.put(artist, 1);
                    artistGenre.put(artist, new HashMap<String,Integer>());
                    if(!artistGenre.get(artist).containsKey(genre)) {
                        artistGenre.get(artist).put(genre, 1);
                    } else {
                        artistGenre.get(artist).put(genre, artistGenre.get(artist).get(genre)+1);
                    }
                }
            }
            System.out.println("Artists: " + artistGenre.size());
            System.out.println("Artists: " + artistTrackCounts.size());
            // One entry per distinct artist name from the stored tracks.
            totalArtists = artistTrackCounts.size();
            if(!firstRun) {
                
            }
            
            dbHandler.updateAllArtists(artistGenre, artistTrackCounts, hmPlaycount, hmRating);
            // Set only after the write, so progress jumps to full at the end.
            artistCount = totalArtists;
            
            if(!firstRun) {
                
            }
            
            artistUpdateComplete = true;
            // The timer sees "done" on its next tick and calls finished.
            updateState = "done";
                }
            }
    
}
