/*
 * Runs the main screen of a music player: a list that browses or searches the track database, a
 * now-playing bar, a horizontal browse strip, and the menu and dialog actions that feed the
 * playback queue of a bound MusicService. Clicks, dialog callbacks and menu options set searchType
 * and the two description strings, then call performSearch, which pushes a SearchTerms entry onto
 * savedSearches and starts a ThreadSearch. That thread fills a *Temp list and raises one show flag
 * plus searchComplete. A 500 ms timerRunnable on the UI thread copies the Temp list into the list
 * an adapter wraps, attaches that adapter and sets the toolbar titles; the same pass acts on
 * static flags raised by other classes, refreshes the now-playing bar and saves preferences.
 * onCreate wires views and listeners, loads preferences and the theme, then posts both runnables,
 * while onStart binds and starts MusicService; the many paths that dereference musicSrv rely on
 * that binding having completed.
 */
package com.tortevik.jukebox;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.kobakei.ratethisapp.RateThisApp;
import com.tortevik.jukebox.asynctasks.DbUpdateDiffsTask;
import com.tortevik.jukebox.asynctasks.GetSimilarArtists;
import com.tortevik.jukebox.asynctasks.PostCustomThemeTask;
import com.tortevik.jukebox.asynctasks.PostUsageDataTask;
import com.tortevik.jukebox.dialogs.CustomAddAllSimilarDialog;
import com.tortevik.jukebox.dialogs.CustomDialogBrowseOptions;
import com.tortevik.jukebox.dialogs.CustomDialogPartyMode;
import com.tortevik.jukebox.dialogs.CustomDialogSimilarArtistsSettings;
import com.tortevik.jukebox.dialogs.CustomDialogSleepTimer;
import com.tortevik.jukebox.dialogs.CustomDialogThemeSettings;
import com.tortevik.jukebox.dialogs.HSVColorPickerDialog;
import com.tortevik.jukebox.objects.EqualizerSettings;
import com.tortevik.jukebox.objects.Rating;
import com.tortevik.jukebox.objects.ThemePreset;
import com.tortevik.jukebox.objects.UsageData;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main jukebox activity: browsing, searching and the now-playing bar.
 *
 * Main activity. Most settings are static, so they outlive this activity instance and are shared
 * with anything that reads them through the class.
 *
 * The activity polls the public static flags on a 500 ms tick. A flag set between ticks takes
 * effect on the next tick, and the tick resets it after acting.
 */
public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    //playback vars
    public static MusicService musicSrv;

    /**
     * Set from the chosen file's name when a playlist load starts, and used by
     * createProgressDialog as part of the dialog title.
     */
    public String m3uPlaylistSelectedName;

    //m3u playlists
    private Context context;
    private ProgressDialog pd;
    /**
     * Created by createProgressDialog just before the playlist loader thread starts, and dismissed
     * by the tick once playlistLoaded is raised. It cannot be cancelled, so that flag is the only
     * thing that ends it.
     */
    private ProgressDialog pdPlaylist;

    /**
     * Holds what NSDServer.createServer returned on the first share tap. Later taps keep this
     * first result, because the server is built only once.
     */
    public boolean serverRunning = false;

    /**
     * Built in onCreate from this activity and read statically for the pause, previous/next and
     * long-press add-all switches. It is replaced each time onCreate runs.
     */
    public static Settings settings;
    /**
     * Static copy of the activity's resources, set in onCreate so placeholder bitmaps can be
     * decoded from the tick and from loadAlbumArt. It must be set before the first tick, which
     * onCreate ensures by posting the tick last.
     */
    public static Resources jukeboxResources;
    public static boolean rateDialogShown = false;

    public static int fileCount = 0;
    public static int totalFiles = 0;
    /**
     * The three stat strings come from getAppStats, which reads the database stats list: index 0
     * gives the play count, 1 the track count and 2 the artist count.
     */
    public static String statTrackCnt;
    public static String statArtistCnt;
    public static String statPlayCnt;
    /**
     * Shown as a toast by the tick in the same step that dismisses the playlist progress dialog,
     * so it is read only when playlistLoaded is seen.
     */
    public static String toastMessage;
    public static String addToPlaylistMessage;
    // search box timer
    private String savedSearchText = "";

    /**
     * Typing more than two characters turns the timer on and sets the count to zero. The tick adds
     * one per 500 ms and, at 4, saves the typed search once. A search is therefore remembered only
     * after about two seconds without a new keystroke.
     */
    private boolean searchTimerOn = false;
    private int searchTimer = 0;

    //Image caching
    static public LruCache<String, Bitmap> memoryCache;

    /**
     * artistCache and albumCache are sized and measured like memoryCache, each with its own full
     * cacheSize budget in kilobytes. This class creates all three but puts nothing into them; it
     * only reads memoryCache, keyed by album name, for the song dialog's art.
     */
    static public LruCache<String, Bitmap> artistCache;

    static public LruCache<String, Bitmap> albumCache;

    /**
     * Raised and lowered by musicConnection. musicSrv itself stays set after a disconnect and is
     * cleared only in onDestroy.
     */
    boolean musicBound = false;

    private int prefsPlayingPos = 0;

    /**
     * Created once in onStart; the null check keeps later onStart calls from binding again. The
     * same intent stops the service in onDestroy.
     */
    private Intent playIntent;
    /**
     * Built fresh for each database update request, carrying the three keep* booleans as extras.
     * The service is started only when the read-storage permission is granted.
     */
    private Intent dbIntent;

    //Helpful Variables
    public boolean onCreateCalled = true;

    /**
     * A request for getAppStats. The tick acts on it only when rebuildDrawer is also up, and then
     * lowers getStats alone.
     */
    public boolean getStats = false;

    /**
     * Remembers the add-all state so onPrepareOptionsMenu can reapply the icon and enabled flag
     * when the menu is prepared again. setAddAllEnabled changes it only when the menu exists.
     */
    public boolean addAllEnabled = false;

    private Toolbar toolbar;
    /**
     * Kept from onCreateOptionsMenu. Item 0 is treated as the add-all action and item 1 gets the
     * themed magnify icon on every tick, so both indexes depend on the item order in
     * R.menu.menu_main.
     */
    private Menu menu;

    // The [final] constants
    public static final String MyPREFERENCES     = "MyPrefs" ;

    /**
     * Raised again in onRestart. loadAlbumArt lowers it the first time it finds album art.
     */
    public boolean initialAlbumArtLoad = true;                              //for album art imageview

    /**
     * Runtime.maxMemory is in bytes, so this is the heap limit in kilobytes, and cacheSize on the
     * next line is a tenth of it. With a 262144 KB heap, cacheSize is 26214 KB. Each of the three
     * caches gets that full budget, so together they may hold up to three tenths of the heap.
     */
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/10th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 10;

    /**
     * Decoded lazily by the tick whenever it is null, then pushed into every adapter that already
     * exists. setLayoutThemeColors nulls it so that the next tick decodes the placeholder of the
     * new theme.
     */
    private Bitmap mPlaceholderBitmap;

    /**
     * Read from the database in onCreate. While it is true, the tick keeps checking the storage
     * permission and does not start the folder tree build. It is lowered once the first-run dialog
     * is shown or firstRunDone is seen.
     */
    private boolean firstRun = false;
    /**
     * Raised just before a permission request so the tick does not ask again on every pass.
     * onRequestPermissionsResult lowers it, which lets the next tick check the answer.
     */
    private boolean askingForPermission = false;                            //for scanning music permissions


    /**
     * Written together with executeMenuOption by code outside this activity. The drawer runnable
     * passes it to executeMenuOption, or treats it as a playlist name when menuPlaylistClicked is
     * up.
     */
    static public String menuOptionClicked;
    /**
     * The key that ThreadSearch switches on and that the tick compares to pick adapters
     * (PopularSongs, PlaylistTracks, ArtistTracks and so on). Callers set it before performSearch.
     * It also gates the similar-artist lookup and the scroll listener's search save.
     */
    String searchType = "ARTIST";                                           //for active search
    /**
     * Becomes the toolbar title when results are shown. Some code also reads meaning from it: the
     * ArtistTracks lookup uses it as the artist name, and the "Playlist:", "Search:" and "View
     * Album:" parts are tested elsewhere in this class.
     */
    String listDescription = "";                                            //for active list (below search)
    String sublistDescription = "";                                         //for active sublist (below list)
    String listType = "ARTIST";                                             //for active list type
    /**
     * Lets the tick start BuildTopLevelNodes only once. It is lowered after a database update, and
     * by performSearch when a finished build left no nodes, so that the tree can be built again.
     */
    boolean buildTopLevelNodesStarted = false;
    /**
     * Raised by performSearch and lowered by the tick when it shows the results, or right away
     * when a search is deferred. While it is up, list item clicks are ignored and the
     * similar-artist step waits.
     */
    boolean threadRunning = false;                                          //flag for running threadSearch
    boolean waitingToExecuteSearch = false;                                 //flag for when we need to wait for isSavingQueue
    boolean listTracksEnabled = false;                                      //this is set true when search is set from TRACKLIST, getTracks button

    /**
     * Raised outside this activity. The tick toasts the count when it is above zero and lowers the
     * flag either way.
     */
    static public boolean autoAddComplete = false;
    static public int autoAddCount = 0;
    /**
     * Both are loaded by getSavedPrefs and written back by saveSettingsToPrefs every fifth tick.
     */
    static public boolean showLyrics = false;
    static public boolean shuffleQueue = false;

    /**
     * Path chosen in the file picker. The same field serves as the playlist to load, the ratings
     * file to read, and the source of the directory that savePlaylistPath stores.
     */
    public static String m3uPlaylistSelected;

    /**
     * Back stack of views. The last entry is the list on screen. saveLastSearch stores the current
     * scroll index and top into it before pushing the next entry, and onBackPressed pops it.
     */
    ArrayList<SearchTerms> savedSearches = new ArrayList<>();       // back function

    /**
     * Raised by onBackPressed after it restarts the previous search. The tick, on the same UI
     * thread, sees it when the results arrive and scrolls to the index and top saved in the last
     * entry.
     */
    private boolean backButtonPressed = false;
    /**
     * Position of the last artist row clicked; it is reset to 0 whenever an artist list is shown.
     */
    private int artistSelected = 0;

    /**
     * Counted only while the service is bound. From 0 it climbs by one per tick, and preferences
     * are saved at 5, 10 and so on up to 120. On the tick after it reaches 120 it resets and
     * refreshes stats instead, so stats refresh about every 60 seconds and preferences about every
     * 2.5 seconds.
     */
    private int saveCounter = 0;

    /**
     * Raised in onCreate. usageDataCounter goes from 0 to 1 at the end of the first tick, and so
     * on, so it reads 10 on the eleventh tick, about five seconds in. That tick uploads and lowers
     * uploadData, which makes one upload per onCreate.
     */
    private boolean uploadData = false;
    private int usageDataCounter = 0;

    /**
     * Lowered when adding a track to an empty queue starts playback; other classes can read it
     * through the class.
     */
    static boolean playbackPaused = false;

    /**
     * Loaded from preferences with non-zero defaults and changed by the colour pickers. A value of
     * 0 counts as unset: onCreate applies only non-zero colours, and saveThemeAndRestart stores
     * only non-zero ones.
     */
    public static int selectedHeaderColor = 0;                  //store theme color
    static public int selectedIconColor = 0;
    static public int selectedTextColor = 0;

    /**
     * Filled by readRawThemes and sorted by name, with a preset named "none" always inserted at
     * index 0.
     */
    static public ArrayList<ThemePreset> themePresets = new ArrayList<>();

    /**
     * Together with getStats, makes the next tick call getAppStats. This class raises it in many
     * places and never lowers it, so once the first setLayoutThemeColors has run, getStats alone
     * decides whether stats are refreshed.
     */
    public static boolean rebuildDrawer = false;
    static public boolean setToolbarColors = false;

    /**
     * dbUpdateFinished is raised outside this activity. The tick toasts, asks for fresh stats and
     * throws away the folder tree so that it is rebuilt from the updated database.
     */
    static public boolean playlistCreatorThreadFinished = false;
    static public boolean dbUpdateFinished = false;
    static public boolean dbUpdateInProgress = false;

    static public String debugInfo = "";

    static public boolean tracksUpdating = false;
    static public boolean tracksUpdated = false;
    /**
     * firstRunDone, raised outside this activity, makes the tick show All Artists and lower
     * firstRun for good.
     */
    static public boolean firstRunDone = false;

    public static String similarArtistsState = "IDLE";          // (IDLE | FETCHING | FETCHED | ERROR | DONE)
    public static int similarArtistsCount = 0;                  // holds total count of tracks added by a similar artist search
    public static String similarArtistsError = "";              // holds error message in case there is an error fetching or parsing similar artists
    //similar artists settings
    static public int similarArtistsLimit = 25;
    public static String similarArtistsArtist = "";             // holds artist that we are getting similar artists for
    /**
     * The three similar-artist options are saved to and loaded from preferences with the other
     * settings; this class only stores them.
     */
    static public boolean shuffleSimilar = true;
    static public boolean clearSimilar = true;
    static public boolean includeArtistSimilar = true;
    /**
     * Artist names behind the SimilarArtists search. Preferences keep them as one string with a
     * tab after each name, and restoring splits on tabs. "A", tab, "B", tab gives two names,
     * because split drops trailing empty parts, while an empty saved string gives one empty name.
     */
    public static ArrayList<String> similarArtistsFromApi = null;

    /**
     * Read when the add-all dialog answers and passed on as its shuffle choice.
     */
    static public Boolean addAllShuffle = false;

    /**
     * drawerOpened makes the back button close the drawer instead of popping a search; this class
     * only reads it.
     */
    static public boolean drawerOpened = false;
    static public boolean queueChanged = false;
    public static boolean ratingChanged = false;                // only notify when a rating is actually changed

    /**
     * playlistLoading is lowered together with playlistLoaded when the tick closes the playlist
     * progress dialog.
     */
    public static boolean playlistLoading = false;              // for the progress dialog
    static public boolean playlistLoaded = false;
    static public ArrayList<Track> queue = new ArrayList<>();

    /**
     * Loaded from preferences by getScrobbleSettings and switched by the scrobble settings dialog.
     */
    static public boolean doScrobble = false;

    public static boolean scrobbleFail = false;                 // in case last.fm scrobble fails
    /**
     * Shown in the failure toast when scrobbleFail is seen. The tick lowers scrobbleFail but
     * leaves the message as it is.
     */
    static public String scrobbleMessage = "";

    //Last.fm settings and strings
    public static String lastfmUsername;
    /**
     * Held with the username in these static fields and in preferences. Both come back from
     * preferences in onCreate and are handed to the settings dialog.
     */
    public static String lastfmPassword;

    /**
     * Requests to show the current track's artist, album, year or genre. The tick handles each one
     * only while musicSrv is set: it runs the search and lowers the flag. The album art click
     * raises the artist flag.
     */
    static public boolean npArtistSearch = false;
    static public boolean npAlbumSearch = false;
    static public boolean npYearSearch = false;
    static public boolean npGenreSearch = false;

    /**
     * Filled by the song and genre dialogs before they call back; the listeners read them as the
     * search string or the genre.
     */
    static public String dialogAlbumSearch = "";
    static public String dialogArtistSearch = "";
    static public String dialogListname = "";
    static public String dialogGenreArtistsSearch = "";
    static public String dialogGenreTracksSearch = "";

    /**
     * Saved with the other settings. The party-mode dialog flips it and asks for a stats refresh.
     */
    static public boolean partyModeEnabled = false;

    // User Data
    public static UsageData usageData = new UsageData();

    /**
     * Refilled from saved JSON by getSavedPrefs, or replaced by a fresh object when nothing is
     * saved.
     */
    public static EqualizerSettings eqSettings = new EqualizerSettings();

    /**
     * These defaults hold only until onCreate loads the saved preferences.
     *
     * Static fields outlive a single activity instance and are shared by every Jukebox instance in
     * the process.
     */
    public static String prefsTheme = "dark";
    /**
     * Built once, when the class is initialized, from prefsTheme declared just above. Static
     * fields initialize in source order, so moving this line above prefsTheme would pass null.
     * Assigning prefsTheme later does not rebuild theme.
     *
     * Static fields initialize in textual order, so this always sees "dark" rather than a loaded
     * preference. It is rebuilt in saveThemeAndRestart.
     */
    public static Theme theme = new Theme(Jukebox.prefsTheme);

    /**
     * Directory of the last loaded playlist file, kept in preferences as playlistDir. The file
     * picker opens there.
     */
    public static String prefsPlaylistPath = "";

    /**
     * executeMenuOption and menuPlaylistClicked are raised outside this activity and consumed by
     * the drawer runnable. showPlaylistDialog makes the main tick open the playlist dialog once.
     */
    static public boolean executeMenuOption = false;
    static public boolean menuPlaylistClicked = false;
    static public String clickedPlaylistName = "";
    static public boolean showPlaylistDialog = false;

    /**
     * When raised, the tick calls exitApp and does not post itself again. In this class only
     * doEndActions(false) raises it.
     */
    static public boolean saveQueueFinished = false;

    /**
     * Mode of the shared yes/no listener. "DeletePlaylist" routes the answer to deleting
     * clickedPlaylistName; any other value, including the empty string left after a delete, reads
     * the answer as an exit choice.
     */
    String yesnoType;

    // Adapters
    AlbumListArrayAdapter adapterAlbumList;
    /**
     * The adapters are built lazily by the tick, not here, and several wrap the same list: the
     * four track adapters all wrap searchTracks, the three artist adapters wrap searchArtists, and
     * both album adapters wrap searchAlbums. Refilling one of those lists changes the data of
     * every adapter on it; only setAdapter decides which one is shown.
     */
    ArtistAlbumListArrayAdapter adapterArtistAlbumList;
    ArtistListArrayAdapter adapterArtistList;
    BrowsingOptionsArrayAdapter adapterBrowsingOptions;
    FolderListArrayAdapter adapterFolderList;
    Genre2ListArrayAdapter adapterGenreList;
    PlaylistListArrayAdapter adapterPlaylistList;
    TrackListArrayAdapter adapterPlaylistTrackList;
    ArtistListArrayAdapter adapterRankArtistList;
    TrackListArrayAdapter adapterRankTrackList;
    ArtistListArrayAdapter adapterRatingArtistList;
    TrackListArrayAdapter adapterRatingTrackList;
    SearchResultArrayAdapter adapterSearchResultList;
    TrackListArrayAdapter adapterTrackList;
    YearListArrayAdapter adapterYearList;

    /**
     * All listeners are created in onCreate and handed to dialogs. Each dialog answers with a
     * command string that its listener switches on, and a command without a case does nothing
     * unless that listener has a default branch.
     */
    CustomAddAllSimilarDialog.myOnClickListener addAllSimilarListener;
    CustomDialogArtistClass.myOnClickListener artistListener;
    RecyclerBrowseOptionsAdapter.browseOptionClick browseOptionListener;
    CustomDialogBrowseOptions.myOnClickListener browseOptionsListener;
    CustomDbUpdateDialog.myOnClickListener dbUpdateListener;
    CustomDialogFilePicker.myOnClickListener filePickerListener;
    CustomDialogGenre.myOnClickListener genreDialogListener;
    CustomDialogLists.myOnClickListener listsdialogListener;
    CustomDialogSongClass.myOnClickListener myListener;
    CustomDialogPartyMode.myOnClickListener partyModeListener;
    CustomDialogPlaylistClass.myOnClickListener playlistDialogListener;
    CustomDialogRating.myOnClickListener ratingDialogListener;
    CustomDialogRenamePlaylist.myOnClickListener renameListener;
    CustomDialogSaveAs.myOnClickListener saveasListener;
    CustomDialogScrobbleSettings.myOnClickListener scrobbleSettingsListener;
    CustomDialogSimilarArtistsSettings.myOnClickListener simArtistSettingsListener;
    CustomDialogSleepTimer.myOnClickListener sleeptimerListener;
    CustomDialogThemeSettings.myOnClickListener themeSettingsListener;
    CustomYesNoDialog.myOnClickListener yesnoListener;

    LinearLayoutManager browseLayoutManager;
    String[] browseOptions;
    /**
     * Null until the tick starts the first build. The tick and performSearch check its status to
     * know whether topLevelNodes is complete.
     */
    BuildTopLevelNodes buildTopLevelNodesThread;
    //database
    MyDBHandler dbHandler; // Database accessor to Jukebox database
    // views
    EditText editSearch;
    /**
     * The genre row last clicked, kept so the genre dialog's callback can read its artist and
     * track counts.
     */
    Genre genreClicked;
    ImageView imgDropDown;
    ImageView imgNpArt;
    ImageButton imgbtnCloseSearch;
    ImageButton imgbtnNext;
    ImageButton imgbtnPlay;
    ImageButton imgbtnPrev;
    LinearLayout layoutBrowse;
    RelativeLayout layoutNowPlay;
    LinearLayout layoutTabBrowse;
    LinearLayout layoutTabManage;
    LinearLayout layoutTabNowPlaying;
    ListView listTracks;
    RecyclerView recyclerBrowseOptions;
    /**
     * The newest search thread. A finishing thread that is no longer this one drops its results,
     * and performSearch interrupts this one when a new search starts.
     */
    ThreadSearch searchThread;
    /**
     * Set when a playlist row is clicked. ThreadSearch reads its type to load either a database
     * playlist ("app") or a system playlist.
     */
    public Playlist selectedPlaylist;
    /**
     * Created on the first share tap and destroyed in onDestroy.
     */
    NSDServer server;
    View tablineBrowse;
    View tablineManageQueue;
    View tablineNowPlaying;
    TextView txtNpArtist;
    TextView txtNpTitle;
    TextView txtTabBrowse;
    TextView txtTabManageQueue;
    TextView txtTabNowPlaying;

    // flags to know what the results of our db searches should be used for
    boolean searchComplete = false;
    /**
     * Unlike the other show flags, this one is set to true or false explicitly by most search
     * cases, so it is not lowered after display. When it is false and no other flag is up, the
     * results are shown as tracks.
     */
    boolean showArtists = true;
    /**
     * The other show flags are only ever raised by ThreadSearch. The tick lowers each one after
     * using it, and a replaced or cancelled search lowers them all.
     */
    boolean showSearchResults = false;
    boolean showYears = false;
    boolean showAlbums = false;
    boolean showArtistAlbums = false;
    boolean showGenres = false;
    boolean showPlaylists = false;
    boolean showNodes = false;
    boolean showBrowsingOptions = false;
    /**
     * Raised when search results are shown. Once the list title no longer contains "Search:", the
     * tick clears the search box.
     */
    boolean displayingSearchResults = false;
    /**
     * Raised when the search bar is opened from the menu and lowered by the first search that is
     * typed.
     */
    boolean searchLayoutJustOpened = false;
    /**
     * Lowered on each keystroke search. It is raised once the typed search is pushed onto
     * savedSearches, by the two-second timer or by the first scroll, whichever comes first, so the
     * search is saved only once.
     */
    boolean searchSaved = false;

    //folder stuff
    MusicNode nodeClicked = new MusicNode("");

    // folder structures
    List<MusicNode> topLevelNodes = new ArrayList<MusicNode>();
    /**
     * Root of the folder tree. BuildTopLevelNodes makes topLevelNodes its children, and a
     * BrowseFolders search sets nodeClicked to it, so add-all at the top level gathers every track
     * in the tree.
     */
    MusicNode topLevelNodeHolder = new MusicNode("root");
    DrawerLayout mDrawerLayout;
    NavigationDrawerFragment drawerFragment;

    /**
     * Raised when a folder browse is asked for before the tree is ready. The tick retries the
     * browse once the build has finished with at least one node.
     */
    boolean waitingToExecuteBrowseFolderSearch = false;
    private boolean browsePlaylist = false;

    /**
     * The long-click handler returns false, so the same press can also reach onItemClick. This
     * flag makes that click do nothing, and it is cleared there.
     */
    boolean listLongClicked = false;

    ArrayList<Track> playlistTrackList = new ArrayList<>();     // for Playlist:

    ArrayList<String> playlistsList = new ArrayList<String>();

    String selectedGenre = new String();

    // these arraylists are actually used for the lists in the app
    //Search Results Lists
    ArrayList<Track> searchTracks = new ArrayList<Track>();
    ArrayList<Artist> searchArtists = new ArrayList<Artist>();
    ArrayList<Year> searchYears = new ArrayList<Year>();
    // these are temp arraylist that the search methods use
    ArrayList<Track> searchTracksTemp = new ArrayList<Track>();
    /**
     * Each *Temp list is written by ThreadSearch on its background thread. The tick copies it into
     * the matching displayed list on the UI thread, so the lists that back adapters are changed on
     * the UI thread.
     */
    ArrayList<Artist> searchArtistsTemp = new ArrayList<Artist>();
    ArrayList<Year> searchYearsTemp = new ArrayList<Year>();
    /**
     * Shared by the album and artist-album adapters, which the tick attaches in turn.
     */
    ArrayList<Album> searchAlbums = new ArrayList<>();              // search results
    ArrayList<Album> searchAlbumsTemp = new ArrayList<Album>();
    ArrayList<Genre> searchGenres = new ArrayList<>();              // search results, to display genres
    ArrayList<Genre> searchGenresTemp = new ArrayList<Genre>();
    ArrayList<Playlist> searchPlaylistsTemp = new ArrayList<>();    // playlists
    ArrayList<Playlist> searchPlaylists = new ArrayList<Playlist>();
    /**
     * Mixed artist and track rows from a full text search. getSearchResultsTracks copies its TRACK
     * rows into searchResultsTracks for the add-all and play-all actions.
     */
    ArrayList<SearchResult> searchResults = new ArrayList<>();      // search results for display
    ArrayList<SearchResult> searchResultsTemp = new ArrayList<SearchResult>();
    ArrayList<FolderResult> searchFolderResultsTemp = new ArrayList<FolderResult>();
    ArrayList<FolderResult> searchFolderResults = new ArrayList<FolderResult>();

    /**
     * Filled on demand by the add-all menu item, through getSearchFolderTracks from nodeClicked,
     * after it is cleared. Play-all and add-all on a folder list use whatever it last held.
     */
    ArrayList<Track> searchFolderTracks = new ArrayList<>();

    ArrayList<Track> searchResultsTracks = new ArrayList<>();

    /**
     * Options shown when browsing ratings. They come from getRatingOptions, not from the database.
     */
    ArrayList<String> searchBrowsingOptions = new ArrayList<String>();
    ArrayList<String> searchBrowsingOptionsTemp = new ArrayList<String>();

    /**
     * Lowered when a play attempt returns false. The tick then toasts, raises it again and skips
     * to the next track.
     */
    public boolean playAddedSongSuccess = true;

    /**
     * Queue tracks whose isAdded flag is set; setAsQueue keeps them across clearing the queue.
     */
    ArrayList<Track> addedTracksList = new ArrayList<Track>();

    /**
     * Stays down until the second tick sets the themed search icon. While it is down, the tick
     * calls setLayoutThemeColors instead.
     */
    public boolean themeColorsSet = false;

    /**
     * Created with the activity on the main thread, so both handlers run their runnables on the UI
     * thread, where views may be touched.
     */
    Handler navdrawertimerHandler = new Handler();

    /**
     * A second loop, started at the end of onCreate and removed in exitApp. It posts itself again
     * 500 ms after every run, so a menu request raised by another class waits at most about half a
     * second.
     */
    Runnable navdrawertimerRunnable = new Runnable() {
        @Override
        public void run() {

            // Every half second, check whether a menu option is waiting
            // to be executed and run it from this activity.

            if (executeMenuOption) {

                // A playlist picked in the drawer arrives as its name in menuOptionClicked. The
                // name is moved to clickedPlaylistName, and the fixed option "Playlist" opens the
                // playlist dialog for it.
                if(menuPlaylistClicked){
                    clickedPlaylistName = menuOptionClicked;
                    executeMenuOption("Playlist");

                    menuPlaylistClicked = false;
                } else {
                    executeMenuOption(menuOptionClicked);
                }

                // Lowered after the option runs, so each request runs once. Only the
                // menuOptionClicked value present when this pass runs is acted on.
                executeMenuOption = false;
            }

            navdrawertimerHandler.postDelayed(this, 500);
        }
    };

    boolean playButtonActive = false;
    String savedSongTitle = "";

    /**
     * Browse strip auto-close. A tab click raises layoutBrowseOpened, the tick turns that into a
     * 2000 ms target, and each tick adds 500 to layoutBrowseTimer. It reads 500, 1000, 1500 and
     * 2000 on the first four ticks after the click and the strip closes on the fifth, two to two
     * and a half seconds after opening. A touch on the strip sets the timer back to 0.
     */
    boolean layoutBrowseOpened = false;
    boolean layoutBrowseOpen = false;
    int layoutBrowseTimer = 0;
    int layoutBrowseTimerTarget = 0;

    //Layout objects
    LinearLayout layoutSearch;

    /**
     * Each tab dims its label and line on the first touch only. Its click handler lowers the flag
     * and restores full colour.
     */
    boolean layoutBrowseTouched = false;
    boolean layoutNowPlayingTouched = false;
    boolean layoutManageTouched = false;

    /**
     * Runs timerRunnable, which posts itself every 500 ms until saveQueueFinished triggers
     * exitApp.
     */
    Handler timerHandler = new Handler();

    CustomAddAllDialog.myOnClickListener addAllListener;

    CustomDialogAddToPlaylist.myOnClickListener addtoplaylistListener;

    /**
     * Kept as fields so that dialog callbacks, which run later, act on the row that opened the
     * dialog.
     */
    Track songClicked;
    Artist artistClicked;

    // Runnable which runs periodically to accomplish various necessary tasks for the app
    Runnable timerRunnable = new Runnable()
    {
        // One pass of the main loop, in a fixed order: theme setup, browse strip timer, pending
        // dialogs and permission checks, toasts for background events, folder tree build, search
        // save timer, lazy adapters, deferred searches, display of finished search results,
        // now-playing bar, periodic saves, the similar-artist step, now-playing searches, usage
        // upload, rating refresh, and rescheduling. It runs on the UI thread, so every view change
        // here is allowed.
        @Override public void run()
        {
            // we only have to do this once, on app startup
            if(!themeColorsSet && usageDataCounter == 1)
            {
                // On the first tick usageDataCounter is still 0, so the else branch runs
                // setLayoutThemeColors, which also builds the themed icons. The counter becomes 1
                // at the end of that tick, so the second tick lands here and uses the magnify icon
                // that those icons provided.
                System.out.println("Setting theme colors.");
                menu.getItem(1).setIcon(theme.getIconDrawable("magnify"));
                themeColorsSet = true;
            }
            else if(!themeColorsSet)
            {
                setLayoutThemeColors();
            }

            // Turns the one-off open signal into a running countdown.
            if(layoutBrowseOpened)
            {
                layoutBrowseOpened = false;
                layoutBrowseTimer = 0;
                layoutBrowseTimerTarget = 2000;     // 2 seconds of screen time, 500ms polling interval
            }

            // A target of 0 means no countdown is running; closeLayoutBrowse sets it back to 0.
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

            // Reapplied on every tick once theme colours are set, so a theme rebuilt by
            // saveThemeAndRestart reaches the toolbar icon within half a second.
            if(themeColorsSet)
            {
                menu.getItem(1).setIcon(theme.getIconDrawable("magnify"));
            }
            // Raised outside this activity; the dialog opens once and the flag is lowered.
            if(showPlaylistDialog)
            {
                showPlaylistDialog();
                showPlaylistDialog = false;
            }
            // On a first run the tick keeps checking until storage permission exists.
            // askingForPermission stops it from asking again while a request is pending.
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
                    // The first-run dialog cannot be dismissed with back or an outside touch.
                    // Lowering firstRun afterwards also lets the folder tree build start.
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
                // Lowered before acting so the toast shows once. The new empty node list and the
                // lowered started flag make the folder tree build run again a few steps further
                // down, in this same pass.
                dbUpdateFinished = false;
                Toast.makeText(Jukebox.this, "Database Update complete!", Toast.LENGTH_LONG).show();
                // refresh the drawer's counts, and let the folder tree be built again below
                rebuildDrawer = true;
                getStats = true;
                topLevelNodes = new ArrayList<MusicNode>();
                buildTopLevelNodesStarted = false;
            }

            // Runs on the thread pool executor, so the build does not wait behind other AsyncTasks
            // on the default serial executor.
            if(!firstRun && topLevelNodes.size() == 0 && !buildTopLevelNodesStarted)
            {
                // start nodes build thread
                buildTopLevelNodesThread = new BuildTopLevelNodes();
                buildTopLevelNodesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                buildTopLevelNodesStarted = true;
            }
            // Shows All Artists once the first database fill is reported done.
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
                // Four ticks of 500 ms give the two-second pause after the last keystroke, since
                // each keystroke sets searchTimer back to 0.
                if(searchTimer >= 4)    // 4 intervals at 500ms, 2 second timer to save search
                {
                    searchTimer = 0;
                    searchTimerOn = false;

                    // searchSaved may already be up if the user scrolled the results, which saves
                    // the search too.
                    if(!searchSaved)
                    {
                        System.out.println("It's been 2 seconds. Saving this search.");

                        // save the search term
                        saveLastSearch(savedSearchText, null, "FullSearch", true, null);
                        searchSaved = true;     // save just once, else all intermediate searches like c, ch, chi, chil, etc will be saved
                    }
                }
            }

            // Decoded from the current theme's placeholder resource, then given to every adapter
            // built so far. Adapters built later get it through their constructors just below.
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
            // Adapters are created once and bound to the shared lists, so later searches only need
            // to refill those lists. Building them here rather than in onCreate lets them receive
            // the placeholder decoded above.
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
            // finished with at least one node.
            if(waitingToExecuteBrowseFolderSearch && topLevelNodes.size() != 0 && buildTopLevelNodesThread.getStatus() == AsyncTask.Status.FINISHED)
            {
                searchType = "BrowseFolders";
                listDescription = "Browse Folders";
                sublistDescription = "";
                performSearch("", null, searchType, true);
                waitingToExecuteBrowseFolderSearch = false;
            }

            // waitingToExecuteSearch is raised only in the branch of performSearch where musicSrv
            // is set and the queue is being saved, so musicSrv is not null here. The retry shows
            // the last saved view again without pushing it.
            if(waitingToExecuteSearch && !musicSrv.isSavingQueue())        // wait until the queue is no longer being saved
            {
                SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 1);

                listDescription = lastSearch.getListDescription();
                sublistDescription = lastSearch.getSublistDescription();

                if(listDescription.contains("Playlist:"))
                {
                    // if we are dealing with a playlist, grab the list from here instead
                    playlistTrackList = dbHandler.loadPlaylist(lastSearch.getSearchType());
                    browsePlaylist = true;
                    saveLastSearch("", "", lastSearch.getSearchType(), false, null);
                }
                else
                {
                    // performSearch lowers waitingToExecuteSearch once it finally starts the
                    // thread.
                    searchType = lastSearch.getSearchType();
                    performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
                }
            }
            // Results are shown here on the UI thread rather than by ThreadSearch. Each branch
            // copies a Temp list into the list its adapter wraps, attaches that adapter, jumps to
            // the top, sets listType for the click handlers and add-all, lowers its flag, and
            // restores the saved scroll position when the view was reached with back.
            if(searchComplete)
            {
                // Lowered here rather than in the thread, so item clicks stay ignored until the
                // new list is actually on screen.
                threadRunning = false;
                if(showBrowsingOptions)
                {
                    searchBrowsingOptions.clear();
                    searchBrowsingOptions.addAll(searchBrowsingOptionsTemp);
                    listTracks.setAdapter(adapterBrowsingOptions);
                    listTracks.setSelection(0);
                    listType = "BROWSINGOPTIONS";

                    setAddAllEnabled(false);
                    if(backButtonPressed)
                    {
                        // setSelection(0) runs first, so a back navigation overrides it with the
                        // index and pixel offset that saveLastSearch stored in this entry when the
                        // later view was pushed.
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
                    // Folder lists always allow add-all. The count is taken from nodeClicked and
                    // its subfolders when the menu item is tapped.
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
                    // Artist albums and all albums share searchAlbums and listType ALBUMS; they
                    // differ only in the adapter and the section index type.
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
                    // Sorted after copying, so database and system playlists, appended one after
                    // the other by the thread, appear as one list. String.compareTo orders by
                    // character code, so "Zed" sorts before "abc".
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
                        // Other track lists count every entry, so 14 entries read "14 Tracks",
                        // while an ArtistTracks list of 14 entries reads "12 Tracks". Either way,
                        // this replaces any subtitle the caller set.
                        sublistDescription = searchTracksTemp.size() + " Tracks";
                    }

                    searchTracks.clear();
                    searchTracks.addAll(searchTracksTemp);

                    // Which track adapter is attached depends on searchType. All three wrap
                    // searchTracks, so the data is the same and only the adapter's constructor
                    // flags differ.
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
                    // Every track list uses listType SONG, including popular and playlist tracks.
                    // The click and long-click handlers tell the marker rows apart by their path.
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
                    // Artist lists disable the menu's add-all. The add-all row inside a
                    // similar-artists list opens its own dialog instead.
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
                    // Also used for genre artists, popular artists, rated artists and similar
                    // artists.
                    listType = "ARTIST";
                    if(backButtonPressed)
                    {
                        listTracks.setSelectionFromTop(savedSearches.get(savedSearches.size() - 1).getIndex(), savedSearches.get(savedSearches.size() - 1).getTop());
                    }
                    backButtonPressed = false;
                    artistSelected = 0;     // set selection variable back to zero on a new search
                }
                // Lowered only after a branch has run, so the next search can raise it again. The
                // toolbar titles are set last, from descriptions that the branch may have changed.
                searchComplete = false;     // reset before we exit
                listTracksEnabled = true;
                getSupportActionBar().setTitle(listDescription);
                getSupportActionBar().setSubtitle(sublistDescription);
            }
            // pdPlaylist was created when the load began; this is the only place it is dismissed.
            if(playlistLoaded)
            {
                playlistLoading = false;
                playlistLoaded = false;     // reset
                pdPlaylist.dismiss();
                showToast(toastMessage);
            }
            // With a bound service but no current track, the bar returns to the play icon and
            // placeholder art. savedSongTitle is cleared so that the next track reloads its artist
            // and art.
            if(musicSrv != null && musicSrv.getCurrentTrack() == null)
            {
                imgbtnPlay.setImageDrawable(theme.getIconDrawable("tinyplay"));
                imgNpArt.setImageBitmap(BitmapFactory.decodeResource(jukeboxResources, theme.getAaPlaceholder()));
                playButtonActive = true;
                savedSongTitle = "";
            }
            else if(musicSrv != null)
            {
                playButtonActive = true;

                // the title is set on every tick, artist and album art only when the song title has changed
                String songTitle = musicSrv.getCurrentTrack().getTitle();       // could be empty

                // A track without a title is shown by its file name.
                if(songTitle.equals(""))
                {
                    File mFile = new File(musicSrv.getCurrentTrack().getPath());
                    txtNpTitle.setText(mFile.getName());
                }
                else
                {
                    txtNpTitle.setText(songTitle);
                }
                // Only the title is compared, so artist text and art reload when the title string
                // differs from the one saved at the last reload; an empty title is compared like
                // any other.
                if(!songTitle.equals(savedSongTitle))
                {
                    String songArtist = musicSrv.getCurrentTrack().getArtist();
                    txtNpArtist.setText(songArtist);

                    // load album art for the current track
                    loadAlbumArt();
                    savedSongTitle = songTitle;
                }


                // While playing, the pause icon appears only if pausing is allowed in settings.
                // Otherwise a disabled pause icon is shown and the button stops responding.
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
                    imgbtnPlay.setEnabled(true);
                }
            }
            // Only getStats is lowered here; rebuildDrawer stays up.
            if(rebuildDrawer && getStats)
            {
                getAppStats();
                getStats = false;
            }

            if(musicSrv != null)
            {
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

                // playNext is called after the flag is restored, so a failure of the next track
                // raises the flag again on its own.
                if(!playAddedSongSuccess)
                {
                    Toast.makeText(Jukebox.this, "Track failed to play", Toast.LENGTH_SHORT).show();
                    playAddedSongSuccess = true;
                    musicSrv.playNext();
                }

                // The similar artist lookup runs only while an ArtistTracks list is showing, and
                // listDescription holds the artist name at this point. A fetch starts only from
                // IDLE. FETCHED and ERROR are each handled once and turned into DONE, once the
                // list holds its two marker rows again.
                if(searchType.equals("ArtistTracks") && !threadRunning && searchTracks.size() > 1)
                {
                    if(similarArtistsState.equals("IDLE"))
                    {
                        // first time, go ahead and initiate the asyncTask
                        similarArtistsCount = 0;
                        // The artist is the list title. The state moves to FETCHING before the
                        // task starts, so later ticks do not start a second task; this class
                        // itself never moves the state out of FETCHING.
                        similarArtistsArtist = listDescription;
                        GetSimilarArtists asyncSimilar = new GetSimilarArtists(similarArtistsArtist, dbHandler);
                        similarArtistsState = "FETCHING";
                        asyncSimilar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                    else if(similarArtistsState.equals("FETCHED"))
                    {
                        // fetched, update the list and mark as done
                        usageData.setSimilarArtistsSuccess(usageData.getSimilarArtistsSuccess() + 1);
                        // Row 1 is the second of the two virtual rows at the top of an artist's
                        // track list. Its play count is set to similarArtistsCount, and the
                        // adapter is told that its data changed.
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
                        // On error, the virtual row's title and artist fields are reused to show
                        // the word error and the message.
                        searchTracks.get(1).setArtist(similarArtistsError);
                        adapterTrackList.notifyDataSetChanged();
                        similarArtistsState = "DONE";
                    }
                }
                if(npArtistSearch)
                {
                    // An artist of "N/A" is skipped, but the flag is still lowered.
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
                    // The album and year searches run without such a check; the current track's
                    // value is used as it is.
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
                    // Genre goes through GenreArtist, with the genre as the second argument and an
                    // empty search string.
                    String genre = musicSrv.getCurrentTrack().getGenre();
                    searchType = "GenreArtist";
                    listDescription = genre;
                    sublistDescription = "";
                    performSearch("", genre, searchType, true);
                    npGenreSearch = false;     // reset
                }
            }


            // upload usage data once the counter reaches 10
            if(uploadData && usageDataCounter == 10)
            {
                // Usage data is uploaded once per onCreate, on the eleventh tick; uploadData then
                // stays down.
                uploadUsageData();
                usageDataCounter = 0;
                uploadData = false;
            }
            else
            {
                usageDataCounter++;
                // After the upload the counter cycles 0 to 99 with no further effect:
                // themeColorsSet is already up when it passes 1, and uploadData is down when it
                // passes 10.
                if(usageDataCounter == 100) usageDataCounter = 0;
            }

            // rating changed, only notify if actually changed
            if(ratingChanged)
            {
                // A rating change redraws whatever list is attached: search results through their
                // own adapter type, every other list through ArrayAdapter, which the other list
                // adapters are cast to.
                if(listType.equals("SEARCHRESULTS"))
                {
                    SearchResultArrayAdapter srAdapter = (SearchResultArrayAdapter) listTracks.getAdapter();
                    srAdapter.notifyDataSetChanged();
                }
                else
                {
                    ArrayAdapter tlAdapter = (ArrayAdapter) listTracks.getAdapter();
                    tlAdapter.notifyDataSetChanged();
                }
                ratingChanged = false;
            }
            // Once saveQueueFinished is seen the loop stops posting itself. exitApp also removes
            // any pending post, and the rest of this pass still runs.
            if(saveQueueFinished)
            {
                saveQueueFinished = false;
                exitApp();
            }
            else
            {
                timerHandler.postDelayed(this, 500);
            }
            if(onCreateCalled)
            {
                // On the first tick after onCreate this restores the last view from preferences.
                // It runs after the adapters above exist, and its results appear on a later tick.
                initializeList();
                onCreateCalled = false;
            }


            // Clears the search text once the user has moved to a list that is not a search.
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
        // musicSrv is static, so it is shared with other classes and outlives this activity's
        // views until onDestroy clears it.
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicSrv = binder.getService();
            musicBound = true;
        }

        // Only the bound flag changes; musicSrv keeps its last value.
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

        // Searches run for more than two characters: "ab" does nothing, "abc" searches, and each
        // later keystroke starts a new search that replaces any running one. Shrinking the text to
        // two characters or fewer leaves the last results on screen. performSearch does not push
        // FullSearch onto savedSearches; the timer fields set here decide when that happens.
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

    /**
     * Order matters here: views are found before listeners use them, preferences are loaded before
     * the theme is rebuilt, stats are read before usage data is saved, and both loops are posted
     * last so that their first pass sees every field set. The music service is not bound yet;
     * onStart does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_appbar);

        // Order of the browse strip. executeMenuOption matches the same string resources, so a
        // label change needs only the resource.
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
        tablineBrowse = findViewById(R.id.tablineBrowse);
        tablineManageQueue = findViewById(R.id.tablineManageQueue);
        tablineNowPlaying = findViewById(R.id.tablinePlaying);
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

        // A strip choice closes the strip first and then runs the option exactly as a drawer
        // choice would.
        browseOptionListener = new RecyclerBrowseOptionsAdapter.browseOptionClick(){

            @Override
            public void onBrowseOptionClick(String item) {
                System.out.println("I got the click " + item);
                layoutBrowseOpen = false;
                closeLayoutBrowse();

                executeMenuOption(item);
            }
        };

        RecyclerBrowseOptionsAdapter browseAdapter = new RecyclerBrowseOptionsAdapter(this, browseOptionListener, Arrays.asList(browseOptions));
        recyclerBrowseOptions.setAdapter(browseAdapter);

        // Any touch restarts the auto-close countdown. Returning false lets the strip still scroll
        // and take clicks.
        recyclerBrowseOptions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("Touching. setting timer to 0");
                layoutBrowseTimer = 0;

                return false;
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        View npBarView = findViewById(R.id.np_bar);
        imgNpArt = (ImageView) npBarView.findViewById(R.id.imgNpArt);
        imgbtnNext = (ImageButton) npBarView.findViewById(R.id.imgbtnNext);
        imgbtnPrev = (ImageButton) npBarView.findViewById(R.id.imgbtnPrev);
        imgbtnPlay = (ImageButton) npBarView.findViewById(R.id.imgbtnPlay);
        txtNpArtist = (TextView) npBarView.findViewById(R.id.txtNpArtist);
        txtNpTitle = (TextView) npBarView.findViewById(R.id.txtNpTitle);
        layoutNowPlay = (RelativeLayout) npBarView.findViewById(R.id.layoutNowPlay);

        // The database handler is created before isFirstRun is read and before any search can run.
        dbHandler = new MyDBHandler(this, null, null, 1);

        jukeboxResources = getResources();


        firstRun = dbHandler.isFirstRun();

        // On a first run with permission, the blocking dialog opens now; without permission, the
        // request starts here and the tick keeps checking. Later runs look for new music files in
        // the background instead.
        if (firstRun){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestExtStoragePermission();
            } else {
                //If first run, we want the user to pick a directory or directories.
                CustomDialogFirstRun cdd = new CustomDialogFirstRun(this);
                cdd.setCancelable(false);
                cdd.setCanceledOnTouchOutside(false);
                cdd.show();

                firstRun = false;
            }
        } else {
            // not a first run: add the music files that are new since the last update
            detectNewTracks();
        }

        // sizeOf returns kilobytes to match cacheSize, which is also in kilobytes. A 512 by 512
        // ARGB_8888 bitmap allocates 1,048,576 bytes and counts as 1024, so a 26214 KB budget
        // holds about 25 of them before the least recently used one is evicted.
        memoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
            }
        };

        // A separate cache with the same full cacheSize budget.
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

        // The album art tap only raises npArtistSearch; the tick runs the artist search when it
        // next sees the flag.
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

                // Playing and not paused means pause, if pausing is allowed; any other state calls
                // go, which resumes or starts playback.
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

                // Visibility changes only in onAnimationEnd, so the search bar disappears once the
                // animation finishes.
                layoutSearch.animate()
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                layoutSearch.setVisibility(View.GONE);
                            }
                        });
            }
        });

        // Tapping the box empties it. The watcher ignores text of two characters or fewer, so
        // clearing starts no search.
        editSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSearch.setText("");
            }
        });

        // A tap anywhere on the now-playing bar opens the NowPlaying screen.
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

        // Dims the tab on the first touch and returns false, so the click handler still runs and
        // restores full colour.
        layoutTabNowPlaying.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!layoutNowPlayingTouched) {
                    System.out.println("browse touched");
                    layoutNowPlayingTouched = true;
                    txtTabNowPlaying.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineNowPlaying.setBackgroundColor(JukeboxUtils.adjustAlpha(theme.getIconColor(), 0.7f));
                }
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
                // The tab toggles the strip. Opening hides the search bar if it shows and raises
                // layoutBrowseOpened, which the tick turns into the auto-close countdown.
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

        // Any touch on the list hides the soft keyboard; returning false keeps scrolling and
        // clicks working.
        listTracks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        // Clicks are routed by listType, which the tick set when the current list was shown.
        listTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                //hide soft keyboard
                View view = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (!listLongClicked) {
                    // Clicks while a search runs are ignored, because the list is about to be
                    // replaced.
                    if (!threadRunning) {
                        // Folder results are handled here. The search-results test below then
                        // fails and its else switch runs too, but that switch has no
                        // FOLDERSEARCHRESULTS case, so nothing more happens.
                        if (listType.equals("FOLDERSEARCHRESULTS")){
                            FolderResult clickedItem = (FolderResult) listTracks.getItemAtPosition(myItemInt);

                            String itemType = clickedItem.getType();

                            // A folder row opens that folder as a FolderClicked search on its
                            // node. A track row opens the song dialog with both viewing flags
                            // false.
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

                                    // Art for the dialog comes from memoryCache under the album
                                    // name and is null when nothing is cached there.
                                    CustomDialogSongClass cdd = new CustomDialogSongClass(Jukebox.this, songClicked, myListener, viewingArtist, viewingAlbum, memoryCache.get(songClicked.getAlbum()), dbHandler);
                                    cdd.show();


                                    break;
                            }

                        }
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

                                    // Only viewingAlbum is derived here, from a "View Album:" list
                                    // title; viewingArtist stays false.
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
                                    // A row whose lastPlayed is "AddAllItem" is not an artist but
                                    // the add-all row of a similar-artists list. It opens the
                                    // add-all-similar dialog for similarArtistsArtist.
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

                                    // Virtual rows are recognised by their path: "JBP-ALBUMS"
                                    // opens the artist's albums, and "JBP-SIMILAR" runs the
                                    // SimilarArtists search, which reads similarArtistsFromApi.
                                    // Any other path is a real track and opens the song dialog.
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

                                        // The dialog is told whether it was opened from an
                                        // artist's or an album's track list, judged from the
                                        // current searchType.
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
                                // Years, albums and playlists each start a track search and put
                                // the row's own count into the subtitle.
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

                                    // Genres open a dialog first; its listener then starts the
                                    // GenreArtist or GenreTracks search.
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
                                    // Browsing options are menu option names, so they go straight
                                    // to executeMenuOption.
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

                // Raised on every long press, whatever the list type.
                listLongClicked = true;

                switch (listType) {
                    case "SONG":
                        //this is a song
                        Track trackToAdd = (Track) listTracks.getItemAtPosition(position);
                        // Rows with the "JBP-ALBUMS" or "JBP-SIMILAR" path are not queued on long press.
                        if (!trackToAdd.getPath().equals("JBP-ALBUMS") && !trackToAdd.getPath().equals("JBP-SIMILAR")) {
                            // A queue size of 1 after adding means the added track is the only
                            // one, so playback starts now; a false play result is reported by the
                            // tick.
                            int whenPlay = musicSrv.addTrackToQueue(trackToAdd, false);

                            if (musicSrv.getQueueSize() == 1){
                                playAddedSongSuccess = musicSrv.playSong();
                                if (playbackPaused) playbackPaused = false;
                            }

                            // As in the song dialog, whenPlay counts the new track itself:
                            // whenPlay 3 reads "after 2 other(s)". A value of 1 or less reads
                            // "Will play next."
                            if (whenPlay > 1) {
                                Toast.makeText(Jukebox.this, "Track: " + trackToAdd.getTitle() + " added. Will play after " + (whenPlay - 1) + " other(s).", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Jukebox.this, "Track: " + trackToAdd.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;
                    case "ARTIST":
                        // Long-press add-all on artists depends on a setting. When it is on, the
                        // artist dialog opens rather than the tracks being queued directly.
                        if (settings.isLongPressAddAllEnabled()) {
                            artistClicked = (Artist) listTracks.getItemAtPosition(position);

                            CustomDialogArtistClass cdd = new CustomDialogArtistClass(Jukebox.this, artistClicked, artistListener);
                            cdd.show();
                        } else {
                            Toast.makeText(Jukebox.this, "This action is currently disabled. Enable it in Settings...", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    // Only track rows of a folder list are queued on long press; folder rows do
                    // nothing.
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
                                Toast.makeText(Jukebox.this, "Track: " + trackFromResult.getTitle() + " added. Will play after " + (whenPlay - 1) + " other(s).", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Jukebox.this, "Track: " + trackFromResult.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                            }

                        }
                        break;
                }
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

                // Acts only when the first visible row changes, not on every scroll callback.
                if ((mLastFirstVisibleItem < firstVisibleItem) || (mLastFirstVisibleItem > firstVisibleItem)) {

                    // The first such change saves a FullSearch that is not yet saved, so scrolling
                    // through results remembers them before the two-second timer would.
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
                        // Same rule as the long-press add: a one-track queue means this track
                        // starts playing now.
                        if (musicSrv.getQueueSize() == 1){
                            playAddedSongSuccess = musicSrv.playSong();
                            if (playbackPaused) playbackPaused = false;
                        }

                        if (whenPlay > 1) {
                            Toast.makeText(getBaseContext(), "Track: " + songClicked.getTitle() + " added. Will play after " + (whenPlay - 1) + " other(s).", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "Track: " + songClicked.getTitle() + " added. Will play next.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case "addToQueueNext":
                        // Play-next inserts the track without a toast and without starting
                        // playback.
                        musicSrv.addTrackToQueue(songClicked, true);

                        break;
                    case "addToPlaylist":
                        usageData.addUserAction("Song_Add2P", "");

                        CustomDialogAddToPlaylist cdd = new CustomDialogAddToPlaylist(Jukebox.this, songClicked, dbHandler, addtoplaylistListener);
                        cdd.show();
                        break;
                    case "albumSearch":
                        searchType = "AlbumTracks";
                        // dialogAlbumSearch and dialogArtistSearch were filled by the song dialog
                        // before it called back.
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

                        // playAll replaces the queue with the whole current list and starts at
                        // this song.
                        playAll(songClicked);
                        System.out.println("Play All");
                        break;

                    // A command without a case is shown raw in a toast.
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
                        // The whole artist goes to the queue through the service; playback is not
                        // started here.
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

                        // The subtitle counts come from the genre row kept in genreClicked.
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

        // One listener answers two kinds of dialog, and yesnoType says which. After a delete
        // answer the type is cleared, so a later yes/no answer is read as an exit choice unless
        // the type is set again first.
        yesnoListener = new CustomYesNoDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                if (yesnoType.equals("DeletePlaylist")) {
                    if (command.equals("YES")) {
                        // System playlists are deleted through JukeboxUtils and database playlists
                        // through dbHandler; either way the drawer counts are refreshed.
                        if (dbHandler.isSystemPlaylist(clickedPlaylistName)){
                            JukeboxUtils.deleteSystemPlaylist(clickedPlaylistName, getApplicationContext());
                        } else {
                            dbHandler.deletePlaylist(clickedPlaylistName);
                        }

                        rebuildDrawer = true;
                        getStats = true;
                        Toast.makeText(Jukebox.this, clickedPlaylistName + " deleted.", Toast.LENGTH_SHORT).show();
                    }

                    yesnoType = "";
                } else {
                    switch (command) {
                        // "YesSave" stops playback without raising saveQueueFinished, so this
                        // class exits only once something else raises that flag. "YES" raises it
                        // at once and the next tick exits.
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

                // Four commands map onto the two booleans. An unknown command leaves both false,
                // so the tracks are added unshuffled without clearing the queue.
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
                // Both answers change the flag and request a stats refresh.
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
                        // The same m3uPlaylistSelected path is used for the name, the loader
                        // thread and savePlaylistPath.
                        File playlistFile = new File(m3uPlaylistSelected);
                        m3uPlaylistSelectedName = playlistFile.getName();

                        // The progress dialog opens before the loader thread starts; the tick
                        // dismisses it when playlistLoaded is raised.
                        createProgressDialog();

                        //Load the playlist on its own thread
                        new Thread(new PlaylistLoaderThread(dbHandler, playlistFile, musicSrv)).start();

                        rebuildDrawer = true;
                        getStats = true;
                        savePlaylistPath();

                        break;
                    case "LoadRatings":
                        // The picked file is read as a ratings file instead of a playlist.
                        readRatingsFile();
                        break;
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
                        // yesnoType is set before the dialog shows, so the shared listener treats
                        // the answer as a delete.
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
                        // The system-playlist check uses clickedPlaylistName, while the rename
                        // itself uses the dialog's old and new names.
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
                    // Credentials go to the static fields and to preferences. Disabling keeps the
                    // entered username and password in preferences and changes only the enabled
                    // flag.
                    case "EnableScrobbling":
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
                        // AsyncSaveQueue deletes any playlist of the same name before creating it,
                        // so saving under an existing name replaces that playlist.
                        if (listName.length() > 0) {
                            new AsyncSaveQueue(listName, dbHandler).execute();

                            rebuildDrawer = true;
                            getStats = true;
                        } else {
                            Toast.makeText(Jukebox.this, "No name entered. Try Again.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // A second command reuses this dialog's text as the input to
                    // JukeboxUtils.outputTheme.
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
                        // Only acts on an artist's track list, where listDescription holds the
                        // artist. This path starts the task with execute, on the serial executor,
                        // unlike the tick's thread-pool start.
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
                        // Any value other than light or dark keeps the current theme name.
                        if (themeSettings.equals("light")){
                            prefsTheme = "light";
                        } else if (themeSettings.equals("dark")) {
                            prefsTheme = "dark";
                        }

                        // saveThemeAndRestart saves the colours, rebuilds the theme in this
                        // activity and reruns the last search, so the upload below reads the
                        // rebuilt theme.
                        saveThemeAndRestart();

                        // A custom preset is uploaded after saving, from the rebuilt theme that
                        // holds the chosen colours.
                        if (usageData.getThemePreset().contains("Custom")){
                           uploadCustomTheme();
                        }
                        break;
                    case "ColorPicker":
                        // The pickers only change the static selected colours; nothing is applied
                        // until ApplySettings.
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

                // The three if/else lines copy each boolean into an extra of the same name.
                dbIntent = new Intent(Jukebox.this, DbUpdateService.class);

                if (keepPlaycounts) dbIntent.putExtra("keepPlaycounts", true); else dbIntent.putExtra("keepPlaycounts", false);
                if (keepTrackEdits) dbIntent.putExtra("keepTrackEdits", true); else dbIntent.putExtra("keepTrackEdits", false);
                if (keepRatings) dbIntent.putExtra("keepRatings", true); else dbIntent.putExtra("keepRatings", false);

                switch (command) {
                    case "UpdateDb":
                        // Without storage permission the update does not start; the user must
                        // choose Update again after granting it.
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
                // Logged before the command is checked, so every callback is logged, including
                // SetRating, which changes nothing.
                usageData.addUserAction("SetRtng", songClicked.getArtist() + "_" + songClicked.getTitle() + "_" + rating);

                switch (command) {
                    case "SetRating":
                        break;
                    case "SaveRating":
                        // The database is written only when the rating changed and the service
                        // field is set, but the in-memory track always takes the new rating. The
                        // cast assumes a TrackListArrayAdapter is attached to the list.
                        if (rating != songClicked.getRating()) {
                            if (musicSrv != null) dbHandler.saveRating(songClicked, rating);

                        } else {
                            System.out.println("Rating not changed");
                        }

                        songClicked.setRating(rating);
                        TrackListArrayAdapter tlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                        tlAdapter.notifyDataSetChanged();

                        break;
                }
            }
        };

        editSearch.addTextChangedListener(editSearchWatcher);

        // Preferences load before the theme is rebuilt from prefsTheme, which replaces the theme
        // built when the class was initialised.
        getSavedPrefs();
        theme = new Theme(prefsTheme);

        // Zero counts as unset. The getSavedPrefs defaults are non-zero, so these apply unless 0
        // was stored.
        if (selectedHeaderColor != 0){
            theme.setHeaderColor(selectedHeaderColor);
        }

        if (selectedIconColor != 0){
            theme.setIconColor(selectedIconColor);
        }

        if (selectedTextColor != 0){
            theme.setHeaderPrimaryTextColor(selectedTextColor);
            theme.setHeaderSecondaryTextColor(selectedTextColor);
        }

        System.out.println("LC: " + theme.getLayoutColor());

        readRawThemes();
        getScrobbleSettings();

        // Stats are read before usage data is saved, so the saved JSON carries fresh counts.
        getAppStats();
        saveUsageData();

        // Arms the one-off usage upload on the tick where the counter reaches 10.
        uploadData = true;
        onCreateCalled = true;

        // A zero delay still posts to the message queue, so both loops first run after onCreate
        // returns.
        timerHandler.postDelayed(timerRunnable, 0);
        navdrawertimerHandler.postDelayed(navdrawertimerRunnable, 0);
        ToolbarColorizeHelper.colorizeToolbar(toolbar, theme.getIconColor());
    }

    /**
     * Matches the option text in a fixed if-else chain where the first match wins and unmatched
     * text does nothing. Some options compare against string resources and some against literal
     * text, so drawer, strip and browsing-option labels must match exactly. Search options set the
     * description fields and then call performSearch, which pushes the new view onto
     * savedSearches.
     */
    public void executeMenuOption(String menuOption) {
        System.out.println("In execute menu option: " + menuOption);

        // Each search branch sets searchType and both descriptions before calling performSearch,
        // because the pushed SearchTerms entry takes the descriptions as they are at that moment.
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
            // Star options pass the star count as the search string; ThreadSearch parses it with
            // Integer.valueOf.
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
            usageData.setManageQueueCreates(usageData.getManageQueueCreates() + 1);
            Intent manageQueueIntent = new Intent(this, ManageQueue.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps these screens out of the back stack once the user
            // leaves them.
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

    /**
     * Add-all shows a confirm dialog with the number of tracks the listener will add. The counting
     * here must match the choice of source in addAllTracksToQueue.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_all) {
            String dialogText;
            // Folder lists gather their tracks only now, from nodeClicked and all its subfolders,
            // clearing first so that a repeated tap does not double them.
            if (listType.equals("FOLDERSEARCHRESULTS")) {
                searchFolderTracks.clear();
                getSearchFolderTracks(nodeClicked);
                dialogText = "Add All Tracks (" + searchFolderTracks.size() + ") to Queue?";
            } else if (listType.equals("SEARCHRESULTS")) {
                dialogText = "Add All Tracks (" + searchResultsTracks.size() + ") to Queue?";
            } else if ((searchTracks.size() > 0) && (searchTracks.get(0).getPath().equals("JBP-ALBUMS"))) {
                dialogText = "Add All Tracks (" + (searchTracks.size() - 2) + ") to Queue?";
            } else {
                dialogText = "Add All Tracks (" + searchTracks.size() + ") to Queue?";
            }
            CustomAddAllDialog cdd = new CustomAddAllDialog(Jukebox.this, dialogText, addAllListener);
            cdd.show();
        }
        // Opening search raises searchLayoutJustOpened and focuses the box; the layout becomes
        // visible when the animation ends.
        if (id == R.id.action_search) {
            layoutSearch.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layoutSearch.setVisibility(View.VISIBLE);
                }
            });
            searchLayoutJustOpened = true;
            editSearch.requestFocus();
        }
        if (id == R.id.share) {
            // Only the first tap creates the server; later taps keep the running one, which is
            // destroyed with the activity.
            if (server == null) {
                server = new NSDServer(this);
                serverRunning = server.createServer();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept for the tick's icon updates and for setAddAllEnabled.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reapplies the remembered add-all state each time the menu is prepared.
        setAddAllEnabled(addAllEnabled);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
        // The rating prompt library counts this start and decides by itself whether to show its
        // dialog.
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
        System.out.println("Jukebox: OnStart() called.");

    }


    /**
     * Returning from another screen reruns the current view without pushing it again, so data
     * changed on that screen shows here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        initialAlbumArtLoad = true;
        // Skipped when an artist search from the now-playing screen is pending; the tick shows
        // that search instead.
        if (!npArtistSearch) {
            if (savedSearches.size() > 0) {
                System.out.println("Get last search from savedSearches.");
                SearchTerms lastSearch = savedSearches.get(savedSearches.size() - 1);
                listDescription = lastSearch.getListDescription();
                sublistDescription = lastSearch.getSublistDescription();
                similarArtistsFromApi = lastSearch.getSimilarArtists();
                searchType = lastSearch.getSearchType();
                if (searchType.equals("FolderClicked")) {
                    nodeClicked = lastSearch.getNode();
                }
                System.out.println("SearchType: " + lastSearch.getSearchType() + " Search String: " + lastSearch.getSearchString());
                performSearch(lastSearch.getSearchString(), lastSearch.getGenre(), lastSearch.getSearchType(), false);
            } else {
                // Fallback when no search has been pushed: the last view is read from preferences.
                System.out.println("Get last search from saved Prefs.");
                SharedPreferences prefs = this.getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE);


                searchType = prefs.getString("searchType", "AllArtists");
                listDescription = prefs.getString("listDescription", "All Artists");

                String[] simArtistSplit = prefs.getString("similarArtists", "").split("\t");
                similarArtistsArtist = prefs.getString("similarArtistsArtist", "");
                similarArtistsFromApi = new ArrayList<>();
                for (String simArtist : simArtistSplit) {
                    similarArtistsFromApi.add(simArtist);
                }

                // savedSearches is empty in this branch, so the push path runs and the restored
                // view becomes the first back-stack entry.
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

    /**
     * Back closes the drawer if it is open, otherwise returns to the previous view, otherwise
     * sends the task to the background without finishing. With [All Artists, ArtistTracks X,
     * ArtistAlbums X], back removes the albums entry, reruns ArtistTracks X without pushing it,
     * and scrolls to where that list was.
     */
    public void onBackPressed() {
        if (drawerOpened) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (savedSearches.size() > 1) {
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
            // Raised after performSearch, but the tick runs later on this same thread, so the flag
            // is up before the results are shown.
            backButtonPressed = true;
        } else {
            moveTaskToBack(true);
        }

    }

    @Override
    protected void onDestroy() {
        // Preferences are saved before unbinding, and musicSrv is cleared last so static readers
        // see no service afterwards.
        putSavedPrefs();
        if (musicConnection != null) {
            System.out.println("Unbinding music service");
            unbindService(musicConnection);
        }
        stopService(playIntent);
        if (server != null) {
            server.destroy();
        }
        musicSrv = null;
        System.out.println("Jukebox: OnDestroy() called.");

        super.onDestroy();
    }

    /**
     * Restores the last view from preferences on the first tick. A folder view was saved as
     * BrowseFolders, so it reopens at the folder root. performSearch does not push FullSearch, so
     * it is pushed here explicitly to give back a target.
     */
    private void initializeList() {
        SharedPreferences prefs = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        searchType = prefs.getString("searchType", "AllArtists");
        listDescription = prefs.getString("listDescription", "All Artists");
        sublistDescription = prefs.getString("sublistDescription", "");

        String[] simArtistSplit = prefs.getString("similarArtists", "").split("\t");
        similarArtistsFromApi = new ArrayList<>();
        for (String simArtist : simArtistSplit) {
            similarArtistsFromApi.add(simArtist);
        }
        System.out.println("Similar Artists Size:" + similarArtistsFromApi.size());

        performSearch(prefs.getString("searchString", ""), prefs.getString("genre", null), searchType, true);
        if (searchType.equals("FullSearch")) {
            System.out.println("Saving search in onCreate");
            saveLastSearch(prefs.getString("searchString", ""), null, "FullSearch", true, null);
        }
    }

    // Collects the tracks of a folder node and all of its subfolders.
    private void getSearchFolderTracks(MusicNode currentNode) {
        // Depth first: a node's own tracks, then each child's in order. It only appends, so
        // callers clear searchFolderTracks first.
        searchFolderTracks.addAll(currentNode.getTracklist());
        for (MusicNode node : currentNode.getChildNodes()) {
            getSearchFolderTracks(node);
        }
    }

    /**
     * Clears the queue first when asked, adds from the list that matches listType, and shuffles
     * afterwards through the service. For folder lists, searchFolderTracks must already be filled;
     * the add-all menu item does that before showing the dialog.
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
            // Removing index 0 twice drops the two leading rows, so a 10-entry list queues 8
            // tracks.
            tempList.remove(0);
            tempList.remove(0);
            musicSrv.insertManyTracksToQueue(tempList);
            Toast.makeText(this, tempList.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        } else {
            musicSrv.insertManyTracksToQueue(searchTracks);
            Toast.makeText(this, searchTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();
        }

        if (shuffle)
            musicSrv.addAllShuffleQueue();
    }


    /**
     * Only artists on the device are used; the two header rows and the add-all row are skipped by
     * their lastPlayed markers. The database turns these artists into tracks, adding the original
     * artist's tracks only when includeArtist is set.
     */
    private void addAllSimilarToQueue(boolean shuffle, boolean clearQueue, boolean includeArtist) {
        ArrayList<Artist> tempList = new ArrayList<>();
        for (Artist tempArtist : searchArtists) {
            if (tempArtist.isOnDevice() && !tempArtist.getLastPlayed().equals("OnDeviceHeader") && !tempArtist.getLastPlayed().equals("NotOnDeviceHeader") && !tempArtist.getLastPlayed().equals("AddAllItem")) {
                tempList.add(tempArtist);
            }
        }
        String origArtist;
        // origArtist is empty when the original artist is to be left out.
        if (includeArtist) {
            origArtist = similarArtistsArtist;
        } else {
            origArtist = "";
        }
        // The queue is cleared only after the track list is built, so a slow database call leaves
        // the old queue playing until it returns.
        ArrayList<Track> similarArtistsTracks = dbHandler.getSimilarArtistsTracks(tempList, origArtist);


        if (clearQueue)
            musicSrv.clearQueue();

        musicSrv.insertManyTracksToQueue(similarArtistsTracks);
        Toast.makeText(this, similarArtistsTracks.size() + " tracks added.", Toast.LENGTH_SHORT).show();

        if (shuffle)
            musicSrv.addAllShuffleQueue();
    }

    /**
     * Replaces the queue with the current list, starts at the clicked song's index in that same
     * list, and sets the insert position there. With two virtual rows removed, the song on list
     * row 4 plays at queue position 2. indexOf uses Track.equals and returns -1 when the track is
     * not in the list.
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
     * Both bitmap branches show the art; the first art found also lowers initialAlbumArtLoad.
     * Without art, the theme placeholder is decoded again.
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
            imgNpArt.setImageBitmap(BitmapFactory.decodeResource(jukeboxResources, theme.getAaPlaceholder()));
        }


    }

    /**
     * Built on context, the activity, and not cancelable, so only the tick dismisses it.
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

    /**
     * Runs every fifth tick and in onDestroy.
     */
    private void putSavedPrefs() {
        saveUsageData();
        saveSettingsToPrefs();
    }


    /**
     * Persists non-zero colours and the theme name, then rebuilds the theme here, passing even 0
     * colours to the setters, unlike onCreate. It reapplies colours to the views and reruns the
     * last saved search without pushing it. The activity is not recreated.
     */
    private void saveThemeAndRestart() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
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

    /**
     * Loaded in onCreate before the theme is rebuilt. The colour defaults apply when nothing was
     * saved.
     */
    private void getSavedPrefs() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        //get playlist path
        prefsPlaylistPath = prefs.getString("playlistDir", "");
        prefsTheme = prefs.getString("theme", "dark");
        //get saved colors
        selectedHeaderColor = prefs.getInt("toolbarColor", 0xFF616161);
        selectedIconColor = prefs.getInt("iconColor", 0xFFE7E0E3);
        selectedTextColor = prefs.getInt("textColor", 0xFFB3B8BC);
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

        // No saved usage JSON means a first launch, which gets a new random id and a launch time.
        // Otherwise the saved object is read back, its launch time is renewed, and its launch
        // count is raised by one.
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
        // An empty string, which eraseEqData writes, gives fresh equalizer settings.
        String prefsEqSettings = prefs.getString("eqSettings", "");
        if(!prefsEqSettings.equals("")) {
            eqSettings.readJSONString(prefsEqSettings);
        } else {
            eqSettings = new EqualizerSettings();
        }
    }

    /**
     * Writes the lyric, queue-shuffle, similar-artist and party-mode settings. The theme and
     * colours are saved only by saveThemeAndRestart.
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
        // The launch count is also written as a plain int under its own key.
        editor.putInt("KEY_LAUNCH_TIMES", usageData.getLaunches());
        editor.apply();
    }

    private void eraseEqData() {

        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("eqSettings", "");
        editor.apply();
    }

    /**
     * Stops the auto-close countdown and hides the strip once its animation ends.
     */
    private void closeLayoutBrowse() {
        //close it all the way
        layoutBrowseTimerTarget = 0;
        layoutBrowse.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        layoutBrowse.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Sends the usage JSON from a background task; the result is not read here.
     */
    private void uploadUsageData() {
        JSONObject usageDataJSON = usageData.toJSONObject();
        PostUsageDataTask asyncTask =new PostUsageDataTask();
        asyncTask.execute(usageDataJSON.toString());
    }

    /**
     * Runs on the thread pool, so it does not wait behind other serial AsyncTasks.
     */
    private void detectNewTracks() {
        DbUpdateDiffsTask asyncTask =new DbUpdateDiffsTask(dbHandler, this);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the pattern yyyy/MM/dd HH:mm:ss in the default locale and time zone.
     */
    private String getCurrentDateTime() {
        //create date formatter
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        //get current date time with Date()
        Date date = new Date();
        //return date as a string
        return dateFormat.format(date);
    }


    /**
     * A timestamp to the second plus one random digit, joined by an underscore, so two ids made in
     * the same second match one time in ten. It also names uploaded custom themes.
     */
    private String getRandomUsername() {
        //create date formatter
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        //get current date time with Date()
        Date date = new Date();
        //get random number 0-9
        int randomNumber = new Random().nextInt(10);
        return dateFormat.format(date) + "_" + randomNumber;
    }

    private void savePlaylistPath() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        File playlistFile = new File(m3uPlaylistSelected);
        // Cuts at the last separator of the absolute path and applies that index to getPath. For
        // an absolute path such as /storage/x/list.m3u both agree, giving /storage/x.
        String path = playlistFile.getPath().substring(0, playlistFile.getAbsolutePath().lastIndexOf(File.separator));
        editor.putString("playlistDir", path);
        prefsPlaylistPath = path;
        editor.apply();
    }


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
        // A non-empty queue only gets the playlist loaded. An empty one starts playing at position
        // 0, but only when loadPlaylist reports true.
        if (musicSrv.getQueueSize() > 0) {
            musicSrv.loadPlaylist(playlistName);
        } else {
            //nothing in the current queue, load the playlist and play it (a device playlist's loader thread plays it)
            if (musicSrv.loadPlaylist(playlistName)) {
                musicSrv.setPlayingPos(0);
                playAddedSongSuccess = musicSrv.playSongAtQueuePosition(musicSrv.getPlayingPos());
            }
        }

    }

    /**
     * Keeps the tracks marked as added: they are saved, the queue is cleared, they are put back
     * first, and the playlist is loaded after them. With 3 added tracks the insert position
     * becomes 2. When loadPlaylist returns true, playback starts at position 0, which is the first
     * kept track if any were kept.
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
        if (isAppPlaylist) {
            // play first track
            musicSrv.setPlayingPos(0);
            if (addedTracksList.size() > 0) {
                musicSrv.setInsertPos(addedTracksList.size() - 1);
            } else {
                musicSrv.setInsertPos(0);
            }
            playAddedSongSuccess = musicSrv.playSongAtQueuePosition(musicSrv.getPlayingPos());
        }
    }

    /**
     * Stored in the shared MyPrefs file with the other settings and read back by
     * getScrobbleSettings.
     */
    private void saveScrobbleSettings(boolean isEnabled, String username, String password) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LastfmEnabled", isEnabled);
        editor.putString("LastfmUsername", username);
        editor.putString("LastfmPassword", password);
        editor.apply();
    }

    private void getScrobbleSettings() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        lastfmUsername = prefs.getString("LastfmUsername", "");
        lastfmPassword = prefs.getString("LastfmPassword", "");
        doScrobble = prefs.getBoolean("LastfmEnabled", false);
    }


    /**
     * Both rationale buttons request the permission. The request code 0 is not checked in
     * onRequestPermissionsResult, which only lowers askingForPermission.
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

    /**
     * Reads six stats in a fixed order (play count, tracks, artists, ratings, lyrics table size,
     * playlists) into the static strings and usageData. Each must be a decimal integer string,
     * because Integer.valueOf parses it.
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
            // The version name stays "error" when the package lookup fails.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //version name stays "error"
        }
        System.out.println("Version Name: " + versionName);

        //put it in the usageData Object
        usageData.setAppVersion(versionName);
    }

    /**
     * Stops playback; only the unsaved path raises saveQueueFinished for the tick to exit on.
     */
    public void doEndActions(boolean saveQueue) {
        if (musicSrv != null) {
            musicSrv.stop();
        }
        if (!saveQueue) {
            saveQueueFinished = true;
        }
    }

    /**
     * Removes both loops so no pass runs after finish, tells the service to exit, and finishes;
     * onDestroy then saves preferences and unbinds.
     */
    private void exitApp() {
        System.out.println("Exit App called.");
        timerHandler.removeCallbacks(timerRunnable);
        navdrawertimerHandler.removeCallbacks(navdrawertimerRunnable);
        musicSrv.exitApp();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer clears the pending state; the tick checks the permission again by itself.
        askingForPermission = false;
    }

    /**
     * Called on the UI thread. Logs the search, replaces any running search, pushes the view onto
     * savedSearches (except FullSearch, which the timer or a scroll saves later), and starts a
     * ThreadSearch. When the folder tree is not ready or the service is saving the queue, no
     * thread starts and a later tick retries.
     */
    public void performSearch(String searchString, String genre, String searchType, boolean addToSavedSearches) {
        //log search in usage data
        usageData.addUserAction("Search", searchType + "_" + searchString);
        // The old thread is interrupted, and any unshown result is dropped together with every
        // non-artist show flag, so the old list cannot be shown after the new search starts.
        if(threadRunning){
            searchThread.interrupt();
            // a result not shown yet, and the list its flag points to, give way to this search
            searchComplete = false;
            showSearchResults = showYears = showAlbums = showArtistAlbums = showGenres = showPlaylists = showNodes = showBrowsingOptions = false;
        }
        threadRunning = true;
        listTracksEnabled = false;
        // Folder views store their node, so back and restart can reopen the same folder.
        if (searchType.equals("FolderClicked")) {
            saveLastSearch(searchString, genre, searchType, addToSavedSearches, nodeClicked);
        } else if (!searchType.equals("FullSearch")) { //we don't want to reset savedsearches on partial search
            saveLastSearch(searchString, genre, searchType, addToSavedSearches, null);
        }
        if (searchType.equals("FullSearch")) {
            //add in usage data
            usageData.setTextSearches(usageData.getTextSearches() + 1);
        }

        // With no top-level folder nodes yet, or while they are being built, the search is
        // deferred through waitingToExecuteBrowseFolderSearch instead of running on that tree.
        if (searchType.equals("BrowseFolders") && (topLevelNodes.size() == 0 || buildTopLevelNodesThread.getStatus() != AsyncTask.Status.FINISHED)) {
            //wait to execute Browse Folders search until topLevelNodes is set
            waitingToExecuteBrowseFolderSearch = true;
            // Lowered because no thread was started; the tick reruns the browse once the tree has
            // finished with nodes.
            threadRunning = false;
            // a tree that was built empty (before the music was scanned) is built again
            if (topLevelNodes.size() == 0 && buildTopLevelNodesThread != null && buildTopLevelNodesThread.getStatus() == AsyncTask.Status.FINISHED) buildTopLevelNodesStarted = false;
        } else if (musicSrv != null) {
            if (!musicSrv.isSavingQueue()) {
                searchThread = new ThreadSearch(searchString, genre, searchType);
                searchThread.start();
                waitingToExecuteSearch = false;
            } else {
                // The tick retries through waitingToExecuteSearch once the service stops saving.
                Toast.makeText(this, "Autosaving Queue. One moment...", Toast.LENGTH_SHORT).show();
                waitingToExecuteSearch = true;
                threadRunning = false;
            }
        } else {
            // Before the service is bound, searches run without the saving check.
            searchThread = new ThreadSearch(searchString, genre, searchType);
            searchThread.start();
        }
    }


    private void getSearchResultsTracks() {
        searchResultsTracks.clear();
        for (SearchResult res : searchResults) {
            if (res.getType().equals("TRACK")) {
                searchResultsTracks.add(res.getTrack());
            }
        }
    }

    /**
     * The five labels must equal the star options in executeMenuOption, which turns each one into
     * a StarTracks search.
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

    /**
     * Does nothing before the menu exists; onPrepareOptionsMenu reapplies addAllEnabled later.
     */
    public void setAddAllEnabled(boolean enabled) {

        if (menu != null) {
            if (enabled) {
                addAllEnabled = true;
                menu.getItem(0).setIcon(theme.getIconDrawable("addAll"));
                menu.getItem(0).setEnabled(true);
            } else {
                addAllEnabled = false;
                menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.addall_disabled, null));
                menu.getItem(0).setEnabled(false);
            }
        }
    }

    /**
     * Writes every track's title, artist, path, rating and play count as one JSON object per line
     * to ratings.txt at the root of external storage, the format readRatingsFile reads back. A
     * write failure is logged and leaves the partial file.
     */
    private void exportToFile() {

        ArrayList<Track> allTracks = dbHandler.getAllTracks();
        ArrayList<Rating> allRatings = new ArrayList<Rating>();

        for (Track track : allTracks) {
            System.out.println("Rating: " + track.getRating() + " Plays: " + track.getPlayCount());
            Rating tempRating = new Rating(track.getTitle(), track.getArtist(), track.getPath(), track.getRating(), track.getPlayCount());
            allRatings.add(tempRating);
        }

        System.out.println("Done gathering all ratings data.");

        BufferedWriter bw = null;
        try {
            String data = new String();
            File file = new File(Environment.getExternalStorageDirectory(), "ratings.txt");
            FileOutputStream fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            int count = 0;

            // one JSON object per line
            for (Rating rating : allRatings) {
                bw.write(rating.toJSONObject().toString());
                bw.newLine();
                System.out.println("#" + count + " of " + allRatings.size());
                count++;
            }

            System.out.println("Done processing ratings string JSON");
            System.out.println("File: " + file.getPath());
            bw.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the file at m3uPlaylistSelected line by line. Lines that are not valid JSON are
     * printed and skipped, and the rest go to the database in one call at the end. A read failure
     * ends the method before that call, so nothing is applied; a failure inside the update is also
     * caught and printed.
     */
    private void readRatingsFile() {

        System.out.println("Reading File: " + m3uPlaylistSelected);
        File file = new File(m3uPlaylistSelected);
        FileInputStream fstream = null;

        try {
            // Open the file
            fstream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            // Read File Line By Line
            ArrayList<Rating> allRatings = new ArrayList<Rating>();
            while ((strLine = br.readLine()) != null) {
                // Print the content on the console
                System.out.println ("strLine: " + strLine);
                // Form a Rating object
                Rating tempRating = new Rating();
                JSONObject jsonRating;

                try {
                    jsonRating = new JSONObject(strLine);
                    tempRating.readJSONObject(jsonRating);
                    allRatings.add(tempRating);
                } catch (JSONException e) {
                    System.out.println("Exception: " + strLine);
                }
            }

            System.out.println("All Ratings: " + allRatings.size());
            dbHandler.updateTracksFromRatings(allRatings);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With addToSavedSearches false nothing happens. Otherwise the view goes to preferences, for
     * restart, and onto the back stack. A folder view is stored in preferences as the folder root,
     * since a node cannot be saved there, while the stack entry keeps FolderClicked and its node.
     */
    private void saveLastSearch(String searchString, String genre, String searchType, boolean addToSavedSearches, MusicNode node) {
        if (addToSavedSearches) {
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String descriptionToSave = listDescription;
            String sublistDescriptionToSave = sublistDescription;
            String searchTypeToSave = searchType;
            if (searchType.equals("FolderClicked")) {
                searchTypeToSave = "BrowseFolders";
                descriptionToSave = "Browse Folders";
            }

            // Each name gets a trailing tab; restoring splits on tabs.
            StringBuilder simArtists = new StringBuilder();
            for (String simArtist : similarArtistsFromApi) {
                simArtists.append(simArtist).append("\t");
            }
            editor.putString("similarArtists", simArtists.toString());
            editor.putString("similarArtistsArtist", similarArtistsArtist);
            editor.putString("searchString", searchString);
            editor.putString("genre", genre);
            editor.putString("searchType", searchTypeToSave);
            editor.putString("listDescription", descriptionToSave);
            editor.putString("sublistDescription", sublistDescriptionToSave);
            editor.apply();

            // remember the scroll position of the current list before adding the new search
            if (savedSearches.size() > 0) {
                // The current top entry takes the scroll position before the new entry covers it.
                // With padding 8 and the first row's top at -22, top is -30, which
                // setSelectionFromTop later restores; with no rows shown, top is 0.
                savedSearches.get(savedSearches.size() - 1).setIndex(listTracks.getFirstVisiblePosition());

                View v = listTracks.getChildAt(0);
                int top = (v == null) ? 0 : (v.getTop() - listTracks.getPaddingTop());
                savedSearches.get(savedSearches.size() - 1).setTop(top);
            }

            // The entry takes the current description fields, so callers set them before calling
            // performSearch.
            SearchTerms newSearch = new SearchTerms(searchType, genre, searchString, listDescription, sublistDescription, similarArtistsFromApi);
            if (node != null) {
                newSearch.setNode(node);
            }
            savedSearches.add(newSearch);
        }
    }

    // invalidates the adapter data and rebuilds section indexer to reflect reordered lists
    public void rebuildSectionIndexer(String type) {

        // Each case casts the attached adapter, so the caller must have attached the matching
        // adapter just before; an unlisted type does nothing.
        switch(type) {
            case "FOLDERS":
                FolderListArrayAdapter flAdapter = (FolderListArrayAdapter) listTracks.getAdapter();
                flAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "YEARS":
                YearListArrayAdapter ylAdapter = (YearListArrayAdapter) listTracks.getAdapter();
                ylAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "ARTISTALBUMS":
                ArtistAlbumListArrayAdapter aalAdapter = (ArtistAlbumListArrayAdapter) listTracks.getAdapter();
                aalAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "GENRES":
                Genre2ListArrayAdapter glAdapter = (Genre2ListArrayAdapter) listTracks.getAdapter();
                glAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "ALBUMS":
                AlbumListArrayAdapter alAdapter = (AlbumListArrayAdapter) listTracks.getAdapter();
                alAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "PLAYLISTS":
                PlaylistListArrayAdapter plAdapter = (PlaylistListArrayAdapter) listTracks.getAdapter();
                plAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "ARTISTRATINGS":
                ArtistListArrayAdapter arlAdapter = (ArtistListArrayAdapter) listTracks.getAdapter();
                arlAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "POPULARARTISTS":
                ArtistListArrayAdapter palAdapter = (ArtistListArrayAdapter) listTracks.getAdapter();
                palAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "POPULARTRACKS":
                TrackListArrayAdapter ptlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                ptlAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "SEARCHRESULTS":
                SearchResultArrayAdapter srAdapter = (SearchResultArrayAdapter) listTracks.getAdapter();
                srAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "PLAYLISTTRACKS":
                System.out.println("I'm here... trying to clear");
                TrackListArrayAdapter pltAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                pltAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
        }
    }


    /**
     * Tints each icon with the theme's icon colour using SRC_IN, which keeps the icon's shape and
     * replaces its colour, and stores it in the theme under the name the rest of the class looks
     * up.
     */
    private void setIconDrawables() {
        Drawable addAll = ResourcesCompat.getDrawable(getResources(), R.drawable.addall, null);
        addAll.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("addAll", addAll);

        Drawable magnify = ResourcesCompat.getDrawable(getResources(), R.drawable.magnify, null);
        magnify.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("magnify", magnify);

        Drawable tinyplay = ResourcesCompat.getDrawable(getResources(), R.drawable.tinyplay, null);
        tinyplay.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinyplay", tinyplay);

        Drawable tinynext = ResourcesCompat.getDrawable(getResources(), R.drawable.tinynext, null);
        tinynext.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinynext", tinynext);

        Drawable tinyprev = ResourcesCompat.getDrawable(getResources(), R.drawable.tinyprev, null);
        tinyprev.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinyprev", tinyprev);

        Drawable tinypause = ResourcesCompat.getDrawable(getResources(), R.drawable.tinypause, null);
        tinypause.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinypause", tinypause);

        Drawable dropdown = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null);
        dropdown.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("dropdown", dropdown);

        // A mutated copy is needed because drawables from one resource share state; tinting this
        // one directly would also change the plain dropdown stored above.
        Drawable dropdownClone = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null).getConstantState().newDrawable().mutate();
        dropdownClone.setColorFilter(JukeboxUtils.adjustAlpha(theme.getIconColor(),0.6f), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("dropdowntouched", dropdownClone);

        Drawable play = ResourcesCompat.getDrawable(getResources(), R.drawable.play_button, null);
        play.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("play", play);

        Drawable playPrev = ResourcesCompat.getDrawable(getResources(), R.drawable.playprev_button, null);
        playPrev.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("playPrev", playPrev);

        Drawable playNext = ResourcesCompat.getDrawable(getResources(), R.drawable.playnext_button, null);
        playNext.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("playNext", playNext);

        Drawable pause = ResourcesCompat.getDrawable(getResources(), R.drawable.pause_button, null);
        pause.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("pause", pause);

        Drawable chevronUp = ResourcesCompat.getDrawable(getResources(), R.drawable.chevron_double_up, null);
        chevronUp.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("chevronUp", chevronUp);

        Drawable chevronDown = ResourcesCompat.getDrawable(getResources(), R.drawable.chevron_double_down, null);
        chevronDown.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("chevronDown", chevronDown);

        Drawable npShuffle = ResourcesCompat.getDrawable(getResources(), R.drawable.np_shuffle, null);
        npShuffle.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("npShuffle", npShuffle);

        Drawable trackEditor = ResourcesCompat.getDrawable(getResources(), R.drawable.track_editor, null);
        trackEditor.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("trackEditor", trackEditor);

        Drawable smartpick = ResourcesCompat.getDrawable(getResources(), R.drawable.smartpick, null);
        smartpick.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("smartpick", smartpick);

        Drawable savebutton = ResourcesCompat.getDrawable(getResources(), R.drawable.savebutton, null);
        savebutton.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("savebutton", savebutton);

        Drawable shufflebutton = ResourcesCompat.getDrawable(getResources(), R.drawable.shufflebutton, null);
        shufflebutton.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("shufflebutton", shufflebutton);

        Drawable clearqueue = ResourcesCompat.getDrawable(getResources(), R.drawable.clearqueue, null);
        clearqueue.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("clearqueue", clearqueue);

        Drawable scrolltotop = ResourcesCompat.getDrawable(getResources(), R.drawable.scroll_to_top, null);
        scrolltotop.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("scrolltotop", scrolltotop);

        Drawable notificationExit = ResourcesCompat.getDrawable(getResources(), R.drawable.notification_exit, null);
        notificationExit.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("notificationExit", notificationExit);

        Drawable searchBox = ResourcesCompat.getDrawable(getResources(), R.drawable.editbg, null);
        searchBox.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("searchBox", searchBox);

        // overflow icon is picked by theme instead of tinted
        if (prefsTheme.equals("dark")) {
            // The overflow icon is chosen as a white or a black resource instead of being tinted.
            Drawable playlistDialog = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_white, null);
            theme.addDrawable("playlistDialog", playlistDialog);
        } else {
            Drawable playlistDialog = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black, null);
            theme.addDrawable("playlistDialog", playlistDialog);
        }

    }

    /**
     * Rebuilds the icons first, since the lines below read them from the theme. It also nulls the
     * placeholder so the tick decodes it again for this theme, requests a stats refresh, and sets
     * up the drawer again with the new colours.
     */
    private void setLayoutThemeColors() {

        setIconDrawables();

        // button colors
        int buttonHeaderColor = theme.getHeaderColor();

        // layout colors
        String layoutColor = theme.getLayoutColor();
        System.out.println("Layout Color: " + layoutColor);

        System.out.println("Setting background...");

        listTracks.setBackgroundResource(theme.getListViewBgColor());
        layoutNowPlay.setBackground(theme.getHeaderDrawable());
        layoutSearch.setBackground(theme.getHeaderDrawable());
        layoutBrowse.setBackground(theme.getHeaderDrawable());
        toolbar.setBackground(theme.getHeaderDrawable());
        toolbar.setTitleTextColor(theme.getHeaderPrimaryTextColor());
        toolbar.setSubtitleTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(),0.7f));
        txtNpArtist.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(),0.7f));
        txtNpTitle.setTextColor(theme.getHeaderPrimaryTextColor());

        listTracks.setDivider(new ColorDrawable(theme.getListViewDividerColor()));
        listTracks.setDividerHeight(2);

        layoutTabManage.setBackground(theme.getAltHeaderDrawable());
        layoutTabBrowse.setBackground(theme.getAltHeaderDrawable());
        layoutTabNowPlaying.setBackground(theme.getAltHeaderDrawable());

        tablineManageQueue.setBackgroundColor(theme.getIconColor());
        tablineNowPlaying.setBackgroundColor(theme.getIconColor());
        tablineBrowse.setBackgroundColor(theme.getIconColor());

        txtTabBrowse.setTextColor(theme.getHeaderPrimaryTextColor());
        txtTabManageQueue.setTextColor(theme.getHeaderPrimaryTextColor());
        txtTabNowPlaying.setTextColor(theme.getHeaderPrimaryTextColor());

        recyclerBrowseOptions.setBackgroundColor(theme.getHeaderColor());

        mPlaceholderBitmap = null;
        Jukebox.rebuildDrawer = true;
        getStats = true;
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        imgbtnNext.setImageDrawable(theme.getIconDrawable("tinynext"));
        imgbtnPrev.setImageDrawable(theme.getIconDrawable("tinyprev"));

        editSearch.setBackground(theme.getIconDrawable("searchBox"));
        imgbtnCloseSearch.setImageDrawable(theme.getIconDrawable("notificationExit"));
        imgDropDown.setImageDrawable(theme.getIconDrawable("dropdown"));

    }


    /**
     * Saves the queue as a named playlist. The queue is copied in onPreExecute on the UI thread,
     * then in the background the old playlist of that name is deleted and the copy is written. Any
     * exception is printed and the save stops there.
     */
    class AsyncSaveQueue extends AsyncTask<String, String, String> {

        ArrayList<Track> tempQueue = new ArrayList<>();
        String playlistName = "queue";
        long timeElapsed;
        Context context;
        MyDBHandler dbHandler;


        protected AsyncSaveQueue(String playlistName, MyDBHandler dbHandler){
            this.playlistName = playlistName;
            this.dbHandler = dbHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so the queue is copied before the
            // database work starts.
            tempQueue = new ArrayList<>(musicSrv.getQueue());


        }




        @Override
        protected String doInBackground(String... s) {


            try {
                // Deleted first, so the create writes a fresh playlist rather than adding to an
                // old one.
                dbHandler.deletePlaylist(playlistName);

                long lStartTime = System.nanoTime();
                dbHandler.createPlaylist(playlistName, tempQueue);
                long lEndTime = System.nanoTime();
                // The elapsed time in nanoseconds is kept in the task but not read here.
                timeElapsed = lEndTime - lStartTime;

            }
            catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Background search. It runs one database query for the given searchType, raises the show flag
     * for the matching list and, if it is still the current search, copies the results into the
     * shared Temp list and raises searchComplete for the tick.
     */
    public class ThreadSearch extends Thread {
        String searchString;
        String selectedGenre;
        String searchType;


        public ThreadSearch(String searchString, String selectedGenre, String searchType){
            this.searchString = searchString;
            this.selectedGenre = selectedGenre;
            this.searchType = searchType;

        }

        @Override
        public void run() {

            ArrayList<SearchResult> tempSearchResults = new ArrayList<SearchResult>();
            ArrayList<Track> tempTracks = new ArrayList<Track>();
            ArrayList<Artist> tempArtists = new ArrayList<Artist>();
            ArrayList<Year> tempYears = new ArrayList<Year>();
            ArrayList<Album> tempAlbums = new ArrayList<Album>();
            ArrayList<Genre> tempGenres = new ArrayList<Genre>();
            ArrayList<Playlist> tempPlaylists = new ArrayList<Playlist>();
            ArrayList<String> tempBrowsingOptions = new ArrayList<String>();
            ArrayList<String> tempFolderNodes = new ArrayList<String>();
            ArrayList<FolderResult> tempFolderResults = new ArrayList<FolderResult>();


            // Each case fills one local list. An unknown type reaches default, leaving every list
            // empty and every flag untouched.
            switch(searchType){

                case "Song":
                    tempTracks = dbHandler.search(searchString,selectedGenre);
                    showArtists = false;
                    break;

                case "FullSearch":
                    tempSearchResults = dbHandler.fullSearch(searchString);
                    showArtists = false;
                    showSearchResults = true;
                    break;

                case "Artist":
                    tempArtists = dbHandler.searchArtists(searchString,selectedGenre);
                    showArtists = true;
                    break;

                case "BrowseAlbums":
                    tempAlbums = dbHandler.getAlbums();
                    showArtists = false;
                    showAlbums = true;
                    break;

                case "ArtistAlbums":
                    tempAlbums = dbHandler.getArtistAlbums(searchString);
                    showArtists = false;
                    showArtistAlbums = true;
                    break;


                case "AlbumTracks":
                    tempTracks = dbHandler.getAlbumTracks(searchString);
                    showArtists = false;
                    break;

                case "BrowseYears":
                    tempYears = dbHandler.getYears();
                    showArtists = false;
                    showYears = true;
                    break;

                case "YearTracks":
                    tempTracks = dbHandler.getYearTracks(searchString);
                    showArtists = false;
                    break;

                case "BrowseGenres":
                    tempGenres = dbHandler.getGenres();
                    showArtists = false;
                    showGenres = true;
                    break;

                case "GenreTracks":
                    tempTracks = dbHandler.getGenreTracks(selectedGenre);
                    showArtists = false;
                    break;

                case "BrowsePlaylists":
                    tempPlaylists = dbHandler.getPlaylists();
                    // System playlists follow the database ones; the tick sorts the merged list.
                    tempPlaylists.addAll(JukeboxUtils.getSystemPlaylists(getApplicationContext()));
                    showPlaylists = true;
                    showArtists = false;
                    break;

                case "PlaylistTracks":
                    // When no playlist row was clicked in this instance, as with a view restored
                    // from preferences, the database is tried first and an empty result falls back
                    // to a system playlist of that name.
                    if(selectedPlaylist != null) {
                        if (selectedPlaylist.getType().equals("app")) {
                            tempTracks = dbHandler.loadPlaylist(searchString);

                        } else {
                            tempTracks = JukeboxUtils.loadSystemPlaylist(getApplicationContext(), searchString);
                        }
                    }
                    else{
                        tempTracks = dbHandler.loadPlaylist(searchString);
                        if(tempTracks.size()==0){
                            tempTracks = JukeboxUtils.loadSystemPlaylist(getApplicationContext(), searchString);
                        }

                    }

                    showArtists = false;
                    break;

                case "PopularSongs":
                    tempTracks = dbHandler.getPopularTracks();
                    showArtists = false;
                    break;

                case "PopularArtists":
                    tempArtists = dbHandler.getPopularArtists();
                    showArtists = true;
                    break;

                case "AllArtists":
                    tempArtists = dbHandler.getAllArtists();
                    showArtists = true;
                    break;

                case "RecentlyAdded":
                    tempTracks = dbHandler.getRecentlyAdded();
                    showArtists = false;
                    break;

                case "ArtistTracks":
                    tempTracks = dbHandler.getArtistTracks(searchString);
                    showArtists = false;
                    // Opening an artist's tracks resets the similar-artist state, so the tick
                    // starts a fresh lookup.
                    similarArtistsState = "IDLE";
                    break;

                case "BrowseRatings":
                    tempBrowsingOptions = getRatingOptions();
                    showBrowsingOptions = true;
                    showArtists = false;
                    break;


                case "BrowseFolders":
                    // Lists the top-level folders and makes the root holder the clicked node, so
                    // add-all covers the whole tree.
                    if(topLevelNodes.size() != 0){
                        for(MusicNode node : topLevelNodes){
                            FolderResult nodeResult = new FolderResult();
                            nodeResult.setType("Folder");
                            nodeResult.setNode(node);
                            tempFolderResults.add(nodeResult);
                        }
                        nodeClicked = topLevelNodeHolder;
                        showNodes = true;
                        showArtists = false;
                    }
                    else{
                        System.out.println("Top Level Nodes not created.");
                    }



                    break;

                case "FolderClicked":
                    // Subfolders come first, then the folder's own tracks.
                    showNodes = true;
                    showArtists = false;
                    for(MusicNode node : nodeClicked.getChildNodes()){
                        FolderResult nodeResult = new FolderResult();
                        nodeResult.setType("Folder");
                        nodeResult.setNode(node);
                        tempFolderResults.add(nodeResult);
                    }
                    for(Track track : nodeClicked.getTracklist()){
                        FolderResult trackResult = new FolderResult();
                        trackResult.setType("Track");
                        trackResult.setTrack(track);
                        tempFolderResults.add(trackResult);
                    }
                    break;

                case "GenreArtist":
                    tempArtists = dbHandler.searchArtists(searchString,selectedGenre);
                    showArtists = true;
                    break;

                case "GenreSong":
                    tempTracks = dbHandler.search(searchString,selectedGenre);
                    showArtists = false;
                    break;

                case "ArtistRatings":
                    tempArtists = dbHandler.getArtistRatings();
                    showArtists = true;
                    break;

                case "StarTracks":
                    tempTracks = dbHandler.getTrackRatings(Integer.valueOf(searchString));
                    showArtists = false;
                    break;

                case "SimilarArtists":
                    // Uses the saved similarArtistsFromApi names, not searchString.
                    tempArtists = dbHandler.getSimilarArtists(similarArtistsFromApi);
                    showArtists = true;
                    break;

                default:
                    break;
            }

            // Interruption is checked only after the query returns, so a cancelled search still
            // runs to the end. A search that a newer one replaced is cancelled too (a wait for the
            // database can clear the interrupt). Its results are then dropped with the flag it
            // raised, searchComplete is left to the newer search, and the shared lists keep their
            // old contents.
            if(Thread.currentThread().isInterrupted() || searchThread != this){
                showSearchResults = showYears = showAlbums = showArtistAlbums = showGenres = showPlaylists = showNodes = showBrowsingOptions = false;
            }
            else{

                searchComplete = true;

                // Only the first raised flag gets the results, in this order. Tracks are the
                // fallback when no flag is raised. The flags other than showArtists are lowered
                // once shown, by a cancelled search (above) and by performSearch when it replaces
                // a running search.
                if(showArtists){
                    searchArtistsTemp.clear();
                    searchArtistsTemp.addAll(tempArtists);
                }
                else if(showSearchResults){
                    searchResultsTemp.clear();
                    searchResultsTemp.addAll(tempSearchResults);
                }
                else if(showYears){
                    searchYearsTemp.clear();
                    searchYearsTemp.addAll(tempYears);
                }
                else if(showAlbums){
                    searchAlbumsTemp.clear();
                    searchAlbumsTemp.addAll(tempAlbums);
                }
                else if(showArtistAlbums){
                    searchAlbumsTemp.clear();
                    searchAlbumsTemp.addAll(tempAlbums);
                }
                else if(showGenres){

                    searchGenresTemp.clear();
                    searchGenresTemp.addAll(tempGenres);
                }
                else if(showPlaylists){
                    searchPlaylistsTemp.clear();
                    searchPlaylistsTemp.addAll(tempPlaylists);
                }
                else if(showNodes){
                    searchFolderResultsTemp.clear();
                    searchFolderResultsTemp.addAll(tempFolderResults);
                }
                else if(showBrowsingOptions){
                    searchBrowsingOptionsTemp.clear();
                    searchBrowsingOptionsTemp.addAll(tempBrowsingOptions);
                }

                else{
                    searchTracksTemp.clear();
                    searchTracksTemp.addAll(tempTracks);
                }

            }
        }

        public void printSearchResults(){
            String currentType;
            for(SearchResult result : searchResultsTemp){
                currentType = result.getType();

                System.out.println("Type: " + currentType);
            }
        }

    }


    /**
     * Builds the folder tree from every track path the database returns. Splitting
     * /music/rock/a.mp3 gives an empty part, music, rock and a.mp3. The empty part and the file
     * name are skipped, music becomes or finds a top-level node, rock becomes or finds a child of
     * it, and the track is added to rock. Every node on the way gains one track, so a node's count
     * covers all the tracks beneath it.
     */
    public class BuildTopLevelNodes extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {

            //get tracks from db

            if(topLevelNodes.size() == 0) {

                List<Track> allTracks = dbHandler.getAllTracksPathSorted();


                for(Track track : allTracks){


                    String path = track.getPath();
                    File file = new File(path);
                    // Pattern.quote makes the separator literal, since split takes a regular
                    // expression.
                    String[] dirs =  path.split(java.util.regex.Pattern.quote(File.separator));
                    boolean topLevel = true;
                    boolean found = false;
                    MusicNode parentNode = new MusicNode("test");

                    for(String dir : dirs){
                        if(!dir.equals(file.getName()) && !dir.equals("")) {
                            if (topLevel) {
                                for (MusicNode tlNode : topLevelNodes) {
                                    if (tlNode.getNodeName().equals(dir)) {
                                        tlNode.setTrackCount(tlNode.getTrackCount() + 1);
                                        parentNode = tlNode;
                                        found = true;
                                    }
                                }
                                // Only the first directory part is looked up among the top-level
                                // nodes; each later part is looked up among the children of the
                                // node found before it.
                                topLevel = false;
                                if (!found) {
                                    MusicNode newNode = new MusicNode(dir);
                                    topLevelNodes.add(newNode);

                                    newNode.setTrackCount(newNode.getTrackCount() + 1);
                                    parentNode = newNode;
                                }
                            } else {
                                for (MusicNode child : parentNode.getChildNodes()) {
                                    if (child.getNodeName().equals(dir)) {
                                        child.setTrackCount(child.getTrackCount() + 1);
                                        parentNode = child;
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    MusicNode newNode = new MusicNode(dir);
                                    newNode.setTrackCount(newNode.getTrackCount() + 1);
                                    parentNode.getChildNodes().add(newNode);
                                    parentNode = newNode;
                                }
                            }
                            // found is reset for each part. The scan does not stop at the first
                            // match, but a name is added only once per parent, so at most one
                            // child matches.
                            found = false;
                        }
                    }

                    // A path with no directory part leaves parentNode as the detached placeholder,
                    // so that track is not reachable from the tree.
                    parentNode.getTracklist().add(track);



                }
            }
                // Runs even when the tree already existed, so the root holder always lists the
                // current top-level nodes.
                ArrayList<MusicNode> tlhNodes = new ArrayList<MusicNode>();
                for(MusicNode node : topLevelNodes){
                    FolderResult nodeResult = new FolderResult();
                    nodeResult.setType("Folder");
                    nodeResult.setNode(node);
                    tlhNodes.add(node);
                }

                topLevelNodeHolder.setChildNodes(tlhNodes);



            return null;
        }
    }


    /**
     * Reads the raw preset file, one JSON object per line. A bad line ends the reading, because
     * the exception is caught outside the loop, but presets read so far are kept. They are sorted
     * by name, and then "none" goes to index 0 so that it stays first.
     */
    public void readRawThemes(){
        themePresets = new ArrayList<>();
        String output = JukeboxUtils.readRawTextFile(this, R.raw.themejson);
        try {
            Scanner scanner = new Scanner(output);
            while(scanner.hasNextLine()){
                String line = scanner.nextLine();
                JSONObject obj = new JSONObject(line);
                ThemePreset tempPreset = new ThemePreset();
                tempPreset.readJSONString(obj.toString());
                themePresets.add(tempPreset);
            }
            scanner.close();

            System.out.println("TP Size: " + themePresets.size());
            for(ThemePreset preset: themePresets){

            }


        } catch (JSONException e) {
            System.out.println("JSON error: " + e.toString());
        }

        if(themePresets.size() >0){
            sortThemePresetsList();
        }

        ThemePreset noneSelected = new ThemePreset();
        noneSelected.setThemeName("none");
        themePresets.add(0, noneSelected);
    }


    /**
     * String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
     */
    public void sortThemePresetsList(){
        Collections.sort(themePresets, new Comparator<ThemePreset>() {
            @Override
            public int compare(ThemePreset theme1, ThemePreset theme2) {
                return theme1.getThemeName().compareTo(theme2.getThemeName());
            }
        });
    }


    public void sortPlaylists(){
        Collections.sort(searchPlaylists, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist lhs, Playlist rhs) {
                return lhs.getPlaylist().compareTo(rhs.getPlaylist());
            }
        });

    }

    public void showPlaylistDialog(){
        CustomDialogPlaylistClass playlistDialog = new CustomDialogPlaylistClass(this, clickedPlaylistName,playlistDialogListener);
        playlistDialog.show();
    }


    /**
     * Sends the applied custom colours, with a dark flag taken from the theme name and a generated
     * name starting with CST_. The task runs in the background and its result is not read here.
     */
    private void uploadCustomTheme(){
        ThemePreset customPreset = new ThemePreset();
        if(theme.getThemeName().equals("dark")){
            customPreset.setDarkTheme(true);
        }
        else{
            customPreset.setDarkTheme(false);
        }
        customPreset.setHeaderColor(theme.getHeaderColor());
        customPreset.setHeaderTextColor(theme.getHeaderPrimaryTextColor());
        customPreset.setIconColor(theme.getIconColor());
        customPreset.setThemeName("CST_" + getRandomUsername());

        JSONObject customThemeJSON = customPreset.toJSONUploadObject();
        PostCustomThemeTask asyncTask = new PostCustomThemeTask();
        asyncTask.execute(customThemeJSON.toString());

    }
}
