package com.tortevik.jukebox;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortevik.jukebox.asynctasks.DbUpdateDiffsTask;
import com.tortevik.jukebox.asynctasks.PostUsageDataTask;
import com.tortevik.jukebox.objects.EqualizerSettings;
import com.tortevik.jukebox.objects.UsageData;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import org.json.JSONObject;

/**
 * Main activity. Most settings are static, so they outlive this activity instance and are shared
 * with anything that reads them through the class.
 */
public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static Resources jukeboxResources;
    public static String m3uPlaylistSelected;
    public static UsageData usageData = new UsageData();
    public static String prefsTheme = "dark";
    /**
     * Static fields initialize in textual order, so this always sees "dark" rather than a loaded
     * preference. It is rebuilt in saveThemeAndRestart.
     */
    public static Theme theme = new Theme(Jukebox.prefsTheme);
    public static boolean showLyrics = false;
    public static boolean shuffleQueue = false;
    public static String prefsPlaylistPath = "";
    //similar artists settings
    public static int similarArtistsLimit = 25;
    public static String similarArtistsArtist = "";
    public static boolean shuffleSimilar = true;
    public static boolean clearSimilar = true;
    public static boolean includeArtistSimilar = true;
    public static boolean partyModeEnabled = false;

    public boolean initialAlbumArtLoad = true;                              //for album art imageview

    private boolean askingForPermission = false;                            //for scanning music permissions
    ImageView imgNpArt;


    String searchType = "ARTIST";                                           //for active search
    String listDescription = "";                                            //for active list (below search)
    String sublistDescription = "";                                         //for active sublist (below list)
    String listType = "ARTIST";                                             //for active list type
    boolean threadRunning = false;                                          //flag for running threadSearch
    boolean waitingToExecuteSearch = false;                                 //flag for when we need to wait for isSavingQueue
    boolean listTracksEnabled = false;                                      //this is set true when search is set from TRACKLIST, getTracks button
    ArrayList<SearchTerms> savedSearches = new ArrayList<>();
    ThreadSearch searchThread;

    public static EqualizerSettings eqSettings = new EqualizerSettings();

    public static int selectedHeaderColor = 0;                  //store theme color
    public static int selectedIconColor = 0;
    public static int selectedTextColor = 0;


    public static boolean saveQueueFinished = false;

    //folder stuff
    MusicNode nodeClicked = new MusicNode("");

    List<MusicNode> topLevelNodes = new ArrayList<>();
    boolean waitingToExecuteBrowseFolderSearch = false;
    //Search Results Lists
    ArrayList<Track> searchTracks = new ArrayList<>();
    ArrayList<SearchResult> searchResults = new ArrayList<>();
    ArrayList<Track> searchFolderTracks = new ArrayList<>();
    ArrayList<Track> searchResultsTracks = new ArrayList<>();
    //m3u playlists
    private Context context;
    public String m3uPlaylistSelectedName;


    //playback vars
    public static MusicService musicSrv;
    public boolean playAddedSongSuccess = true;
    ArrayList<Track> addedTracksList = new ArrayList<>();


    //database
    MyDBHandler dbHandler;

    /**
     * Replaces the queue with the list currently on screen and starts playback at the clicked
     * track. The position is taken from the same list that was inserted, so it matches the queue
     * index. indexOf gives -1 when songClicked is not in that list.
     */
    private void playAll(Track songClicked) {
        //get initial song position and then play
        //create temp arraylist to populate with song list
        ArrayList<Track> tempList = new ArrayList<>();
        //clear out queue
        musicSrv.clearQueue();
        int playingPos;
        if (listType.equals("FOLDERSEARCHRESULTS")) {
            //now add all the tracks from the current screen
            musicSrv.insertManyTracksToQueue(searchFolderTracks);
            //get playing pos of song clicked
            playingPos = searchFolderTracks.indexOf(songClicked);
            Toast.makeText(this, searchFolderTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else if (listType.equals("SEARCHRESULTS")) {
            musicSrv.insertManyTracksToQueue(searchResultsTracks);
            //get playing pos of song clicked
            playingPos = searchResultsTracks.indexOf(songClicked);
            Toast.makeText(this, searchResultsTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else if (searchTracks.get(0).getPath().equals("JBP-ALBUMS")) {
            tempList.addAll(searchTracks);
            // The first two entries are the marker and the all-tracks header. They are dropped so
            // that queue positions line up with real tracks.
            tempList.remove(0); //remove the JBP-ALBUMS track
            tempList.remove(0); //remove the all tracks header
            //now add all the tracks from the current screen
            musicSrv.insertManyTracksToQueue(tempList);
            //get playing pos of song clicked
            playingPos = tempList.indexOf(songClicked);
            Toast.makeText(this, tempList.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else {
            //add all search tracks to the cleared queue
            musicSrv.insertManyTracksToQueue(searchTracks);
            //get playing pos of song clicked
            playingPos = searchTracks.indexOf(songClicked);
            Toast.makeText(this, searchTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        }
        System.out.println("Playing pos: " + playingPos);
        //then play song
        musicSrv.playSongAtQueuePosition(playingPos);
        //and update insert pos
        musicSrv.setInsertPos(playingPos);
    }


    /**
     * Both art branches set the bitmap. initialAlbumArtLoad is only cleared the first time real
     * art is found. When there is no art, the placeholder is decoded again on every call.
     */
    private void loadAlbumArt() {
        Bitmap bm = musicSrv.getCurrentTrackAlbumArt();
        if (bm != null) {
            if (!initialAlbumArtLoad) {
                imgNpArt.setImageBitmap(bm);
            } else {
                imgNpArt.setImageBitmap(bm);
                initialAlbumArtLoad = false;
            }
        } else {
            //no album art, show the theme's placeholder
            Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(jukeboxResources, theme.getAaPlaceholder());
            imgNpArt.setImageBitmap(mPlaceHolderBitmap);
        }


    }



    private ProgressDialog pdPlaylist;
    /**
     * Built on the context field, which must be set before this is called. The dialog cannot be
     * cancelled by the user, so it stays up until pdPlaylist is dismissed.
     */
    private void createProgressDialog(){
        pdPlaylist = new ProgressDialog(context);
        pdPlaylist.setTitle("Loading Playlist: " + m3uPlaylistSelectedName);
        pdPlaylist.setMessage("One Moment...");
        pdPlaylist.setCancelable(false);
        pdPlaylist.setIndeterminate(true);
        pdPlaylist.show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void putSavedPrefs() {
        saveUsageData();
        saveSettingsToPrefs();
    }







    /**
     * A color of 0 is treated as "not chosen" and is not written, which keeps any color already
     * stored.
     */
    private void saveThemeAndRestart() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (selectedHeaderColor != 0) {
            editor.putInt("toolbarColor", selectedHeaderColor);
        }
        if (selectedIconColor != 0) {
            editor.putInt("iconColor", selectedIconColor);
        }
        if (selectedTextColor != 0) {
            editor.putInt("textColor", selectedTextColor);
        }
        editor.putString("theme", prefsTheme);
        editor.apply();
        //rebuild the theme with the selected colors
        theme = new Theme(prefsTheme);
        theme.setHeaderColor(selectedHeaderColor);
        theme.setIconColor((selectedIconColor));
        theme.setHeaderPrimaryTextColor(selectedTextColor);
        theme.setHeaderSecondaryTextColor(selectedTextColor);
        setLayoutThemeColors();
        //and reload the list
        if (savedSearches.size() > 0) {
            SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 1);
            listDescription = lastSearch.getListDescription();
            sublistDescription = lastSearch.getSublistDescription();
            searchType = lastSearch.getSearchType();
            //folder searches need the clicked node restored
            if (searchType.equals("FolderClicked")) {
                nodeClicked = lastSearch.getNode();
            }
            performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
        }
    }

    private void getSavedPrefs() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        //get playlist path
        prefsPlaylistPath = prefs.getString("playlistDir", "");
        prefsTheme = prefs.getString("theme", "dark");
        //get saved colors
        selectedHeaderColor = prefs.getInt("toolbarColor", -10395295);
        selectedIconColor = prefs.getInt("iconColor", -1580829);
        selectedTextColor = prefs.getInt("textColor", -4998980);
        //get lyrics
        showLyrics = prefs.getBoolean("showLyrics", false);
        shuffleQueue = prefs.getBoolean("shuffleQueue", false);
        String usageDataJSON = prefs.getString("usageData", "");
        //get similar artist settings
        shuffleSimilar = prefs.getBoolean("shuffleSimilar", true);
        clearSimilar = prefs.getBoolean("clearSimilar", true);
        includeArtistSimilar = prefs.getBoolean("includeArtistSimilar", true);
        similarArtistsArtist = prefs.getString("similarArtistsArtist", "");
        similarArtistsLimit = prefs.getInt("similarArtistsLimit", 25);
        partyModeEnabled = prefs.getBoolean("partyModeEnabled", false);

        // An empty string means no usage data has been stored. That launch gets a fresh user id,
        // and the launch count is not incremented.
        if (usageDataJSON.length() <= 0) {
            usageData = new UsageData(); //create a new object
            usageData.setUserId(getRandomUsername());
            usageData.setLastLaunch(getCurrentDateTime());
        } else {
            //update with saved/last usage data
            usageData = new UsageData();
            usageData.readJSONString(usageDataJSON);
            usageData.setLastLaunch(getCurrentDateTime());
            //increment launch count
            usageData.setLaunches(usageData.getLaunches() + 1);
        }
        String prefsEqSettings = prefs.getString("eqSettings", "");
        // An empty string means no stored equalizer settings, which is also what eraseEqData
        // writes. That case gets a new default object.
        if(!prefsEqSettings.equals("")) {
            eqSettings.readJSONString(prefsEqSettings);
        } else {
            eqSettings = new EqualizerSettings();
        }
    }

    /**
     * Theme, colors, playlist directory and usage data are not written here; other methods store
     * them. apply() writes asynchronously.
     */
    private void saveSettingsToPrefs() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showLyrics", showLyrics);
        editor.putBoolean("shuffleQueue", shuffleQueue);
        editor.putBoolean("shuffleSimilar", shuffleSimilar);
        editor.putBoolean("clearSimilar", clearSimilar);
        editor.putBoolean("includeArtistSimilar", includeArtistSimilar);
        editor.putString("similarArtistsArtist", similarArtistsArtist);
        editor.putInt("similarArtistsLimit", similarArtistsLimit);
        editor.putBoolean("partyModeEnabled", partyModeEnabled);
        editor.apply();
    }

    private void saveUsageData() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        //get usage data object as jsonobject
        editor.putString("usageData", usageData.toJSONObject().toString());
        // The launch count is also stored under its own key, separate from the usageData JSON.
        editor.putInt("KEY_LAUNCH_TIMES", usageData.getLaunches());
        editor.apply();
    }

    private void eraseEqData() {

        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("eqSettings", "");
        editor.apply();
    }




        LinearLayout layoutBrowse;
    private void closeLayoutBrowse() {
        //close it all the way
        layoutBrowseTimerTarget = 0;
        layoutBrowse.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    // Visibility is only set to GONE after the slide ends, so the animation stays
                    // visible.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        layoutBrowse.setVisibility(View.GONE);
                    }
                });
    }



    private void uploadUsageData() {
        JSONObject usageDataJSON = usageData.toJSONObject();
        PostUsageDataTask asyncTask =new PostUsageDataTask();
        asyncTask.execute(usageDataJSON.toString());
    }

    private void detectNewTracks() {
        DbUpdateDiffsTask asyncTask =new DbUpdateDiffsTask(dbHandler, this);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getCurrentDateTime() {
        //create date formatter
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        //get current date time with Date()
        Date date = new Date();
        //return date as a string
        return dateFormat.format(date);
    }


    /**
     * The id is a timestamp followed by "_" and one digit from 0 to 9. This allows only 10
     * distinct ids per second.
     */
    private String getRandomUsername() {
        //create date formatter
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        //get current date time with Date()
        Date date = new Date();
        //get random number 0-9
        int randomNumber = new Random().nextInt(10);
        String randomUserId = dateFormat.format(date) + "_" + randomNumber;
        return randomUserId;
    }

    private void savePlaylistPath() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        File playlistFile = new File(m3uPlaylistSelected);
        // Keeps only the directory part, for example "/music/lists/a.m3u" becomes "/music/lists".
        String path = playlistFile.getPath().substring(0, playlistFile.getAbsolutePath().lastIndexOf(File.separator));
        editor.putString("playlistDir", path);
        prefsPlaylistPath = path;
        editor.apply();
    }



    /**
     * Rebuilds addedTracksList from the current queue, keeping queue order. It must run before the
     * queue is cleared.
     */
    private void saveAddedSongs() {
        addedTracksList.clear();
        //get a list of all added songs
        for (Track song : musicSrv.getQueue()) {
            if (song.isAdded()) {
                addedTracksList.add(song);
            }
        }
    }

    private void addToQueue(String playlistName) {
        // If the queue already has tracks, the playlist is loaded without touching the current
        // playback. Only an empty queue starts playing from position 0.
        if (musicSrv.getQueueSize() > 0) {
            musicSrv.loadPlaylist(playlistName);
        } else {
            //nothing in the current queue, load the playlist and play it
            musicSrv.loadPlaylist(playlistName);
            musicSrv.setPlayingPos(0);
            playAddedSongSuccess = musicSrv.playSongAtQueuePosition(musicSrv.getPlayingPos());
        }

    }

    /**
     * Added tracks survive the replace: they are put back first, then the playlist is loaded
     * behind them.
     */
    private void setAsQueue(String playlistName) {
        //clear queue
        saveAddedSongs(); //adds all added songs into list
        musicSrv.clearQueue();
        //put back the added tracks
        musicSrv.addManyTracksToQueue(addedTracksList);
        //load tracks
        boolean isAppPlaylist = musicSrv.loadPlaylist(playlistName);
        System.out.println("Playlist loaded.");
        // Playback and insert position only change when loadPlaylist returns true.
        if (isAppPlaylist) {
            // play first track
            musicSrv.setPlayingPos(0);
            if (addedTracksList.size() > 0) {
                // The insert point is set to the last added track, for example 3 added tracks give
                // position 2.
                musicSrv.setInsertPos(addedTracksList.size() - 1);
            } else {
                musicSrv.setInsertPos(0);
            }
            playAddedSongSuccess = musicSrv.playSongAtQueuePosition(musicSrv.getPlayingPos());
        }
    }

    public static boolean doScrobble = false;
    private void saveScrobbleSettings(boolean isEnabled, String username, String password) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LastfmEnabled", isEnabled);
        editor.putString("LastfmUsername", username);
        editor.putString("LastfmPassword", password);
        editor.apply();
    }

    public static String lastfmUsername;
    public static String lastfmPassword;
    private void getScrobbleSettings() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        lastfmUsername = prefs.getString("LastfmUsername", "");
        lastfmPassword = prefs.getString("LastfmPassword", "");
        doScrobble = prefs.getBoolean("LastfmEnabled", false);
    }


    /**
     * Sets askingForPermission until onRequestPermissionsResult clears it. The rationale check is
     * only true after the user has denied the permission before, and in that case the explanation
     * dialog is shown first.
     */
    private void requestExtStoragePermission() {

        System.out.println("READ_EXTERNAL_STORAGE permission has NOT been granted. Requesting permission.");
        askingForPermission = true;
        System.out.println("Should Show rationale : "
                + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE));
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            System.out.println("Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons send the same request, so the system prompt appears whichever
                    // button is pressed. Request code 0 is used for every request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            ActivityCompat.requestPermissions(Jukebox.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            ActivityCompat.requestPermissions(Jukebox.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("In order to scan your device for Music files please enable READ_EXTERNAL_STORAGE user permission.").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        } else {
            // READ_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
        }
    }


    public static String statPlayCnt;
    public static String statTrackCnt;
    public static String statArtistCnt;
    /**
     * Assumes getDatabaseStats returns at least six numeric strings in this order: plays, tracks,
     * artists, ratings, lyrics table size, playlists. Integer.valueOf throws NumberFormatException
     * on a non-numeric entry.
     */
    public void getAppStats() {
        ArrayList<String> stats = dbHandler.getDatabaseStats();
        statPlayCnt = stats.get(0);
        usageData.setNumPlays(Integer.valueOf(stats.get(0)));
        statTrackCnt = stats.get(1);
        usageData.setNumTracks(Integer.valueOf(stats.get(1)));
        statArtistCnt = stats.get(2);
        usageData.setNumArtists(Integer.valueOf(stats.get(2)));
        usageData.setNumRatings(Integer.valueOf(stats.get(3)));
        usageData.setLyricsTableSize(Integer.valueOf(stats.get(4)));
        usageData.setNumPlaylists(Integer.valueOf(stats.get(5)));
        //get version name
        String versionName = "error";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //version name stays "error"
        }
        System.out.println("Version Name: " + versionName);

        //put it in the usageData Object
        usageData.setAppVersion(versionName);
    }

    /**
     * When the queue is not being saved, saveQueueFinished is set right away so nothing waits for
     * a save.
     */
    public void doEndActions(boolean saveQueue) {
        if (musicSrv != null) {
            musicSrv.stop();
        }
        if (!saveQueue) {
            saveQueueFinished = true;
        }
    }

    private void exitApp() {
        System.out.println("Exit App called.");
        // Both timers are removed before the service exits and the activity finishes, so no queued
        // runnable fires afterwards.
        timerHandler.removeCallbacks(timerRunnable);
        navdrawertimerHandler.removeCallbacks(navdrawertimerRunnable);
        musicSrv.exitApp();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared whatever the grant result is.
        askingForPermission = false;
    }

    /**
     * Only one search thread is kept. A running one is interrupted before the new search starts.
     * threadRunning is set first and reset on each path that does not start a thread.
     */
    public void performSearch(String searchString, String genre, String searchType, boolean addToSavedSearches) {
        //log search in usage data
        usageData.addUserAction("Search", searchType + "_" + searchString);
        if(threadRunning){
            searchThread.interrupt();

        }
        threadRunning = true;
        listTracksEnabled = false;
        if (searchType.equals("FolderClicked")) {
            saveLastSearch(searchString, genre, searchType, addToSavedSearches, nodeClicked);
        } else if (!searchType.equals("FullSearch")) { //we don't want to reset savedsearches on partial search
            saveLastSearch(searchString, genre, searchType, addToSavedSearches, null);
        }
        if (searchType.equals("FullSearch")) {
            //add in usage data
            usageData.setTextSearches(usageData.getTextSearches() + 1);
        }

        // With no top-level folder nodes yet, the search is deferred through
        // waitingToExecuteBrowseFolderSearch instead of running on an empty tree.
        if (searchType.equals("BrowseFolders") && topLevelNodes.size() == 0) {
            //wait to execute Browse Folders search until topLevelNodes is set
            waitingToExecuteBrowseFolderSearch = true;
            threadRunning = false;
        } else if (musicSrv != null) {
            if (!musicSrv.isSavingQueue()) {
                searchThread = new ThreadSearch(searchString, genre, searchType);
                searchThread.start();
                waitingToExecuteSearch = false;
            } else {
                Toast.makeText(this, "Autosaving Queue. One moment...", Toast.LENGTH_SHORT).show();
                waitingToExecuteSearch = true;
                threadRunning = false;
            }
        } else {
            // Without a service there is no queue-saving check, and waitingToExecuteSearch is left
            // as it was.
            searchThread = new ThreadSearch(searchString, genre, searchType);
            searchThread.start();
        }
    }



    /**
     * Rebuilds searchResultsTracks from searchResults, keeping only TRACK entries in their
     * original order.
     */
    private void getSearchResultsTracks() {
        searchResultsTracks.clear();
        for (SearchResult res : searchResults) {
            if (res.getType().equals("TRACK")) {
                searchResultsTracks.add(res.getTrack());
            }
        }
    }

    /**
     * Highest rating first, so index 0 is 5 stars and index 4 is 1 star.
     */
    public ArrayList<String> getRatingOptions() {
        ArrayList<String> ratingOptionsList = new ArrayList<>();
        ratingOptionsList.add("5 Star Songs");
        ratingOptionsList.add("4 Star Songs");
        ratingOptionsList.add("3 Star Songs");
        ratingOptionsList.add("2 Star Songs");
        ratingOptionsList.add("1 Star Songs");
        return ratingOptionsList;
    }

    Handler navdrawertimerHandler = new Handler();
    int layoutBrowseTimerTarget = 0;
    Handler timerHandler = new Handler();

}
