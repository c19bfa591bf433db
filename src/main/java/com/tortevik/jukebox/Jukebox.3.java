package com.tortevik.jukebox;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tortevik.jukebox.asynctasks.GetSimilarArtists;
import com.tortevik.jukebox.dialogs.CustomAddAllSimilarDialog;
import com.tortevik.jukebox.dialogs.CustomDialogBrowseOptions;
import com.tortevik.jukebox.dialogs.CustomDialogPartyMode;
import com.tortevik.jukebox.dialogs.CustomDialogSimilarArtistsSettings;
import com.tortevik.jukebox.dialogs.CustomDialogThemeSettings;
import com.tortevik.jukebox.dialogs.HSVColorPickerDialog;
import com.tortevik.jukebox.objects.UsageData;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.File;
import java.util.Arrays;

/**
 * Main jukebox activity: browsing, searching and the now-playing bar.
 */
public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    // User Data
    public static UsageData usageData = new UsageData();
    /**
     * These defaults hold only until onCreate loads the saved preferences.
     */
    public static String prefsTheme = "dark";
    public static Theme theme = new Theme(prefsTheme);
    /**
     * A value of 0 means no custom colour was picked.
     */
    public static int selectedHeaderColor = 0;
    public static int selectedIconColor = 0;
    public static int selectedTextColor = 0;

    //Last.fm settings and strings
    public static String lastfmUsername;
    public static String lastfmPassword;

    /**
     * Cleared whenever adding a track to an empty queue starts playback.
     */
    static boolean playbackPaused = false;
    public static boolean rebuildDrawer = false;
    public static String similarArtistsArtist = "";
    public static Boolean addAllShuffle = false;

    public static boolean doScrobble = false;
    public static boolean npArtistSearch = false;
    public static String dialogAlbumSearch = "";
    public static String dialogArtistSearch = "";
    public static String dialogGenreArtistsSearch = "";
    public static String dialogGenreTracksSearch = "";
    public static boolean partyModeEnabled = false;
    public static boolean executeMenuOption = false;

    public static Resources jukeboxResources;
    public static String clickedPlaylistName = "";
    CustomDialogAddToPlaylist.myOnClickListener addtoplaylistListener;
    CustomAddAllDialog.myOnClickListener addAllListener;
    CustomAddAllSimilarDialog.myOnClickListener addAllSimilarListener;
    CustomDialogSimilarArtistsSettings.myOnClickListener simArtistSettingsListener;
    CustomDialogRating.myOnClickListener ratingDialogListener;
    CustomDialogThemeSettings.myOnClickListener themeSettingsListener;
    CustomDialogGenre.myOnClickListener genreDialogListener;
    CustomDialogSaveAs.myOnClickListener saveasListener;
    CustomDialogRenamePlaylist.myOnClickListener renameListener;
    CustomDialogScrobbleSettings.myOnClickListener scrobbleSettingsListener;
    CustomDialogSongClass.myOnClickListener myListener;
    CustomDbUpdateDialog.myOnClickListener dbUpdateListener;
    CustomDialogBrowseOptions.myOnClickListener browseOptionsListener;
    CustomDialogArtistClass.myOnClickListener artistListener;
    CustomYesNoDialog.myOnClickListener yesnoListener;
    CustomDialogPlaylistClass.myOnClickListener playlistDialogListener;
    CustomDialogPartyMode.myOnClickListener partyModeListener;
    CustomDialogFilePicker.myOnClickListener filePickerListener;
    String yesnoType;
    Artist artistClicked;
    /**
     * Starts as an empty node, so it is never null before the first folder click.
     */
    MusicNode nodeClicked = new MusicNode("");
    Genre genreClicked;
    Track songClicked;
    String[] browseOptions;
    public Playlist selectedPlaylist;

    //Layout objects
    LinearLayout layoutSearch;
    ListView listTracks;
    EditText editSearch;
    ImageButton imgbtnCloseSearch;
    private Toolbar toolbar;
    TextView txtTabBrowse, txtTabManageQueue, txtTabNowPlaying;
    LinearLayout layoutTabManage, layoutBrowse, layoutTabBrowse, layoutTabNowPlaying;
    View tablineBrowse, tablineManageQueue, tablineNowPlaying;
    RelativeLayout layoutNowPlay;

    DrawerLayout mDrawerLayout;
    NavigationDrawerFragment drawerFragment;

    ImageView imgNpArt;
    TextView txtNpArtist, txtNpTitle;
    ImageButton imgbtnNext, imgbtnPrev, imgbtnPlay;

    /**
     * Holds the search text when an artist row is opened, and is used to save a full search on
     * scroll.
     */
    private String savedSearchText = "";

    //Helpful Variables
    public boolean onCreateCalled = true;
    public boolean getStats = false;

    //dbHandler
    MyDBHandler dbHandler;

    private Context context;

    //Image caching
    public static LruCache<String, Bitmap> memoryCache;
    public static LruCache<String, Bitmap> artistCache;
    public static LruCache<String, Bitmap> albumCache;
    /**
     * Each of the three LruCaches gets a tenth of maxMemory, three tenths in all. The unit must
     * match sizeOf, which counts kilobytes: for maxMemory 65536, each cache holds up to 6553 KB.
     */
    final int cacheSize = maxMemory / 10;

    private boolean firstRun = false;
    public static MusicService musicSrv;
    public static Settings settings;

    String searchType = "ARTIST";
    String listDescription = "";
    String sublistDescription = "";
    String listType = "ARTIST";
    /**
     * While true, taps on list items are ignored.
     */
    boolean threadRunning = false;
    private int artistSelected = 0;
    private boolean uploadData = false;

    boolean searchLayoutJustOpened = false;
    boolean searchSaved = false;

    private Intent dbIntent;

    LinearLayoutManager browseLayoutManager;
    RecyclerView recyclerBrowseOptions;
    RecyclerBrowseOptionsAdapter.browseOptionClick browseOptionListener;
    ImageView imgDropDown;

    /**
     * Raised by a long press so that the click which follows it is ignored.
     */
    boolean listLongClicked = false;
    public String m3uPlaylistSelectedName;
    public static String m3uPlaylistSelected;
    public boolean playAddedSongSuccess = true;

    Handler navdrawertimerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_appbar);

        // This order is the order of the options strip. A click passes the option's display text
        // to executeMenuOption.
        browseOptions = new String[]{getResources().getString(R.string.artists),
                getResources().getString(R.string.songs),
                getResources().getString(R.string.genres),
                getResources().getString(R.string.years),
                getResources().getString(R.string.folders),
                getResources().getString(R.string.playlists),
                getResources().getString(R.string.albums),
                getResources().getString(R.string.mostplayedartists),
                getResources().getString(R.string.mostplayedsongs)
        };

        context = this;

        listTracks = (ListView) findViewById(R.id.listTracks);
        listTracks.setFastScrollEnabled(true);
        settings = new Settings(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
        imgbtnCloseSearch = (ImageButton) findViewById(R.id.imgbtnCloseSearch);
        editSearch = (EditText) findViewById(R.id.editSearch);
        tablineBrowse = (View) findViewById(R.id.tablineBrowse);
        tablineManageQueue = (View) findViewById(R.id.tablineManageQueue);
        tablineNowPlaying = (View) findViewById(R.id.tablinePlaying);
        layoutTabManage = (LinearLayout) findViewById(R.id.layoutTabManageQueue);
        layoutTabBrowse = (LinearLayout) findViewById(R.id.layoutTabBrowse);
        layoutTabNowPlaying = (LinearLayout) findViewById(R.id.layoutTabNowPlaying);
        layoutBrowse = (LinearLayout) findViewById(R.id.layoutBrowse);
        txtTabBrowse = (TextView) findViewById(R.id.txtTabBrowse);
        txtTabNowPlaying = (TextView) findViewById(R.id.txtTabNowPlaying);
        txtTabManageQueue = (TextView) findViewById(R.id.txtTabManageQueue);

        recyclerBrowseOptions = (RecyclerView) findViewById(R.id.recyclerBrowseOptions);
        browseLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerBrowseOptions.setLayoutManager(browseLayoutManager);
        imgDropDown = (ImageView) findViewById(R.id.imgDropDown);

        browseOptionListener = new RecyclerBrowseOptionsAdapter.browseOptionClick(){

            @Override
            public void onBrowseOptionClick(String item) {
                System.out.println("I got the click " + item);
                // layoutBrowseOpen is cleared before closing, so the next tab press opens the
                // panel again.
                layoutBrowseOpen = false;
                closeLayoutBrowse();

                executeMenuOption(item);
            }
        };

        // Arrays.asList gives a fixed-size list backed by browseOptions.
        RecyclerBrowseOptionsAdapter browseAdapter = new RecyclerBrowseOptionsAdapter(this, browseOptionListener, Arrays.asList(browseOptions));
        recyclerBrowseOptions.setAdapter(browseAdapter);

        recyclerBrowseOptions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("Touching. setting timer to 0");
                // Any touch on the options strip resets layoutBrowseTimer to 0. Returning false
                // lets the RecyclerView still scroll and deliver clicks.
                layoutBrowseTimer = 0;

                return false;
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        View npBarView = (View) findViewById(R.id.np_bar);
        imgNpArt = (ImageView) npBarView.findViewById(R.id.imgNpArt);
        imgbtnNext = (ImageButton) npBarView.findViewById(R.id.imgbtnNext);
        imgbtnPrev = (ImageButton) npBarView.findViewById(R.id.imgbtnPrev);
        imgbtnPlay = (ImageButton) npBarView.findViewById(R.id.imgbtnPlay);
        txtNpArtist = (TextView) npBarView.findViewById(R.id.txtNpArtist);
        txtNpTitle = (TextView) npBarView.findViewById(R.id.txtNpTitle);
        layoutNowPlay = (RelativeLayout) npBarView.findViewById(R.id.layoutNowPlay);

        dbHandler = new MyDBHandler(this, null, null, 1);

        jukeboxResources = getResources();


        firstRun = dbHandler.isFirstRun();

        // On a first run without storage permission, only the request is made. firstRun then stays
        // true, and the directory dialog is not shown here.
        if (firstRun){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestExtStoragePermission();
            } else {
                //If first run, we want the user to pick a directory or directories.
                CustomDialogFirstRun cdd = new CustomDialogFirstRun(this);
                // The first-run dialog cannot be dismissed by back or an outside tap, so a music
                // directory has to be chosen.
                cdd.setCancelable(false);
                cdd.setCanceledOnTouchOutside(false);
                cdd.show();

                firstRun = false;
            }
        }

        memoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in kilobytes, so a 500x500 ARGB_8888 bitmap (1,000,000
                // bytes) counts as 976. Bitmaps under 1024 bytes count as 0 through integer
                // division.
                return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
            }
        };

        artistCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
            }
        };

        albumCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
            }
        };

        imgNpArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("jb(np)", "artclick");

                npArtistSearch = true;
            }
        });

        imgbtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("jb(np)", "play");

                // A tap pauses only when a track is playing and not already paused, and only if
                // the pause button is enabled in settings. In every other state it calls go().
                if (musicSrv.isPlaying() && !musicSrv.isPaused()){
                    if (settings.isPauseButtonEnabled()) {
                        musicSrv.pausePlayer();
                    } else {
                        Toast.makeText(Jukebox.this, "Pause button disabled.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    musicSrv.go();
                }
            }
        });

        imgbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Next track
                usageData.addUserAction("jb(np)", "next");

                // When prev/next is disabled in settings, both buttons only show a toast.
                if (settings.isPrevNextEnabled()){
                    musicSrv.playNext();
                } else {
                    Toast.makeText(Jukebox.this, "Prev/Next buttons disabled.", Toast.LENGTH_LONG).show();
                }

            }
        });

        imgbtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Previous track
                usageData.addUserAction("jb(np)", "prev");

                if (settings.isPrevNextEnabled()){
                    musicSrv.playPrev();
                } else {
                    Toast.makeText(Jukebox.this, "Prev/Next buttons disabled.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        imgbtnCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("closeSRCH", "");

                // The search panel is hidden only when its slide animation finishes.
                layoutSearch.animate()
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Visibility becomes GONE here, after the animation, not when the
                                // button is pressed.
                                layoutSearch.setVisibility(View.GONE);
                            }
                        });
            }
        });

        editSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on the search field clears its text.
                editSearch.setText("");
            }
        });

        layoutNowPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("jb->np", "");
                startActivity(new Intent(Jukebox.this, NowPlaying.class));
            }
        });

        layoutTabNowPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("jb-np(t)", "");
                layoutNowPlayingTouched = false;
                txtTabNowPlaying.setTextColor(theme.getHeaderPrimaryTextColor());
                tablineNowPlaying.setBackgroundColor(theme.getIconColor());
                startActivity(new Intent(Jukebox.this, NowPlaying.class));

            }
        });

        // The first touch dims the tab to 70% alpha. The flag keeps later move events from
        // repeating it, and the click handler restores the colours and clears the flag.
        layoutTabNowPlaying.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If a touch ends without a click, the tab stays dimmed until the next click
                // resets it.
                if (!layoutNowPlayingTouched) {
                    System.out.println("browse touched");
                    layoutNowPlayingTouched = true;
                    txtTabNowPlaying.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineNowPlaying.setBackgroundColor(JukeboxUtils.adjustAlpha(theme.getIconColor(), 0.7f));
                }
                // Returning false leaves the touch unconsumed, so the tab's click listener still
                // runs.
                return false;
            }
        });

        layoutTabBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("Brws(t)->OpenLayout", "");

                layoutBrowseTouched = false;
                imgDropDown.setImageDrawable(theme.getIconDrawable("dropdown"));
                txtTabBrowse.setTextColor(theme.getHeaderPrimaryTextColor());
                tablineBrowse.setBackgroundColor(theme.getIconColor());
                // The browse tab toggles the options panel. Opening it hides the search panel
                // first, so both are never visible together.
                if (layoutBrowseOpen) {
                    layoutBrowseOpen = false;
                    closeLayoutBrowse();
                } else {
                    if (layoutSearch.getVisibility() == View.VISIBLE) {
                        layoutSearch.setVisibility(View.GONE);
                    }
                    layoutBrowseOpened = true;

                    layoutBrowseOpen = true;
                    layoutBrowse.animate()
                            .translationY(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The panel is made visible only after the slide animation
                                    // ends.
                                    layoutBrowse.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        });

        layoutTabBrowse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!layoutBrowseTouched) {
                    System.out.println("browse touched");
                    layoutBrowseTouched = true;
                    imgDropDown.setImageDrawable(theme.getIconDrawable("dropdowntouched"));
                    txtTabBrowse.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineBrowse.setBackgroundColor(JukeboxUtils.adjustAlpha(theme.getIconColor(), 0.7f));
                }
                return false;
            }
        });

        layoutTabManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageData.addUserAction("jb->mq(t)", "");
                layoutManageTouched = false;
                txtTabManageQueue.setTextColor(theme.getHeaderPrimaryTextColor());
                tablineManageQueue.setBackgroundColor(theme.getIconColor());
                startActivity(new Intent(Jukebox.this, ManageQueue.class));
            }
        });

        layoutTabManage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!layoutManageTouched) {
                    System.out.println("browse touched");
                    layoutManageTouched = true;
                    txtTabManageQueue.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineManageQueue.setBackgroundColor(JukeboxUtils.adjustAlpha(theme.getIconColor(), 0.7f));
                }
                return false;
            }
        });

        listTracks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list hides the soft keyboard. Returning false still lets the list
                // scroll and take clicks.
                View view = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        listTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                //hide soft keyboard
                View view = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // onItemLongClick returns false, so a long press also delivers a normal click
                // afterwards. The long-click handler raises listLongClicked, and that one trailing
                // click is swallowed here and the flag is cleared.
                if (!listLongClicked) {
                    // Item clicks are ignored entirely while threadRunning is true.
                    if (!threadRunning) {
                        if (listType.equals("FOLDERSEARCHRESULTS")){
                            FolderResult clickedItem = (FolderResult) listTracks.getItemAtPosition(myItemInt);

                            String itemType = clickedItem.getType();

                            switch (itemType){
                                case "Folder":
                                    //this is a folder
                                    nodeClicked = clickedItem.getNode();

                                    searchType = "FolderClicked";
                                    listDescription = nodeClicked.getNodeName();
                                    sublistDescription = nodeClicked.getTrackCount() + " Tracks";
                                    performSearch("", null, searchType, true);


                                    break;
                                case "Track":
                                    //this is a track
                                    boolean viewingArtist = false;
                                    boolean viewingAlbum = false;

                                    songClicked = clickedItem.getTrack();

                                    // Album art is looked up in memoryCache by album name, and may
                                    // be null when not cached.
                                    CustomDialogSongClass cdd = new CustomDialogSongClass(Jukebox.this, songClicked, myListener, viewingArtist, viewingAlbum, memoryCache.get(songClicked.getAlbum()), dbHandler);
                                    cdd.show();


                                    break;
                            }

                        }
                        // This check is separate from the folder-results one above. When it fails,
                        // the listType switch below also runs, using whatever listType holds at
                        // that point.
                        if (listType.equals("SEARCHRESULTS")){
                            SearchResult clickedItem = (SearchResult) listTracks.getItemAtPosition(myItemInt);

                            String itemType = clickedItem.getType();

                            switch (itemType) {
                                case "ARTIST":
                                    //this is an artist
                                    Artist selectedArtist = clickedItem.getArtist();
                                    artistSelected = myItemInt;
                                    savedSearchText = editSearch.getText().toString();

                                    searchType = "ArtistTracks";
                                    listDescription = selectedArtist.getArtist();
                                    sublistDescription = "";
                                    performSearch(selectedArtist.getArtist(), null, searchType, true);

                                    break;
                                case "TRACK":
                                    //this is a track

                                    boolean viewingArtist = false;
                                    boolean viewingAlbum = false;

                                    // In search results, album context is taken from the list
                                    // heading: it counts only when listDescription contains "View
                                    // Album:".
                                    if (!listDescription.contains("View Album:")) {
                                        viewingAlbum = false;
                                    } else {
                                        viewingAlbum = true;
                                    }
                                    songClicked = clickedItem.getTrack();

                                    CustomDialogSongClass cdd = new CustomDialogSongClass(Jukebox.this, songClicked, myListener, viewingArtist, viewingAlbum, memoryCache.get(songClicked.getAlbum()), dbHandler);
                                    cdd.show();

                                    break;
                            }


                        } else {

                            switch (listType) {
                                case "ARTIST":
                                    //this is an artist
                                    Artist selectedArtist = (Artist) listTracks.getItemAtPosition(myItemInt);
                                    // A lastPlayed value of "AddAllItem" marks the add-all row of
                                    // a similar-artists list, not a real artist. That row opens
                                    // the add-all dialog for similarArtistsArtist instead of a
                                    // track search.
                                    if (!selectedArtist.getLastPlayed().equals("AddAllItem")) {

                                        artistSelected = myItemInt;
                                        savedSearchText = editSearch.getText().toString();

                                        searchType = "ArtistTracks";
                                        listDescription = selectedArtist.getArtist();
                                        sublistDescription = selectedArtist.getTrackCount() + " Tracks";
                                        performSearch(selectedArtist.getArtist(), null, searchType, true);
                                    } else {
                                        CustomAddAllSimilarDialog cdd = new CustomAddAllSimilarDialog(Jukebox.this, similarArtistsArtist, addAllSimilarListener);
                                        cdd.show();
                                    }

                                    break;
                                case "SONG":
                                    //this is a song
                                    songClicked = (Track) listTracks.getItemAtPosition(myItemInt);

                                    // The paths "JBP-ALBUMS" and "JBP-SIMILAR" mark pseudo rows in
                                    // a track list. They open the artist's albums or similar
                                    // artists, not the song dialog.
                                    if (songClicked.getPath().equals("JBP-ALBUMS")) {
                                        searchType = "ArtistAlbums";
                                        sublistDescription = "Albums";
                                        listDescription = songClicked.getArtist() + ":";

                                        performSearch(songClicked.getArtist(), null, searchType, true);
                                    } else if (songClicked.getPath().equals("JBP-SIMILAR")) {
                                        searchType = "SimilarArtists";
                                        listDescription = songClicked.getArtist() + ":";
                                        sublistDescription = "Similar Artists";

                                        usageData.setSimilarArtistsSearch(usageData.getSimilarArtistsSearch() + 1);
                                        performSearch(songClicked.getArtist(), null, searchType, true);
                                    } else {
                                        boolean viewingArtist = false;
                                        boolean viewingAlbum = false;

                                        // viewingArtist is true only while the list came from an
                                        // ArtistTracks search, and viewingAlbum only for
                                        // AlbumTracks.
                                        if (!searchType.equals("ArtistTracks")) {
                                            viewingArtist = false;
                                        } else {
                                            viewingArtist = true;
                                        }

                                        if (!searchType.equals("AlbumTracks")) {
                                            viewingAlbum = false;
                                        } else {
                                            viewingAlbum = true;
                                        }
                                        CustomDialogSongClass cdd = new CustomDialogSongClass(Jukebox.this, songClicked, myListener, viewingArtist, viewingAlbum, memoryCache.get(songClicked.getAlbum()), dbHandler);
                                        cdd.show();
                                    }

                                    break;
                                case "YEARS":
                                    //this is a year
                                    searchType = "YearTracks";
                                    Year year = (Year) listTracks.getItemAtPosition(myItemInt);
                                    listDescription = year.getYear();
                                    sublistDescription = year.getCount() + " Tracks";
                                    performSearch(year.getYear(), null, searchType, true);

                                    break;
                                case "ALBUMS":
                                    //this is an album
                                    searchType = "AlbumTracks";
                                    Album album = (Album) listTracks.getItemAtPosition(myItemInt);
                                    listDescription = album.getAlbumTitle();
                                    sublistDescription = album.getCount() + " Tracks";
                                    performSearch(album.getAlbumTitle(), null, searchType, true);

                                    break;
                                case "GENRES":
                                    //this is a genre
                                    genreClicked = (Genre) listTracks.getItemAtPosition(myItemInt);

                                    CustomDialogGenre cdd = new CustomDialogGenre(Jukebox.this, genreClicked, genreDialogListener);
                                    cdd.show();

                                    break;
                                case "PLAYLISTS":
                                    //this is a playlist
                                    System.out.println("Playlist clicked");
                                    selectedPlaylist = (Playlist) listTracks.getItemAtPosition(myItemInt);

                                    searchType = "PlaylistTracks";
                                    listDescription = "Playlist: " + selectedPlaylist.getPlaylist();
                                    sublistDescription = selectedPlaylist.getPlaylist();

                                    performSearch(selectedPlaylist.getPlaylist(), null, searchType, true);

                                    break;

                                case "FOLDERS":
                                    //this is a folder

                                    FolderResult clickedResult = (FolderResult) listTracks.getItemAtPosition(myItemInt);
                                    nodeClicked = clickedResult.getNode();

                                    searchType = "FolderClicked";
                                    listDescription = nodeClicked.getNodeName();
                                    sublistDescription = nodeClicked.getTrackCount() + " Tracks";
                                    performSearch("", null, searchType, true);

                                    break;
                                case "BROWSINGOPTIONS":
                                    //this is one of the browsing options selected.
                                    String browsingOptionClicked = (String) listTracks.getItemAtPosition(myItemInt);
                                    executeMenuOption(browsingOptionClicked);
                                    break;
                            }
                        }
                    }
                } else {
                    listLongClicked = false;
                }
            }
        });

        listTracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                listLongClicked = true;

                switch (listType) {
                    case "SONG":
                        //this is a song
                        Track trackToAdd = (Track) listTracks.getItemAtPosition(position);
                        // Rows with the "JBP-ALBUMS" path are not queued on long press.
                        if (!trackToAdd.getPath().equals("JBP-ALBUMS")) {
                            int whenPlay = musicSrv.addTrackToQueue(trackToAdd, false);

                            // A queue size of 1 right after adding means the queue was empty.
                            // Playback is started only then, and any paused state is cleared.
                            if (musicSrv.getQueueSize() == 1){
                                playAddedSongSuccess = musicSrv.playSong();
                                if (playbackPaused) playbackPaused = false;
                            }

                            // Here the count is shown as returned: whenPlay 3 reads "after 3
                            // other(s)". A value of 1 or less reads "Will play next."
                            if (whenPlay > 1) {
                                Toast.makeText(Jukebox.this, "Track: " + trackToAdd.getTitle() + " added. Will play after " + whenPlay + " other(s).", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Jukebox.this, "Track: " + trackToAdd.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;
                    case "ARTIST":
                        if (settings.isLongPressAddAllEnabled()) {
                            artistClicked = (Artist) listTracks.getItemAtPosition(position);

                            CustomDialogArtistClass cdd = new CustomDialogArtistClass(Jukebox.this, artistClicked, artistListener);
                            cdd.show();
                        } else {
                            Toast.makeText(Jukebox.this, "This action is currently disabled. Enable it in Settings...", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case "FOLDERSEARCHRESULTS":
                        FolderResult resultClicked = (FolderResult) listTracks.getItemAtPosition(position);
                        if (resultClicked.getType().equals("Track")){
                            Track trackFromResult = resultClicked.getTrack();
                            int whenPlay = musicSrv.addTrackToQueue(trackFromResult,false);

                            if (musicSrv.getQueueSize() == 1){
                                playAddedSongSuccess = musicSrv.playSong();
                                if (playbackPaused) playbackPaused = false;
                            }

                            if (whenPlay > 1) {
                                Toast.makeText(Jukebox.this, "Track: " + trackFromResult.getTitle() + " added. Will play after " + whenPlay + " other(s).", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Jukebox.this, "Track: " + trackFromResult.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                            }

                        }
                        break;
                }
                // Returning false lets the item click fire after the long press too.
                // listLongClicked makes the click handler ignore that click.
                return false;
            }
        });

        listTracks.setOnScrollListener( new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Only a change of the first visible row counts as a scroll. mLastFirstVisibleItem
                // starts at 0, so a list shown at the top does not trigger it.
                if ((mLastFirstVisibleItem < firstVisibleItem) || (mLastFirstVisibleItem > firstVisibleItem)) {

                    // A full search is saved once, on the first scroll after it. searchSaved
                    // blocks repeats until it is cleared.
                    if (searchType.equals("FullSearch") && !searchSaved) {
                        System.out.println("Saving Search in Scrolllistener");
                        saveLastSearch(savedSearchText, null, "FullSearch", true, null);
                        searchSaved = true;
                    }

                    if (!searchLayoutJustOpened) {
                    }
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        myListener = new CustomDialogSongClass.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "addToQueue":
                        usageData.addUserAction("Song_Add2Q", "");

                        //Add song to the queue and play if not playing.
                        int whenPlay = musicSrv.addTrackToQueue(songClicked, false);
                        if (musicSrv.getQueueSize() == 1){
                            playAddedSongSuccess = musicSrv.playSong();
                            if (playbackPaused) playbackPaused = false;
                        }

                        // whenPlay counts the new track itself, so whenPlay 3 is shown as "after 2
                        // other(s)". A value of 1 or less reads "Will play next."
                        if (whenPlay > 1) {
                            Toast.makeText(getBaseContext(), "Track: " + songClicked.getTitle() + " added. Will play after " + (whenPlay - 1) + " other(s).", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "Track: " + songClicked.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case "addToQueueNext":
                        // Adding as next neither starts playback nor shows a toast.
                        musicSrv.addTrackToQueue(songClicked, true);

                        break;
                    case "addToPlaylist":
                        usageData.addUserAction("Song_Add2P", "");

                        CustomDialogAddToPlaylist cdd = new CustomDialogAddToPlaylist(Jukebox.this, songClicked, dbHandler, addtoplaylistListener);
                        cdd.show();
                        break;
                    case "albumSearch":
                        searchType = "AlbumTracks";
                        listDescription = dialogAlbumSearch;
                        sublistDescription = "";
                        performSearch(dialogAlbumSearch, null, searchType, true);
                        break;
                    case "artistSearch":
                        searchType = "ArtistTracks";
                        listDescription = dialogArtistSearch;
                        sublistDescription = "";
                        performSearch(dialogArtistSearch, null, searchType, true);
                        break;
                    case "rateTrack":
                        CustomDialogRating cdd2 = new CustomDialogRating(Jukebox.this, songClicked, ratingDialogListener);
                        cdd2.show();

                        break;
                    case "playAll":
                        usageData.addUserAction("Song_PAll", "");

                        playAll(songClicked);
                        System.out.println("Play All");
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), "I am clicking the button in the dialog" + command, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };


        artistListener = new CustomDialogArtistClass.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "addAll":
                        musicSrv.addAllArtistTracksToQueue(artistClicked.getArtist());
                        Toast.makeText(Jukebox.this, "Artist: " + artistClicked.getArtist() + " all added.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        genreDialogListener = new CustomDialogGenre.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "ShowArtists":
                        usageData.addUserAction("GenreDialog", "ShowAr");

                        searchType = "GenreArtist";
                        listDescription = dialogGenreArtistsSearch;
                        sublistDescription = genreClicked.getCount() + " Artists";
                        performSearch("", dialogGenreArtistsSearch, searchType, true);
                        break;
                    case "ShowTracks":
                        usageData.addUserAction("GenreDialog", "ShowTr");

                        searchType = "GenreTracks";
                        listDescription = dialogGenreTracksSearch;
                        sublistDescription = genreClicked.getTrackCount() + " Tracks";
                        performSearch("", dialogGenreTracksSearch, searchType, true);

                        break;
                }
            }
        };

        addtoplaylistListener = new CustomDialogAddToPlaylist.myOnClickListener() {
            @Override
            public void onButtonClick(String message) {
                Toast.makeText(Jukebox.this, message, Toast.LENGTH_SHORT).show();
            }
        };

        yesnoListener = new CustomYesNoDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                // yesnoType tells a playlist-delete confirmation apart from the other yes/no uses.
                // It starts null, so it must be set before any yes/no dialog answers. It is reset
                // to "" once the delete answer is handled.
                if (yesnoType.equals("DeletePlaylist")) {
                    if (command.equals("YES")) {
                        // System playlists are removed through JukeboxUtils, and all others
                        // through the database handler.
                        if (dbHandler.isSystemPlaylist(clickedPlaylistName)){
                            JukeboxUtils.deleteSystemPlaylist(clickedPlaylistName, getApplicationContext());
                        } else {
                            dbHandler.deletePlaylist(clickedPlaylistName);
                        }

                        // These flags are raised after every playlist or party-mode change so the
                        // drawer and stats are refreshed.
                        rebuildDrawer = true;
                        getStats = true;
                        Toast.makeText(Jukebox.this, clickedPlaylistName + " deleted.", Toast.LENGTH_SHORT).show();
                    }

                    yesnoType = "";
                } else {
                    switch (command) {
                        case "YesSave":
                            doEndActions(true);
                            break;
                        case "YES":
                            doEndActions(false);
                            break;
                    }
                }
            }
        };

        addAllListener = new CustomAddAllDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                usageData.addUserAction("AddAll", command + "_" + addAllShuffle);

                switch (command) {
                    case "YesAddAll":
                        addAllTracksToQueue(false, addAllShuffle);
                        break;
                    case "YesAddAllClearQueue":
                        addAllTracksToQueue(true, addAllShuffle);
                        break;
                }
            }
        };

        addAllSimilarListener = new CustomAddAllSimilarDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command, Boolean includeArtist) {
                usageData.addUserAction("SimAr_AddAll", "");
                System.out.println("In on click Similar");

                boolean shuffle = false;
                boolean clearqueue = false;

                switch (command) {
                    case "ShuffleClear":
                        shuffle = true;
                        clearqueue = true;
                        break;
                    case "ShuffleNoClear":
                        shuffle = true;
                        clearqueue = false;
                        break;
                    case "NoShuffleClear":
                        shuffle = false;
                        clearqueue = true;
                        break;
                    case "NoShuffleNoClear":
                        shuffle = false;
                        clearqueue = false;
                        break;
                }

                // An unrecognised command leaves both shuffle and clear-queue false.
                addAllSimilarToQueue(shuffle, clearqueue, includeArtist);
            }
        };

        simArtistSettingsListener = new CustomDialogSimilarArtistsSettings.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                System.out.println("In on click Similar");
            }
        };

        partyModeListener = new CustomDialogPartyMode.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                usageData.addUserAction("partymode", command);
                if (command.equals("ON")) {
                    partyModeEnabled = true;
                    rebuildDrawer = true;
                    getStats = true;
                } else {
                    partyModeEnabled = false;
                    rebuildDrawer = true;
                    getStats = true;

                }
            }
        };

        filePickerListener = new CustomDialogFilePicker.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "LoadPlaylist":
                        // m3uPlaylistSelected must hold the picked file's path before LoadPlaylist
                        // arrives.
                        File playlistFile = new File(m3uPlaylistSelected);
                        m3uPlaylistSelectedName = playlistFile.getName();

                        createProgressDialog();

                        //Load the playlist on its own thread
                        new Thread(new PlaylistLoaderThread(dbHandler, playlistFile, musicSrv)).start();

                        rebuildDrawer = true;
                        getStats = true;
                        savePlaylistPath();

                        break;
                    case "LoadRatings":
                        readRatingsFile();

                    case "Cancel":
                        Toast.makeText(Jukebox.this, "Canceled.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        playlistDialogListener = new CustomDialogPlaylistClass.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "SetAsQueue":
                        usageData.addUserAction("pl-SetAS", clickedPlaylistName);

                        setAsQueue(clickedPlaylistName);

                        break;
                    case "AddToQueue":
                        //Add this playlist to the current queue

                        usageData.addUserAction("pl-Add2Q", clickedPlaylistName);

                        addToQueue(clickedPlaylistName);

                        break;
                    case "Delete":
                        //Delete this playlist

                        usageData.addUserAction("pl-Delete", clickedPlaylistName);

                        String dialogText = "Delete Playlist: " + clickedPlaylistName + "?";
                        yesnoType = "DeletePlaylist";
                        CustomYesNoDialog cdd = new CustomYesNoDialog(Jukebox.this, dialogText, yesnoListener, "DeletePlaylist");
                        cdd.show();

                        break;
                    case "Rename":
                        //Rename this playlist

                        usageData.addUserAction("pl-Rename", "");

                        CustomDialogRenamePlaylist renameDialog = new CustomDialogRenamePlaylist(Jukebox.this, clickedPlaylistName, renameListener);
                        renameDialog.show();

                        break;

                }
            }
        };

        renameListener = new CustomDialogRenamePlaylist.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String oldListName, String newListName) {
                switch (command) {
                    case "RenameList":
                        // The system-playlist test uses clickedPlaylistName, while the rename
                        // itself uses the names passed back by the dialog.
                        if (dbHandler.isSystemPlaylist(clickedPlaylistName)){
                            JukeboxUtils.renameSystemPlaylist(oldListName, newListName, getApplicationContext());
                        }else {
                            dbHandler.renamePlaylist(oldListName, newListName);
                        }

                        rebuildDrawer = true;
                        getStats = true;
                        Toast.makeText(Jukebox.this, "Playlist renamed.", Toast.LENGTH_SHORT).show();
                        break;

                }
            }
        };

        scrobbleSettingsListener = new CustomDialogScrobbleSettings.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String username, String password) {
                usageData.addUserAction("scrob", command);

                switch (command) {
                    case "EnableScrobbling":
                        // Credentials are kept in the static fields only on enable. Disabling
                        // leaves any earlier values in memory.
                        doScrobble = true;
                        lastfmUsername = username;
                        lastfmPassword = password;
                        saveScrobbleSettings(true, username, password);
                        Toast.makeText(Jukebox.this, "Last.fm scrobbling enabled", Toast.LENGTH_SHORT).show();
                        break;

                    case "DisableScrobbling":
                        doScrobble = false;
                        saveScrobbleSettings(false, username, password);
                        Toast.makeText(Jukebox.this, "Last.fm scrobbling disabled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        saveasListener = new CustomDialogSaveAs.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String listName) {
                switch (command) {
                    case "SaveList":
                        // Only an empty name is rejected; a name of spaces is accepted.
                        if (listName.length() > 0) {
                            new AsyncSaveQueue(listName, dbHandler).execute();

                            rebuildDrawer = true;
                            getStats = true;
                        } else {
                            Toast.makeText(Jukebox.this, "No name entered. Try Again.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "GetIntFromHex":
                        JukeboxUtils.outputTheme(listName);
                        System.out.println("Output Theme.");
                }
            }
        };

        browseOptionsListener = new CustomDialogBrowseOptions.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "SimilarArtists":
                        // Similar artists are fetched only while an artist's tracks are listed,
                        // because only then does listDescription hold the artist name.
                        if (searchType.equals("ArtistTracks")) {
                            System.out.println("Similar Artists: " + listDescription);
                            GetSimilarArtists asyncGetSimilar = new GetSimilarArtists(listDescription, dbHandler);
                            asyncGetSimilar.execute();
                        } else {
                            System.out.println("Incorrect searchType: " + searchType);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        themeSettingsListener = new CustomDialogThemeSettings.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String themeSettings) {

                usageData.addUserAction("themeSettings", command);

                switch (command) {
                    case "ApplySettings":
                        // Any value other than "light" or "dark" leaves prefsTheme as it was.
                        if (themeSettings.equals("light")){
                            prefsTheme = "light";
                        } else if (themeSettings.equals("dark")) {
                            prefsTheme = "dark";
                        }

                        // A custom preset is uploaded before saving and restarting, while the
                        // chosen colours are still in the static fields.
                        if (usageData.getThemePreset().contains("Custom")){
                           uploadCustomTheme();
                        }

                        saveThemeAndRestart();
                        break;
                    case "ColorPicker":
                        // Each picker starts from the stored colour and writes the choice straight
                        // into a static field. It takes effect when onCreate next builds the
                        // theme.
                        HSVColorPickerDialog cpd = new HSVColorPickerDialog( Jukebox.this, selectedHeaderColor, new HSVColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void colorSelected(Integer color) {
                                System.out.println("Selected color: " + color);
                                selectedHeaderColor = color;
                            }
                        });

                        cpd.setTitle("Pick a color");
                        cpd.show();

                        break;

                    case "IconColorPicker":
                        HSVColorPickerDialog iconcpd = new HSVColorPickerDialog( Jukebox.this, selectedIconColor, new HSVColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void colorSelected(Integer color) {
                                System.out.println("Selected icon color: " + color);
                                selectedIconColor = color;
                            }
                        });

                        iconcpd.setTitle("Pick Icon Color");
                        iconcpd.show();

                        break;

                    case "TextColorPicker":
                        HSVColorPickerDialog textcpd = new HSVColorPickerDialog( Jukebox.this, selectedTextColor, new HSVColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void colorSelected(Integer color) {
                                System.out.println("Selected text color: " + color);
                                selectedTextColor = color;
                            }
                        });

                        textcpd.setTitle("Pick Text Color");
                        textcpd.show();

                        break;
                }
            }
        };

        dbUpdateListener = new CustomDbUpdateDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command, boolean keepPlaycounts, boolean keepTrackEdits, boolean keepRatings) {
                usageData.addUserAction("DB-update", "");

                dbIntent = new Intent(Jukebox.this, DbUpdateService.class);

                // All three extras are always written, so the update service receives an explicit
                // true or false for each.
                if (keepPlaycounts) dbIntent.putExtra("keepPlaycounts", true); else dbIntent.putExtra("keepPlaycounts", false);
                if (keepTrackEdits) dbIntent.putExtra("keepTrackEdits", true); else dbIntent.putExtra("keepTrackEdits", false);
                if (keepRatings) dbIntent.putExtra("keepRatings", true); else dbIntent.putExtra("keepRatings", false);

                switch (command) {
                    case "UpdateDb":
                        // Without read permission, the service is not started. The permission is
                        // requested, and the user must start the update again.
                        if (ActivityCompat.checkSelfPermission(Jukebox.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(Jukebox.this, "Please enable READ_EXTERNAL_STORAGE permissions, and try again.", Toast.LENGTH_SHORT).show();
                            requestExtStoragePermission();
                        } else {

                            Toast.makeText(Jukebox.this, "Database Update started...", Toast.LENGTH_SHORT).show();
                            startService(dbIntent);
                        }

                        break;
                }
            }
        };

        ratingDialogListener = new CustomDialogRating.myOnClickListener() {
            @Override
            public void onButtonClick(String command, int rating) {
                usageData.addUserAction("SetRtng", songClicked.getArtist() + "_" + songClicked.getTitle() + "_" + rating);

                switch (command) {
                    case "SetRating":
                        break;
                    case "SaveRating":
                        // The database is written only when the rating changed and musicSrv is not
                        // null. The in-memory track is updated either way.
                        if (rating != songClicked.getRating()) {
                            if (musicSrv != null) dbHandler.saveRating(songClicked, rating);

                        } else {
                            System.out.println("Rating not changed");
                        }

                        songClicked.setRating(rating);
                        // This cast assumes the list is showing a TrackListArrayAdapter when a
                        // rating is saved.
                        TrackListArrayAdapter tlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                        tlAdapter.notifyDataSetChanged();

                        break;
                }
            }
        };

        editSearch.addTextChangedListener(editSearchWatcher);

        // The saved preferences must be read before the theme is rebuilt, so prefsTheme and the
        // custom colours come from storage rather than their defaults.
        getSavedPrefs();
        // The static theme created at class load always starts as "dark". It is replaced here once
        // the saved choice is known.
        theme = new Theme(prefsTheme);

        // A stored colour of 0 means "not chosen", and the theme default is kept. So fully
        // transparent black (0x00000000) can never be applied as a custom colour.
        if (selectedHeaderColor != 0){
            theme.setHeaderColor(selectedHeaderColor);
        }

        if (selectedIconColor != 0){
            theme.setIconColor(selectedIconColor);
        }

        if (selectedTextColor != 0){
            // One chosen text colour is applied to both the primary and secondary header text.
            theme.setHeaderPrimaryTextColor(selectedTextColor);
            theme.setHeaderSecondaryTextColor(selectedTextColor);
        }

        System.out.println("LC: " + theme.getLayoutColor());

        readRawThemes();
        getScrobbleSettings();

        getAppStats();
        saveUsageData();

        uploadData = true;
        onCreateCalled = true;

        // Both runnables are first posted with no delay, after the theme and listeners are in
        // place.
        timerHandler.postDelayed(timerRunnable, 0);
        navdrawertimerHandler.postDelayed(navdrawertimerRunnable, 0);
        ToolbarColorizeHelper.colorizeToolbar(toolbar, theme.getIconColor());
    }

    /**
     * These are used by the tab and browse-panel listeners set up in onCreate. Instance field
     * initialisers all run before onCreate, so their position in the class does not matter.
     */
    boolean layoutBrowseOpen = false;
    /**
     * Reset to 0 whenever the options strip is touched.
     */
    int layoutBrowseTimer = 0;
    boolean layoutBrowseOpened = false;
    boolean layoutBrowseTouched = false;
    boolean layoutNowPlayingTouched = false;
    boolean layoutManageTouched = false;
    Handler timerHandler = new Handler();
}
