package com.tortevik.jukebox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.tortevik.jukebox.dialogs.CustomDialogPartyMode;
import com.tortevik.jukebox.dialogs.CustomDialogSimilarArtistsSettings;
import com.tortevik.jukebox.dialogs.CustomDialogSleepTimer;
import com.tortevik.jukebox.dialogs.CustomDialogThemeSettings;
import com.tortevik.jukebox.objects.UsageData;
import com.kobakei.ratethisapp.RateThisApp;
import java.util.ArrayList;

public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These statics are shared across activities and survive recreation of this activity for as
     * long as the process lives.
     */
    public static MusicService musicSrv;
    public static UsageData usageData = new UsageData();
    public static String prefsPlaylistPath = "";
    public static int similarArtistsLimit = 25;
    public static boolean drawerOpened = false;
    public static boolean doScrobble = false;
    public static String lastfmUsername;
    public static String lastfmPassword;
    public static boolean executeMenuOption = false;
    public static String clickedPlaylistName = "";
    MyDBHandler dbHandler;
    CustomAddAllDialog.myOnClickListener addAllListener;
    CustomDialogPlaylistClass.myOnClickListener playlistDialogListener;
    CustomDbUpdateDialog.myOnClickListener dbUpdateListener;
    LinearLayout layoutSearch;
    EditText editSearch;
    DrawerLayout mDrawerLayout;
    boolean searchLayoutJustOpened = false;
    CustomDialogFilePicker.myOnClickListener filePickerListener;
    CustomDialogThemeSettings.myOnClickListener themeSettingsListener;
    CustomDialogSleepTimer.myOnClickListener sleeptimerListener;
    CustomDialogPartyMode.myOnClickListener partyModeListener;
    CustomDialogSaveAs.myOnClickListener saveasListener;
    CustomDialogScrobbleSettings.myOnClickListener scrobbleSettingsListener;
    CustomDialogSimilarArtistsSettings.myOnClickListener simArtistSettingsListener;
    MusicNode nodeClicked = new MusicNode("");
    ArrayList<Track> searchTracks = new ArrayList<>();
    ArrayList<Artist> searchArtists = new ArrayList<>();

    /**
     * The option is matched by its label text. Most labels are compared with resource strings, but
     * some with fixed English text, and two only need to contain a fragment. A label that matches
     * nothing does nothing.
     */
    public void executeMenuOption(String menuOption) {
        System.out.println("In execute menu option: " + menuOption);

        if (menuOption.equals(getResources().getString(R.string.artists))) {
            searchType = "AllArtists";
            listDescription = "All Artists";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.songs))) {
            searchType = "Song";
            listDescription = "All Tracks";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.mostplayedartists))) {
            searchType = "PopularArtists";
            listDescription = "Most Played Artists";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.mostplayedsongs))) {
            searchType = "PopularSongs";
            listDescription = "Most Played Tracks";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals("Recently Added Tracks")) {
            searchType = "RecentlyAdded";
            listDescription = "Recently Added Tracks";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.years))) {
            searchType = "BrowseYears";
            listDescription = "All Years";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.albums))) {
            searchType = "BrowseAlbums";
            listDescription = "All Albums";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.genres))) {
            searchType = "BrowseGenres";
            listDescription = "All Genres";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.playlists))) {
            searchType = "BrowsePlaylists";
            listDescription = "All Playlists";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.folders))) {
            searchType = "BrowseFolders";
            listDescription = "Browse Folders";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals("Highest Rated Artists")) {
            searchType = "ArtistRatings";
            listDescription = "Highest Rated Artists";
            sublistDescription = "(min. 3 ratings)";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals(getResources().getString(R.string.ratings))) {
            searchType = "BrowseRatings";
            listDescription = "Browse Rated Tracks";
            sublistDescription = "";
            performSearch("", null, searchType, true);
        } else if (menuOption.equals("5 Star Songs")) {
            searchType = "StarTracks";
            listDescription = "5 Star Songs";
            sublistDescription = "";
            performSearch("5", null, searchType, true);
        } else if (menuOption.equals("4 Star Songs")) {
            searchType = "StarTracks";
            listDescription = "4 Star Songs";
            sublistDescription = "";
            performSearch("4", null, searchType, true);
        } else if (menuOption.equals("3 Star Songs")) {
            searchType = "StarTracks";
            listDescription = "3 Star Songs";
            sublistDescription = "";
            performSearch("3", null, searchType, true);
        } else if (menuOption.equals("2 Star Songs")) {
            searchType = "StarTracks";
            listDescription = "2 Star Songs";
            sublistDescription = "";
            performSearch("2", null, searchType, true);
        } else if (menuOption.equals("1 Star Songs")) {
            searchType = "StarTracks";
            listDescription = "1 Star Songs";
            sublistDescription = "";
            performSearch("1", null, searchType, true);
        } else if (menuOption.equals(getString(R.string.exit))) {
            doEndActions(false);
        } else if (menuOption.equals(getString(R.string.color_settings))) {
            CustomDialogThemeSettings cdd = new CustomDialogThemeSettings(Jukebox.this,
                    themeSettingsListener);
            cdd.show();
        } else if (menuOption.equals(getString(R.string.manage_queue))) {
            // The usage counter is incremented before the screen is launched, so it counts
            // requests rather than completed visits.
            usageData.setManageQueueCreates(usageData.getManageQueueCreates() + 1);
            Intent manageQueueIntent = new Intent(this, ManageQueue.class);
            // With NO_HISTORY the queue screen is not kept in the back stack once the user leaves
            // it.
            manageQueueIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(manageQueueIntent);
        } else if (menuOption.equals(getString(R.string.equalizer))) {
            usageData.setEqClicks(usageData.getEqClicks() + 1);
            Intent equalizerIntent = new Intent(this, EqualizerActivity.class);
            equalizerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(equalizerIntent);
        } else if (menuOption.equals("Playlist")) {
            CustomDialogPlaylistClass cdd = new CustomDialogPlaylistClass(Jukebox.this,
                    clickedPlaylistName, playlistDialogListener);
            cdd.show();
        } else if (menuOption.equals(getString(R.string.load_playlist))) {
            System.out.println("loadplaylist");
            CustomDialogFilePicker cdd = new CustomDialogFilePicker(Jukebox.this,
                    prefsPlaylistPath, filePickerListener);
            cdd.show();
        } else if (menuOption.equals("Last.fm Login Credentials")) {
            CustomDialogScrobbleSettings cdd = new CustomDialogScrobbleSettings(Jukebox.this,
                    scrobbleSettingsListener, lastfmUsername, lastfmPassword, doScrobble);
            cdd.show();
        } else if (menuOption.equals("Export ratings/playcounts to file")) {
            exportToFile();
        } else if (menuOption.equals("Read File")) {
            readRatingsFile();
        } else if (menuOption.equals("Sleep Timer")) {
            CustomDialogSleepTimer cdd = new CustomDialogSleepTimer(Jukebox.this,
                    sleeptimerListener, musicSrv);
            cdd.show();
        } else if (menuOption.equals("Similar Artist Settings")) {
            CustomDialogSimilarArtistsSettings cdd = new CustomDialogSimilarArtistsSettings(Jukebox.this,
                    simArtistSettingsListener, similarArtistsLimit);
            cdd.show();
        } else if (menuOption.contains("Party Mode is: ")) {
            CustomDialogPartyMode cdd = new CustomDialogPartyMode(Jukebox.this,
                    partyModeListener);
            cdd.show();
        } else if (menuOption.contains("Print UserActions")) {
            usageData.printUserActions();
        } else if (menuOption.equals(getString(R.string.save_queue))) {
            CustomDialogSaveAs cdd = new CustomDialogSaveAs(Jukebox.this,
                    saveasListener);
            cdd.show();
        } else if (menuOption.equals("View Changelog")) {
            CustomDialogChangelog cdd = new CustomDialogChangelog(Jukebox.this);
            cdd.show();
        } else if (menuOption.equals("Update Artist Ratings")) {
            dbHandler.updateArtistRatings();
        } else if (menuOption.equals(getString(R.string.help))) {
            CustomHelpDialog cdd = new CustomHelpDialog(Jukebox.this);
            cdd.show();
        } else if (menuOption.equals(getString(R.string.database_update))) {
            CustomDbUpdateDialog cdd = new CustomDbUpdateDialog(Jukebox.this, dbUpdateListener);
            cdd.show();
        }
    }

    private Intent playIntent;
    private Menu menu;
    NSDServer server;

    public boolean serverRunning = false;

    public boolean addAllEnabled = false;

    public boolean initialAlbumArtLoad = true;
    String searchType = "ARTIST";
    String listDescription = "";
    String sublistDescription = "";
    String listType = "ARTIST";
    ArrayList<SearchTerms> savedSearches = new ArrayList<>();
    private boolean backButtonPressed = false;

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_all) {
            String dialogText;
            if (listType.equals("FOLDERSEARCHRESULTS")) {
                // getSearchFolderTracks only appends, so the list must be cleared first or each
                // tap would add the folder's tracks again. addAllTracksToQueue later queues
                // exactly this list, so it is only filled once this dialog has been built.
                searchFolderTracks.clear();
                getSearchFolderTracks(nodeClicked);
                dialogText = "Add All Tracks (" + searchFolderTracks.size() + ") to Queue?";
            } else if (listType.equals("SEARCHRESULTS")) {
                dialogText = "Add All Tracks (" + searchResultsTracks.size() + ") to Queue?";
            } else if ((searchTracks.size() > 0) && (searchTracks.get(0).getPath().equals("JBP-ALBUMS"))) {
                // Album lists start with two header rows that are not tracks, so they are left out
                // of the count. For example, 12 entries give "Add All Tracks (10)", which matches
                // the 10 tracks addAllTracksToQueue inserts after dropping both headers.
                dialogText = "Add All Tracks (" + (searchTracks.size() - 2) + ") to Queue?";
            } else {
                dialogText = "Add All Tracks (" + searchTracks.size() + ") to Queue?";
            }
            CustomAddAllDialog cdd = new CustomAddAllDialog(Jukebox.this, dialogText, addAllListener);
            cdd.show();
        }
        if (id == R.id.action_search) {
            // The layout slides back to its resting position and is only made visible when the
            // animation ends.
            layoutSearch.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layoutSearch.setVisibility(View.VISIBLE);
                }
            });
            // The flag marks a search layout that was opened just now.
            searchLayoutJustOpened = true;
            editSearch.requestFocus();
        }
        if (id == R.id.share) {
            // Every tap creates a new server. serverRunning reflects only the latest createServer
            // result.
            server = new NSDServer(this);
            serverRunning = server.createServer();

        }

        // Handled items also fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so its items can be changed after inflation.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add-all state is applied again each time the menu is about to be shown.
        setAddAllEnabled(addAllEnabled);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after every onRestart, so the null check binds and starts the service
        // only once per activity instance. Starting it as well as binding keeps it running after
        // unbindService.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
        System.out.println("Jukebox: OnStart() called.");

    }


    @Override
    protected void onRestart() {
        super.onRestart();
        initialAlbumArtLoad = true;
        // While npArtistSearch is set, no list is restored on restart.
        if (!npArtistSearch) {
            // The in-memory search stack is tried first. Saved preferences are used only when the
            // stack is empty.
            if (savedSearches.size() > 0) {
                System.out.println("Get last search from savedSearches.");
                SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 1);
                listDescription = lastSearch.getListDescription();
                sublistDescription = lastSearch.getSublistDescription();
                similarArtistsFromApi = lastSearch.getSimilarArtists();
                searchType = lastSearch.getSearchType();
                // The folder node is restored only for folder searches. For other types
                // nodeClicked keeps its current value.
                if (searchType.equals("FolderClicked")) {
                    nodeClicked = lastSearch.getNode();
                }
                System.out.println("SearchType: " + lastSearch.getSearchType() + " Search String: " + lastSearch.getSearchString());
                performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
            } else {
                System.out.println("Get last search from saved Prefs.");
                // Unlike initializeList, this branch does not read sublistDescription, so it keeps
                // its current value.
                SharedPreferences prefs = this.getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE);


                searchType = prefs.getString("searchType", "AllArtists");
                listDescription = prefs.getString("listDescription", "All Artists");

                // Splitting an empty preference gives one empty element, not an empty array. So
                // similarArtistsFromApi always ends up with at least one entry.
                String[] simArtistSplit = prefs.getString("similarArtists", "").split("\t");
                similarArtistsArtist = prefs.getString("similarArtistsArtist", "");
                similarArtistsFromApi = new ArrayList<>();
                for (String simArtist : simArtistSplit) {
                    similarArtistsFromApi.add(simArtist);
                }

                if (savedSearches.size() > 0) {
                    performSearch(prefs.getString("searchString", ""), prefs.getString("genre", null), searchType, false);
                } else {
                    performSearch(prefs.getString("searchString", ""), prefs.getString("genre", null), searchType, true);
                }
            }
        }
        System.out.println("Jukebox: OnRestart() called.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Jukebox: OnResume() called.");
    }

    @Override
    protected void onStop() {
        System.out.println("Jukebox: OnStop() called.");
        super.onStop();
    }

    public void onBackPressed() {
        if (drawerOpened) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (savedSearches.size() > 1) {
            // Restore the entry before the current one and drop the current one. The restored
            // entry stays on the stack as the new current list.
            SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 2);
            savedSearches.remove(savedSearches.size() - 1);
            listDescription = lastSearch.getListDescription();
            sublistDescription = lastSearch.getSublistDescription();
            similarArtistsFromApi = lastSearch.getSimilarArtists();
            searchType = lastSearch.getSearchType();
            if (searchType.equals("FolderClicked")) {
                nodeClicked = lastSearch.getNode();
            }
            System.out.println("Back button: " + lastSearch.getSearchString() + "search type: " + lastSearch.getSearchType());
            performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
            backButtonPressed = true;
        } else {
            moveTaskToBack(true);
        }

    }

    @Override
    protected void onDestroy() {
        // Preferences are written before the service is unbound and stopped.
        putSavedPrefs();
        if (musicConnection != null) {
            System.out.println("Unbinding music service");
            unbindService(musicConnection);
        }
        stopService(playIntent);
        // The static reference outlives the activity, so it is cleared once the service is
        // stopped.
        musicSrv = null;
        System.out.println("Jukebox: OnDestroy() called.");

        super.onDestroy();
    }

    /**
     * When nothing has been saved, the first list is all artists.
     */
    private void initializeList() {
        SharedPreferences prefs = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        searchType = prefs.getString("searchType", "AllArtists");
        listDescription = prefs.getString("listDescription", "All Artists");
        sublistDescription = prefs.getString("sublistDescription", "");

        // As in onRestart, a missing value still yields a single empty entry in
        // similarArtistsFromApi.
        String[] simArtistSplit = prefs.getString("similarArtists", "").split("\t");
        similarArtistsFromApi = new ArrayList<>();
        for (String simArtist : simArtistSplit) {
            similarArtistsFromApi.add(simArtist);
        }
        System.out.println("Similar Artists Size:" + similarArtistsFromApi.size());

        performSearch(prefs.getString("searchString", ""), prefs.getString("genre", null), searchType, true);
        // After a restored full search, the search is also pushed onto savedSearches with the
        // stored search string.
        if (searchType.equals("FullSearch")) {
            System.out.println("Saving search in onCreate");
            saveLastSearch(prefs.getString("searchString", ""), null, "FullSearch", true, null);
        }
    }


    ArrayList<Track> searchFolderTracks = new ArrayList<>();

    // Collects the tracks of a folder node and all of its subfolders.
    private void getSearchFolderTracks(MusicNode currentNode) {
        searchFolderTracks.addAll(currentNode.getTracklist());
        for (MusicNode node : currentNode.getChildNodes()) {
            getSearchFolderTracks(node);
        }
    }

    ArrayList<Track> searchResultsTracks = new ArrayList<>();

    /**
     * The source list is chosen the same way as the count in the add-all dialog, so the toast
     * matches the number that dialog promised.
     */
    private void addAllTracksToQueue(boolean clearQueue, boolean shuffle) {
        ArrayList<Track> tempList = new ArrayList<>();
        if (clearQueue)
            musicSrv.clearQueue();

        if (listType.equals("FOLDERSEARCHRESULTS")) {
            musicSrv.insertManyTracksToQueue(searchFolderTracks);
            Toast.makeText(this, searchFolderTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else if (listType.equals("SEARCHRESULTS")) {
            musicSrv.insertManyTracksToQueue(searchResultsTracks);
            Toast.makeText(this, searchResultsTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else if (searchTracks.size() > 0 && searchTracks.get(0).getPath().equals("JBP-ALBUMS")) {
            // The album list starts with two header entries that are not tracks.
            tempList.addAll(searchTracks);
            tempList.remove(0);
            tempList.remove(0);
            musicSrv.insertManyTracksToQueue(tempList);
            Toast.makeText(this, tempList.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else {
            musicSrv.insertManyTracksToQueue(searchTracks);
            Toast.makeText(this, searchTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        }

        // Shuffling runs after insertion so the newly added tracks are part of the shuffle.
        if (shuffle)
            musicSrv.addAllShuffleQueue();
    }

    public static String similarArtistsArtist = "";
    public static ArrayList<String> similarArtistsFromApi;

    public static boolean npArtistSearch = false;


    /**
     * The flags come in a different order from addAllTracksToQueue: shuffle first, then
     * clearQueue.
     */
    private void addAllSimilarToQueue(boolean shuffle, boolean clearQueue, boolean includeArtist) {
        // Only artists on the device are kept, and placeholder rows are skipped. Header and "add
        // all" rows are recognised by marker strings stored in lastPlayed.
        ArrayList<Artist> tempList = new ArrayList<>();
        for (Artist tempArtist : searchArtists) {
            if (tempArtist.isOnDevice() && !tempArtist.getLastPlayed().equals("OnDeviceHeader") && !tempArtist.getLastPlayed().equals("NotOnDeviceHeader") && !tempArtist.getLastPlayed().equals("AddAllItem")) {
                tempList.add(tempArtist);
            }
        }
        String origArtist;
        // When set, the source artist's own tracks are requested together with those of the
        // similar artists. Otherwise an empty name is passed.
        if (includeArtist) {
            origArtist = similarArtistsArtist;
        } else {
            origArtist = "";
        }
        ArrayList<Track> similarArtistsTracks = dbHandler.getSimilarArtistsTracks(tempList, origArtist);


        if (clearQueue)
            musicSrv.clearQueue();

        musicSrv.insertManyTracksToQueue(similarArtistsTracks);
        Toast.makeText(this, similarArtistsTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();

        if (shuffle)
            musicSrv.addAllShuffleQueue();
    }
}
