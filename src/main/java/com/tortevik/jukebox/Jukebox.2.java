package com.tortevik.jukebox;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.tortevik.jukebox.asynctasks.GetSimilarArtists;
import com.tortevik.jukebox.objects.UsageData;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity polls the public static flags on a 500 ms tick. A flag set between ticks takes
 * effect on the next tick, and the tick resets it after acting.
 */
public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    public static String toastMessage;
    public static UsageData usageData = new UsageData();
    public static Theme theme = new Theme(Jukebox.prefsTheme);
    public static Settings settings;

    public static boolean autoAddComplete = false;
    public static int autoAddCount = 0;
    public static boolean rebuildDrawer = false;
    public static boolean dbUpdateFinished = false;
    public static boolean firstRunDone = false;
    /**
     * The tick only starts a fetch from IDLE and only consumes FETCHED or ERROR. A new fetch
     * starts only after the state is set back to IDLE.
     */
    public static String similarArtistsState = "IDLE";          // (IDLE | FETCHING | FETCHED | ERROR | DONE)
    public static int similarArtistsCount = 0;                  // holds total count of tracks added by a similar artist search
    public static String similarArtistsError = "";              // holds error message in case there is an error fetching or parsing similar artists
    public static String similarArtistsArtist = "";             // holds artist that we are getting similar artists for
    public static boolean ratingChanged = false;                // only notify when a rating is actually changed
    public static boolean playlistLoading = false;              // for the progress dialog
    public static boolean playlistLoaded = false;
    public static boolean scrobbleFail = false;                 // in case last.fm scrobble fails
    public static String scrobbleMessage = "";
    public static boolean npArtistSearch = false;
    public static boolean npAlbumSearch = false;
    public static boolean npYearSearch = false;
    public static boolean npGenreSearch = false;
    public static MusicService musicSrv;
    public static boolean showPlaylistDialog = false;
    public static boolean saveQueueFinished = false;
    boolean musicBound = false;
    /**
     * Starts true so the first tick calls initializeList once, after the adapters have been
     * created.
     */
    public boolean onCreateCalled = true;
    public boolean getStats = false;
    private Menu menu;
    private ProgressDialog pdPlaylist;

    MyDBHandler dbHandler;
    BuildTopLevelNodes buildTopLevelNodesThread;

    // views
    EditText editSearch;
    ImageView imgNpArt;
    ImageButton imgbtnPlay;
    ListView listTracks;
    TextView txtNpArtist;
    TextView txtNpTitle;

    // search box timer
    private String savedSearchText = "";
    private boolean searchTimerOn = false;
    private int searchTimer = 0;

    private boolean firstRun = false;
    private boolean askingForPermission = false;
    String searchType = "ARTIST";
    String listDescription = "";
    String sublistDescription = "";
    String listType = "ARTIST";
    boolean buildTopLevelNodesStarted = false;
    boolean threadRunning = false;
    boolean waitingToExecuteSearch = false;
    boolean listTracksEnabled = false;
    public static Resources jukeboxResources;

    private boolean backButtonPressed = false;
    private int artistSelected = 0;
    private int saveCounter = 0;
    private boolean uploadData = false;
    private int usageDataCounter = 0;

    // flags to know what the results of our db searches should be used for
    boolean searchComplete = false;
    boolean showArtists = true;
    boolean showSearchResults = false;
    boolean showYears = false;
    boolean showAlbums = false;
    boolean showArtistAlbums = false;
    boolean showGenres = false;
    boolean showPlaylists = false;
    boolean showNodes = false;
    boolean showBrowsingOptions = false;
    boolean displayingSearchResults = false;
    boolean searchLayoutJustOpened = false;
    boolean searchSaved = false;

    // folder structures
    List<MusicNode> topLevelNodes = new ArrayList<>();
    boolean waitingToExecuteBrowseFolderSearch = false;
    private boolean browsePlaylist = false;
    ArrayList<Track> playlistTrackList = new ArrayList<>();     // for Playlist:
    // these arraylists are actually used for the lists in the app
    ArrayList<Track> searchTracks = new ArrayList<>();
    ArrayList<Artist> searchArtists = new ArrayList<>();
    ArrayList<Year> searchYears = new ArrayList<>();
    // these are temp arraylist that the search methods use
    ArrayList<Track> searchTracksTemp = new ArrayList<>();
    ArrayList<Artist> searchArtistsTemp = new ArrayList<>();
    ArrayList<Year> searchYearsTemp = new ArrayList<>();
    ArrayList<Album> searchAlbums = new ArrayList<>();              // search results
    ArrayList<Album> searchAlbumsTemp = new ArrayList<>();
    ArrayList<Genre> searchGenres = new ArrayList<>();              // search results, to display genres
    ArrayList<Genre> searchGenresTemp = new ArrayList<>();
    ArrayList<Playlist> searchPlaylistsTemp = new ArrayList<>();    // playlists
    ArrayList<Playlist> searchPlaylists = new ArrayList<>();
    ArrayList<SearchResult> searchResults = new ArrayList<>();      // search results for display
    ArrayList<SearchResult> searchResultsTemp = new ArrayList<>();
    ArrayList<FolderResult> searchFolderResultsTemp = new ArrayList<>();
    ArrayList<SearchTerms> savedSearches = new ArrayList<>();       // back function

    // Adapters
    TrackListArrayAdapter adapterTrackList;
    ArtistListArrayAdapter adapterArtistList;
    TrackListArrayAdapter adapterRankTrackList;
    ArtistListArrayAdapter adapterRankArtistList;
    TrackListArrayAdapter adapterRatingTrackList;
    ArtistListArrayAdapter adapterRatingArtistList;
    YearListArrayAdapter adapterYearList;
    AlbumListArrayAdapter adapterAlbumList;
    ArtistAlbumListArrayAdapter adapterArtistAlbumList;
    Genre2ListArrayAdapter adapterGenreList;
    PlaylistListArrayAdapter adapterPlaylistList;
    SearchResultArrayAdapter adapterSearchResultList;
    FolderListArrayAdapter adapterFolderList;
    BrowsingOptionsArrayAdapter adapterBrowsingOptions;
    TrackListArrayAdapter adapterPlaylistTrackList;


    private Bitmap mPlaceholderBitmap;
    public boolean themeColorsSet = false;

    // Runnable which runs periodically to accomplish various necessary tasks for the app
    Runnable timerRunnable = new Runnable()
    {
        // Steps run in a fixed order each tick, and several later steps depend on state set by
        // earlier ones in the same tick.
        @Override public void run()
        {
            // we only have to do this once, on app startup
            if(!themeColorsSet && usageDataCounter == 1)
            {
                System.out.println("Setting theme colors.");
                menu.getItem(1).setIcon(theme.getIconDrawable("magnify"));
                themeColorsSet = true;
            }
            else if(!themeColorsSet)
            {
                setLayoutThemeColors();
            }

            if(layoutBrowseOpened)
            {
                layoutBrowseOpened = false;
                layoutBrowseTimer = 0;
                // The tick that opens the layout moves the timer to 500, and later ticks add 500
                // until it reaches 2000. The layout closes on the fifth tick after opening, about
                // 2 seconds later.
                layoutBrowseTimerTarget = 2000;     // 2 seconds of screen time, 500ms polling interval
            }

            if(layoutBrowseTimerTarget > 0)
            {
                if(layoutBrowseTimer >= layoutBrowseTimerTarget)
                {
                    layoutBrowseOpen = false;
                    closeLayoutBrowse();
                }
                else
                {
                    layoutBrowseTimer = layoutBrowseTimer + 500;
                }
            }

            if(themeColorsSet)
            {
                menu.getItem(1).setIcon(theme.getIconDrawable("magnify"));
            }
            if(showPlaylistDialog)
            {
                showPlaylistDialog();
                showPlaylistDialog = false;
            }
            // firstRun stays true until the dialog is shown. While permission is missing, the
            // check repeats on every tick where askingForPermission is false.
            if(firstRun && !askingForPermission)
            {
                // do a permission check to make sure we have external storage
                if(ActivityCompat.checkSelfPermission(Jukebox.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestExtStoragePermission();
                }
                else
                {
                    // permission is granted, show first run dialog
                    CustomDialogFirstRun cdd = new CustomDialogFirstRun(Jukebox.this);
                    cdd.setCancelable(false);
                    cdd.setCanceledOnTouchOutside(false);
                    cdd.show();
                    firstRun = false;
                }
            }
            if(autoAddComplete)
            {
                if(autoAddCount > 0)
                {
                    Toast.makeText(Jukebox.this, autoAddCount + " new song(s) added to database. See Recently Added Tracks for details.", Toast.LENGTH_SHORT).show();
                }
                autoAddComplete = false;
            }
            if(scrobbleFail)
            {
                Toast.makeText(Jukebox.this, "Last.fm : " + scrobbleMessage, Toast.LENGTH_SHORT).show();
                scrobbleFail = false;       // reset
            }
            if(dbUpdateFinished)
            {
                dbUpdateFinished = false;
                Toast.makeText(Jukebox.this, "Database Update complete!", Toast.LENGTH_LONG).show();
            }

            // The node build is held back while first run is still in progress.
            if(!firstRun && topLevelNodes.size() == 0 && !buildTopLevelNodesStarted)
            {
                // start nodes build thread
                buildTopLevelNodesThread = new BuildTopLevelNodes();
                // The started flag keeps the build from being launched again on every tick, even
                // if it yields no nodes.
                buildTopLevelNodesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                buildTopLevelNodesStarted = true;
            }
            if(firstRunDone)
            {
                searchType = "AllArtists";
                listDescription = "All Artists";
                sublistDescription = "";
                performSearch("", null, searchType, true);
                firstRunDone = false;
                firstRun = false;       // don't let app handler do it again, just to be safe
            }

            // search
            if(searchTimerOn)
            {
                searchTimer++;
                if(searchTimer >= 4)    // 4 intervals at 500ms, 2 second timer to save search
                {
                    searchTimer = 0;
                    searchTimerOn = false;

                    if(!searchSaved)
                    {
                        System.out.println("It's been 2 seconds. Saving this search.");

                        // save the search term
                        saveLastSearch(savedSearchText, null, "FullSearch", true, null);
                        searchSaved = true;     // save just once, else all intermediate searches like c, ch, chi, chil, etc will be saved
                    }
                }
            }

            // The bitmap is decoded once and pushed into any adapters that already exist.
            if(mPlaceholderBitmap == null)
            {
                System.out.println("bitmap holder was null");
                mPlaceholderBitmap = BitmapFactory.decodeResource(jukeboxResources, theme.getAaPlaceholder());

                if(adapterTrackList != null) adapterTrackList.setmPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterRankTrackList != null) adapterRankTrackList.setmPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterArtistList != null) adapterArtistList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterRankArtistList != null) adapterRankArtistList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterRatingArtistList != null) adapterRatingArtistList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterRatingTrackList != null) adapterRatingTrackList.setmPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterAlbumList != null) adapterAlbumList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterArtistAlbumList != null) adapterArtistAlbumList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterSearchResultList != null) adapterSearchResultList.setPlaceholderBitmap(mPlaceholderBitmap);
                if(adapterFolderList != null) adapterFolderList.setPlaceholderBitmap(mPlaceholderBitmap);
            }



            // check to make sure the helper objects for our listviews have been set up
            if(adapterArtistList == null) adapterArtistList = new ArtistListArrayAdapter(Jukebox.this, searchArtists, false, false,  false, mPlaceholderBitmap);
            if(adapterTrackList == null) adapterTrackList = new TrackListArrayAdapter(Jukebox.this, searchTracks, false, false,  false, mPlaceholderBitmap, true);
            if(adapterPlaylistTrackList == null) adapterPlaylistTrackList = new TrackListArrayAdapter(Jukebox.this, searchTracks, false, false,  false, mPlaceholderBitmap, false);
            if(adapterRankArtistList == null) adapterRankArtistList = new ArtistListArrayAdapter(Jukebox.this, searchArtists, true, true, false, mPlaceholderBitmap);
            if(adapterRankTrackList == null) adapterRankTrackList = new TrackListArrayAdapter(Jukebox.this, searchTracks, true, true, false, mPlaceholderBitmap, false);
            if(adapterRatingArtistList == null) adapterRatingArtistList = new ArtistListArrayAdapter(Jukebox.this, searchArtists, true, false,  true, mPlaceholderBitmap);
            if(adapterRatingTrackList == null) adapterRatingTrackList = new TrackListArrayAdapter(Jukebox.this, searchTracks, true, false,  true, mPlaceholderBitmap, false);
            if(adapterYearList == null) adapterYearList = new YearListArrayAdapter(Jukebox.this, searchYears);
            if(adapterAlbumList == null) adapterAlbumList = new AlbumListArrayAdapter(Jukebox.this, searchAlbums, mPlaceholderBitmap);
            if(adapterArtistAlbumList == null) adapterArtistAlbumList = new ArtistAlbumListArrayAdapter(Jukebox.this, searchAlbums, mPlaceholderBitmap);
            if(adapterGenreList == null) adapterGenreList = new Genre2ListArrayAdapter(Jukebox.this, searchGenres);
            if(adapterPlaylistList == null) adapterPlaylistList = new PlaylistListArrayAdapter(Jukebox.this, searchPlaylists);
            if(adapterSearchResultList == null) adapterSearchResultList = new SearchResultArrayAdapter(Jukebox.this, searchResults, mPlaceholderBitmap);
            if(adapterFolderList == null) adapterFolderList = new FolderListArrayAdapter(Jukebox.this, searchFolderResults, mPlaceholderBitmap);
            if(adapterBrowsingOptions == null) adapterBrowsingOptions = new BrowsingOptionsArrayAdapter(Jukebox.this, searchBrowsingOptions);

            // A folder browse requested before the nodes exist waits here until the build has
            // produced at least one node.
            if(waitingToExecuteBrowseFolderSearch && topLevelNodes.size() != 0)
            {
                searchType = "BrowseFolders";
                listDescription = "Browse Folders";
                sublistDescription = "";
                performSearch("", null, searchType, true);
                waitingToExecuteBrowseFolderSearch = false;
            }

            // musicSrv is used without a null check, so this flag must only be raised after the
            // service is bound. savedSearches must hold at least one entry.
            if(waitingToExecuteSearch && !musicSrv.isSavingQueue())        // wait until the queue is no longer being saved
            {
                SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 1);

                listDescription = lastSearch.getListDescription();
                sublistDescription = lastSearch.getSublistDescription();

                // For a playlist entry the saved search type carries the value passed to
                // loadPlaylist, not a search type.
                if(listDescription.contains("Playlist:"))
                {
                    // if we are dealing with a playlist, grab the list from here instead
                    playlistTrackList = dbHandler.loadPlaylist(lastSearch.getSearchType());
                    browsePlaylist = true;
                    saveLastSearch("", "", lastSearch.getSearchType(), false, null);
                }
                else
                {
                    searchType = lastSearch.getSearchType();
                    performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
                }
            }
            // Results are collected in the *Temp lists and copied into the displayed lists only
            // here, on the UI thread. Only the first raised show* flag is handled per search.
            // showArtists is never reset here, so it alone decides between the track list and the
            // artist list.
            if(searchComplete)
            {
                threadRunning = false;
                if(showBrowsingOptions)
                {
                    searchBrowsingOptions.clear();
                    searchBrowsingOptions.addAll(searchBrowsingOptionsTemp);
                    listTracks.setAdapter(adapterBrowsingOptions);
                    listTracks.setSelection(0);
                    listType = "BROWSINGOPTIONS";

                    setAddAllEnabled(false);
                    // Restoring the scroll position reads the last saved search, so savedSearches
                    // must not be empty when the back button flag is set.
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    showBrowsingOptions = false;
                }
                else if(showSearchResults)
                {
                    // fill our results arraylist from temp
                    searchResults.clear();
                    searchResults.addAll(searchResultsTemp);

                    // now translate our search results into tracks so we can add this function to "add all"
                    // in order to play now, next, etc - because the contract of these functions is for a
                    // Track object
                    getSearchResultsTracks();

                    listTracks.setAdapter(adapterSearchResultList);
                    rebuildSectionIndexer("SEARCHRESULTS");
                    listTracks.setSelection(0);
                    listType = "SEARCHRESULTS";
                    displayingSearchResults = true;

                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }

                    // enable add all (play now/next/etc) functions by setting tracks to arraylist
                    // populated in getSearchResultsTracks
                    if(searchResultsTracks.size() > 0) setAddAllEnabled(true);
                    else setAddAllEnabled(false);
                    showSearchResults = false;
                }
                else if(showNodes)
                {
                    // fill our results arraylist from temp
                    searchFolderResults.clear();
                    searchFolderResults.addAll(searchFolderResultsTemp);

                    listTracks.setAdapter(adapterFolderList);
                    rebuildSectionIndexer("FOLDERS");
                    listTracks.setSelection(0);
                    listType = "FOLDERSEARCHRESULTS";

                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }

                    setAddAllEnabled(true);
                    showNodes = false;
                }
                else if(showArtistAlbums)
                {
                    // artist albums
                    searchAlbums.clear();
                    searchAlbums.addAll(searchAlbumsTemp);
                    listTracks.setAdapter(adapterArtistAlbumList);
                    rebuildSectionIndexer("ARTISTALBUMS");
                    listTracks.setSelection(0);
                    listType = "ALBUMS";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    setAddAllEnabled(false);
                    showArtistAlbums = false;
                }
                else if(showAlbums)
                {
                    searchAlbums.clear();
                    searchAlbums.addAll(searchAlbumsTemp);
                    listTracks.setAdapter(adapterAlbumList);
                    rebuildSectionIndexer("ALBUMS");
                    listTracks.setSelection(0);
                    listType = "ALBUMS";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    setAddAllEnabled(false);
                    showAlbums = false;
                }
                else if(showYears)
                {
                    searchYears.clear();
                    searchYears.addAll(searchYearsTemp);
                    listTracks.setAdapter(adapterYearList);
                    rebuildSectionIndexer("YEARS");
                    listTracks.setSelection(0);
                    listType = "YEARS";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    setAddAllEnabled(false);
                    showYears = false;
                }
                else if(showPlaylists)
                {
                    searchPlaylists.clear();
                    searchPlaylists.addAll(searchPlaylistsTemp);
                    sortPlaylists();

                    listTracks.setAdapter(adapterPlaylistList);
                    rebuildSectionIndexer("PLAYLISTS");
                    listTracks.setSelection(0);
                    listType = "PLAYLISTS";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    setAddAllEnabled(false);
                    showPlaylists = false;
                }
                else if(showGenres)
                {
                    searchGenres.clear();
                    searchGenres.addAll(searchGenresTemp);
                    listTracks.setAdapter(adapterGenreList);
                    rebuildSectionIndexer("GENRES");
                    listTracks.setSelection(0);
                    listType = "GENRES";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }
                    setAddAllEnabled(false);
                    showGenres = false;
                }
                else if(showArtists == false)
                {
                    // display track results
                    if(searchType.equals("ArtistTracks"))
                    {
                        // -2 for the two virtual entries at the top of the list
                        sublistDescription = (searchTracksTemp.size() - 2) + " Tracks";
                    }
                    else
                    {
                        sublistDescription = searchTracksTemp.size() + " Tracks";
                    }

                    searchTracks.clear();
                    searchTracks.addAll(searchTracksTemp);

                    if(searchType.equals("PopularSongs"))
                    {
                        adapterRankTrackList.notifyDataSetChanged();
                        listTracks.setAdapter(adapterRankTrackList);
                        rebuildSectionIndexer("POPULARTRACKS");
                    }
                    else if(searchType.equals("PlaylistTracks"))
                    {
                        adapterPlaylistTrackList.notifyDataSetChanged();
                        listTracks.setAdapter(adapterPlaylistTrackList);
                        rebuildSectionIndexer("PLAYLISTTRACKS");
                    }
                    else
                    {
                        adapterTrackList.notifyDataSetChanged();

                        // fast scrolling is disabled while the adapter is swapped and its data
                        // invalidated, then enabled again
                        listTracks.setFastScrollEnabled(false);
                        listTracks.setAdapter(adapterTrackList);
                        TrackListArrayAdapter tlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                        tlAdapter.invalidateData();
                        listTracks.setFastScrollEnabled(true);
                    }
                    listTracks.setSelection(0);
                    listType = "SONG";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                        backButtonPressed = false;      // reset
                    }

                    setAddAllEnabled(true);
                }
                else
                {
                    setAddAllEnabled(false);
                    searchArtists.clear();
                    searchArtists.addAll(searchArtistsTemp);

                    if(searchType.equals("PopularArtists"))
                    {
                        adapterRankArtistList.notifyDataSetChanged();
                        listTracks.setAdapter(adapterRankArtistList);
                        rebuildSectionIndexer("POPULARARTISTS");
                    }
                    else if(searchType.equals("ArtistRatings"))
                    {
                        adapterRatingArtistList.notifyDataSetChanged();
                        listTracks.setAdapter(adapterRatingArtistList);
                        rebuildSectionIndexer("ARTISTRATINGS");
                    }
                    else
                    {
                        adapterArtistList.notifyDataSetChanged();

                        // see note above for why we call setFastScrollEnabled here
                        listTracks.setFastScrollEnabled(false);
                        listTracks.setAdapter(adapterArtistList);
                        ArtistListArrayAdapter alAdapter = (ArtistListArrayAdapter) listTracks.getAdapter();
                        alAdapter.invalidateData();
                        listTracks.setFastScrollEnabled(true);
                    }
                    listType = "ARTIST";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                    }
                    backButtonPressed = false;
                    artistSelected = 0;     // set selection variable back to zero on a new search
                }
                // The flag is reset after all branches so a finished search is applied exactly
                // once.
                searchComplete = false;     // reset before we exit
                listTracksEnabled = true;
                getSupportActionBar().setTitle(listDescription);
                getSupportActionBar().setSubtitle(sublistDescription);
            }
            // pdPlaylist must have been created and shown before playlistLoaded is raised, since
            // it is dismissed here without a null check.
            if(playlistLoaded)
            {
                playlistLoading = false;
                playlistLoaded = false;     // reset
                pdPlaylist.dismiss();
                showToast(toastMessage);
            }
            // Clearing savedSongTitle makes the next track reload its artist and art even if its
            // title matches the last one.
            if(musicSrv != null && musicSrv.getCurrentTrack() == null)
            {
                imgbtnPlay.setImageDrawable(theme.getIconDrawable("tinyplay"));
                Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(jukeboxResources, theme.getAaPlaceholder());
                imgNpArt.setImageBitmap(mPlaceHolderBitmap);
                playButtonActive = true;
                savedSongTitle = "";
            }
            else if(musicSrv != null)
            {
                playButtonActive = true;

                // the title is set on every tick, artist and album art only when the song title has changed
                String songTitle = musicSrv.getCurrentTrack().getTitle();       // could be empty

                // An empty title falls back to the file name of the track path, without its
                // directories.
                if(songTitle.equals(""))
                {
                    File mFile = new File(musicSrv.getCurrentTrack().getPath());
                    txtNpTitle.setText(mFile.getName());
                }
                else
                {
                    txtNpTitle.setText(songTitle);
                }
                // The artist text and album art are keyed on the title alone.
                if(!songTitle.equals(savedSongTitle))
                {
                    String songArtist = musicSrv.getCurrentTrack().getArtist();
                    txtNpArtist.setText(songArtist);

                    // load album art for the current track
                    loadAlbumArt();
                    savedSongTitle = songTitle;
                }


                if(musicSrv.isPlaying())
                {
                    // disable pause button if the settings say so
                    if(!settings.isPauseButtonEnabled())
                    {
                        imgbtnPlay.setImageResource(R.drawable.tinypause_disabled);
                        imgbtnPlay.setEnabled(false);
                    }
                    else
                    {
                        imgbtnPlay.setImageDrawable(theme.getIconDrawable("tinypause"));
                        imgbtnPlay.setEnabled(true);
                    }
                }
                else
                {
                    imgbtnPlay.setImageDrawable(theme.getIconDrawable("tinyplay"));
                }
            }
            if(rebuildDrawer && getStats)
            {
                getAppStats();
                getStats = false;
            }

            if(musicSrv != null)
            {
                // A cycle is 121 ticks, about 60 seconds. The counter climbs from 1 to 120, then
                // one tick resets it and gathers stats. Prefs are saved when the counter reaches
                // 5, 10, ... 120, which is 24 saves per cycle, one every 2.5 seconds.
                if(saveCounter >= 120)
                {
                    saveCounter = 0;
                    getAppStats();
                }
                else
                {
                    saveCounter++;

                    if(saveCounter % 5 == 0)
                    {
                        // update saved prefs every 5 ticks
                        putSavedPrefs();
                    }
                }

                if(!playAddedSongSuccess)
                {
                    Toast.makeText(Jukebox.this, "Track failed to play", Toast.LENGTH_SHORT).show();
                    playAddedSongSuccess = true;
                    musicSrv.playNext();
                }

                // The similar artist lookup runs only while an ArtistTracks list is showing, and
                // listDescription holds the artist name at this point. A fetch starts only from
                // IDLE. FETCHED and ERROR are each handled once and turned into DONE.
                if(searchType.equals("ArtistTracks"))
                {
                    if(similarArtistsState.equals("IDLE"))
                    {
                        // first time, go ahead and initiate the asyncTask
                        similarArtistsCount = 0;
                        similarArtistsArtist = listDescription;
                        GetSimilarArtists asyncSimilar = new GetSimilarArtists(similarArtistsArtist, dbHandler);
                        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queuing
                        // behind other AsyncTasks on the serial default executor.
                        asyncSimilar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        similarArtistsState = "FETCHING";
                    }
                    else if(similarArtistsState.equals("FETCHED"))
                    {
                        // fetched, update the list and mark as done
                        usageData.setSimilarArtistsSuccess(usageData.getSimilarArtistsSuccess() + 1);
                        // Index 1 is the second virtual entry of an ArtistTracks list, and its
                        // play count field carries the number of tracks found by the similar
                        // artist search. The list must hold at least two entries.
                        searchTracks.get(1).setPlayCount(similarArtistsCount);
                        adapterTrackList.notifyDataSetChanged();
                        similarArtistsState = "DONE";
                    }
                    else if(similarArtistsState.equals("ERROR"))
                    {
                        usageData.setSimilarArtistsErrors(usageData.getSimilarArtistsErrors() + 1);
                        System.out.println("changing title to error");
                        // update the list to reflect that there is an error
                        searchTracks.get(1).setTitle("error");
                        searchTracks.get(1).setArtist(similarArtistsError);
                        adapterTrackList.notifyDataSetChanged();
                        similarArtistsState = "DONE";
                    }
                }
                if(npArtistSearch)
                {
                    // Tracks whose artist is "N/A" start no search. The flag is cleared either
                    // way, so the request is dropped. getCurrentTrack must not be null here.
                    if(musicSrv.getCurrentTrack().getArtist().equals("N/A") == false)
                    {
                        System.out.println("cpt: " + musicSrv.getCurrentTrack());

                        String artist = musicSrv.getCurrentTrack().getArtist();
                        searchType = "ArtistTracks";
                        listDescription = artist;
                        sublistDescription = "";
                        performSearch(artist, null, searchType, true);
                    }
                    npArtistSearch = false;     // reset
                }
                if(npAlbumSearch)
                {
                    String album = musicSrv.getCurrentTrack().getAlbum();
                    searchType = "AlbumTracks";
                    listDescription = album;
                    sublistDescription = "";
                    performSearch(album, null, searchType, true);
                    npAlbumSearch = false;     // reset
                }
                if(npYearSearch)
                {
                    String year = musicSrv.getCurrentTrack().getYear();
                    searchType = "YearTracks";
                    listDescription = year;
                    sublistDescription = "";
                    performSearch(year, null, searchType, true);
                    npYearSearch = false;     // reset
                }
                if(npGenreSearch)
                {
                    String genre = musicSrv.getCurrentTrack().getGenre();
                    searchType = "GenreArtist";
                    listDescription = genre;
                    sublistDescription = "";
                    // The genre goes in the genre parameter and the search string stays empty.
                    performSearch("", genre, searchType, true);
                    npGenreSearch = false;     // reset
                }
            }


            // upload usage data once the counter reaches 10
            if(uploadData && usageDataCounter == 10)
            {
                uploadUsageData();
                usageDataCounter = 0;
                uploadData = false;
            }
            else
            {
                usageDataCounter++;
                if(usageDataCounter == 100) usageDataCounter = 0;
            }

            // rating changed, only notify if actually changed
            if(ratingChanged)
            {
                if(listType.equals("SEARCHRESULTS"))
                {
                    SearchResultArrayAdapter srAdapter = (SearchResultArrayAdapter) listTracks.getAdapter();
                    srAdapter.notifyDataSetChanged();
                }
                else
                {
                    TrackListArrayAdapter tlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                    tlAdapter.notifyDataSetChanged();
                }
                ratingChanged = false;
            }
            // Once the queue has been saved the tick is not posted again, so the loop ends here.
            // The steps below still run one last time in this tick.
            if(saveQueueFinished)
            {
                saveQueueFinished = false;
                exitApp();
            }
            else
            {
                // Rescheduling happens before the remaining steps, so everything below still runs
                // on this tick.
                timerHandler.postDelayed(this, 500);
            }
            // This runs after the adapters above exist, so initializeList never sees them null.
            if(onCreateCalled)
            {
                initializeList();
                onCreateCalled = false;
            }


            // Leaving a search list clears the box. The empty text has fewer than 3 characters, so
            // the watcher starts no new search.
            if(displayingSearchResults && !listDescription.contains("Search:"))
            {
                displayingSearchResults = false;
                editSearch.setText("");
            }
        }
    };

    // connection to the music service
    private ServiceConnection musicConnection = new ServiceConnection()
    {
        // musicSrv is static and is left set on disconnect; only musicBound is cleared.
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicSrv = binder.getService();
            musicBound = true;
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            musicBound = false;
        }
    };

    // searches as the user types, once more than 2 characters are entered
    private final TextWatcher editSearchWatcher = new TextWatcher()
    {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        // Only text longer than 2 characters searches: "abc" does, "ab" does not. Each such change
        // restarts the save timer and clears searchSaved, so only the search that stays unchanged
        // for 2 seconds is saved.
        @Override public void afterTextChanged(Editable s)
        {
            if(s.length() > 2)
            {
                listDescription = "Search: " + editSearch.getText().toString();
                sublistDescription = "";
                searchTimerOn = true;
                searchTimer = 0;
                searchLayoutJustOpened = false;
                searchSaved = false;
                savedSearchText = editSearch.getText().toString();
                performSearch(savedSearchText, null, "FullSearch", true);
            }
        }
    };
}
