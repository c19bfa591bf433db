package com.tortevik.jukebox;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tortevik.jukebox.dialogs.CustomAddAllSimilarDialog;
import com.tortevik.jukebox.dialogs.CustomDialogBrowseOptions;
import com.tortevik.jukebox.dialogs.CustomDialogPartyMode;
import com.tortevik.jukebox.dialogs.CustomDialogSimilarArtistsSettings;
import com.tortevik.jukebox.dialogs.CustomDialogSleepTimer;
import com.tortevik.jukebox.dialogs.CustomDialogThemeSettings;
import com.tortevik.jukebox.objects.EqualizerSettings;
import com.tortevik.jukebox.objects.ThemePreset;
import com.tortevik.jukebox.objects.UsageData;
import java.util.ArrayList;
import java.util.List;

public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static MusicService musicSrv;

    public String m3uPlaylistSelectedName;

    private Context context;
    private ProgressDialog pd;
    private ProgressDialog pdPlaylist;

    /**
     * Instance fields, unlike the statics around them, so they reset to their initial values
     * whenever a new activity instance is created.
     */
    public boolean serverRunning = false;

    public static Settings settings;
    public static Resources jukeboxResources;
    public static boolean rateDialogShown = false;

    /**
     * Static, so these counters carry over to a new activity instance in the same process rather
     * than starting again at zero.
     */
    public static int fileCount = 0;
    public static int totalFiles = 0;
    public static String statTrackCnt;
    public static String statArtistCnt;
    public static String statPlayCnt;
    public static String toastMessage;
    public static String addToPlaylistMessage;
    private String savedSearchText = "";

    private boolean searchTimerOn = false;
    private int searchTimer = 0;

    /**
     * Static, so these caches are shared by every instance and survive the activity being
     * recreated in the same process. They stay null until assigned.
     */
    static public LruCache<String, Bitmap> memoryCache;

    static public LruCache<String, Bitmap> artistCache;

    static public LruCache<String, Bitmap> albumCache;

    boolean musicBound = false;

    private int prefsPlayingPos = 0;

    private Intent playIntent;
    private Intent dbIntent;

    public boolean onCreateCalled = true;

    public boolean getStats = false;

    public boolean addAllEnabled = false;

    private Toolbar toolbar;
    private Menu menu;

    // The [final] constants
    public static final String MyPREFERENCES     = "MyPrefs" ;

    public boolean initialAlbumArtLoad = true;

    /**
     * maxMemory() returns bytes, and dividing by 1024 before the int cast keeps the value in
     * range. With a 256 MB heap this is 262144 KB, and cacheSize below is 26214 KB, about 25.6 MB.
     * Any cache given this budget must measure its entries in kilobytes for the limit to mean what
     * it says.
     */
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/10th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 10;

    private Bitmap mPlaceholderBitmap;

    private boolean firstRun = false;
    private boolean askingForPermission = false;


    static public String menuOptionClicked;
    String searchType = "ARTIST";
    String listDescription = "";
    String sublistDescription = "";
    String listType = "ARTIST";
    boolean buildTopLevelNodesStarted = false;
    boolean threadRunning = false;
    boolean waitingToExecuteSearch = false;
    boolean listTracksEnabled = false;

    static public boolean autoAddComplete = false;
    static public int autoAddCount = 0;
    static public boolean showLyrics = false;
    static public boolean shuffleQueue = false;

    public static String m3uPlaylistSelected;

    ArrayList<SearchTerms> savedSearches = new ArrayList<>();

    private boolean backButtonPressed = false;
    private int artistSelected = 0;

    private int saveCounter = 0;

    private boolean uploadData = false;
    private int usageDataCounter = 0;

    static boolean playbackPaused = false;

    static public int selectedHeaderColor = 0;
    static public int selectedIconColor = 0;
    static public int selectedTextColor = 0;

    static public ArrayList<ThemePreset> themePresets = new ArrayList<>();

    public static boolean rebuildDrawer = false;
    static public boolean setToolbarColors = false;

    static public boolean playlistCreatorThreadFinished = false;
    static public boolean dbUpdateFinished = false;
    static public boolean dbUpdateInProgress = false;

    static public String debugInfo = "";

    static public boolean tracksUpdating = false;
    static public boolean tracksUpdated = false;
    static public boolean firstRunDone = false;

    static public String similarArtistsState = "IDLE";
    static public int similarArtistsCount = 0;
    static public String similarArtistsError = "";
    static public int similarArtistsLimit = 25;
    static public String similarArtistsArtist = "";
    static public boolean shuffleSimilar = true;
    static public boolean clearSimilar = true;
    static public boolean includeArtistSimilar = true;
    static public ArrayList<String> similarArtistsFromApi;

    /**
     * A boxed Boolean, unlike the other flags. If it is ever set to null, using it in a condition
     * throws NullPointerException on unboxing.
     */
    static public Boolean addAllShuffle = false;

    static public boolean drawerOpened = false;
    static public boolean queueChanged = false;
    static public boolean ratingChanged = false;

    static public boolean playlistLoading = false;
    static public boolean playlistLoaded = false;
    static public ArrayList<Track> queue = new ArrayList<>();

    static public boolean doScrobble = false;

    static public boolean scrobbleFail = false;
    static public String scrobbleMessage = "";

    public static String lastfmUsername;
    public static String lastfmPassword;

    static public boolean npArtistSearch = false;
    static public boolean npAlbumSearch = false;
    static public boolean npYearSearch = false;
    static public boolean npGenreSearch = false;

    static public String dialogAlbumSearch = "";
    static public String dialogArtistSearch = "";
    static public String dialogListname = "";
    static public String dialogGenreArtistsSearch = "";
    static public String dialogGenreTracksSearch = "";

    static public boolean partyModeEnabled = false;

    public static UsageData usageData = new UsageData();

    public static EqualizerSettings eqSettings = new EqualizerSettings();

    public static String prefsTheme = "dark";
    /**
     * Built once, when the class is initialized, from prefsTheme declared just above. Static
     * fields initialize in source order, so moving this line above prefsTheme would pass null.
     * Assigning prefsTheme later does not rebuild theme.
     */
    public static Theme theme = new Theme(Jukebox.prefsTheme);

    public static String prefsPlaylistPath = "";

    /**
     * Static so that code holding no reference to this activity can queue a menu action. The
     * polling runnable above picks these flags up and acts on them.
     */
    static public boolean executeMenuOption = false;
    static public boolean menuPlaylistClicked = false;
    static public String clickedPlaylistName = "";
    static public boolean showPlaylistDialog = false;

    static public boolean saveQueueFinished = false;

    String yesnoType;

    AlbumListArrayAdapter adapterAlbumList;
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
    BuildTopLevelNodes buildTopLevelNodesThread;
    MyDBHandler dbHandler;
    EditText editSearch;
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
    ThreadSearch searchThread;
    public Playlist selectedPlaylist;
    NSDServer server;
    View tablineBrowse;
    View tablineManageQueue;
    View tablineNowPlaying;
    TextView txtNpArtist;
    TextView txtNpTitle;
    TextView txtTabBrowse;
    TextView txtTabManageQueue;
    TextView txtTabNowPlaying;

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

    /**
     * Starts as an empty-named node, so it is not null before the first click.
     */
    MusicNode nodeClicked = new MusicNode("");

    List<MusicNode> topLevelNodes = new ArrayList<MusicNode>();
    /**
     * Holds the top-level nodes under a node named "root".
     */
    MusicNode topLevelNodeHolder = new MusicNode("root");
    DrawerLayout mDrawerLayout;
    NavigationDrawerFragment drawerFragment;

    boolean waitingToExecuteBrowseFolderSearch = false;
    private boolean browsePlaylist = false;

    boolean listLongClicked = false;

    ArrayList<Track> playlistTrackList = new ArrayList<Track>();

    ArrayList<String> playlistsList = new ArrayList<String>();

    String selectedGenre = new String();

    ArrayList<Track> searchTracks = new ArrayList<Track>();
    ArrayList<Artist> searchArtists = new ArrayList<Artist>();
    ArrayList<Year> searchYears = new ArrayList<Year>();
    ArrayList<Track> searchTracksTemp = new ArrayList<Track>();
    ArrayList<Artist> searchArtistsTemp = new ArrayList<Artist>();
    ArrayList<Year> searchYearsTemp = new ArrayList<Year>();
    ArrayList<Album> searchAlbums = new ArrayList<Album>();
    ArrayList<Album> searchAlbumsTemp = new ArrayList<Album>();
    ArrayList<Genre> searchGenres = new ArrayList<Genre>();
    ArrayList<Genre> searchGenresTemp = new ArrayList<Genre>();
    ArrayList<Playlist> searchPlaylistsTemp = new ArrayList<Playlist>();
    ArrayList<Playlist> searchPlaylists = new ArrayList<Playlist>();
    ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
    ArrayList<SearchResult> searchResultsTemp = new ArrayList<SearchResult>();
    ArrayList<FolderResult> searchFolderResultsTemp = new ArrayList<FolderResult>();
    ArrayList<FolderResult> searchFolderResults = new ArrayList<FolderResult>();

    ArrayList<Track> searchFolderTracks = new ArrayList<>();

    ArrayList<Track> searchResultsTracks = new ArrayList<>();

    ArrayList<String> searchBrowsingOptions = new ArrayList<String>();
    ArrayList<String> searchBrowsingOptionsTemp = new ArrayList<String>();

    public boolean playAddedSongSuccess = true;

    ArrayList<Track> addedTracksList = new ArrayList<Track>();

    public boolean themeColorsSet = false;

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, which is the main thread. The runnable below therefore runs on the UI thread and
     * may touch views.
     */
    Handler navdrawertimerHandler = new Handler();

    Runnable navdrawertimerRunnable = new Runnable() {
        @Override
        public void run() {

            // Every half second, check whether a menu option is waiting
            // to be executed and run it from this activity.

            if (executeMenuOption) {

                // In this branch menuOptionClicked holds a playlist name, not an option. It is
                // copied into clickedPlaylistName before executeMenuOption("Playlist") runs, so
                // the name is already in place during that call.
                if(menuPlaylistClicked){
                    clickedPlaylistName = menuOptionClicked;
                    executeMenuOption("Playlist");

                    // Reset so the next request is treated as an ordinary menu option unless it is
                    // flagged again.
                    menuPlaylistClicked = false;
                } else {
                    executeMenuOption(menuOptionClicked);
                }

                // Cleared only after the option has run, so each time the flag is set the option
                // runs once.
                executeMenuOption = false;
            }

            // Reposts itself with no condition, so the check keeps running every 500 ms until this
            // runnable is removed from navdrawertimerHandler.
            navdrawertimerHandler.postDelayed(this, 500);
        }
    };

    boolean playButtonActive = false;
    String savedSongTitle = "";

    boolean layoutBrowseOpened = false;
    boolean layoutBrowseOpen = false;
    int layoutBrowseTimer = 0;
    int layoutBrowseTimerTarget = 0;

    LinearLayout layoutSearch;

    boolean layoutBrowseTouched = false;
    boolean layoutNowPlayingTouched = false;
    boolean layoutManageTouched = false;

    Handler timerHandler = new Handler();

    CustomAddAllDialog.myOnClickListener addAllListener;

    CustomDialogAddToPlaylist.myOnClickListener addtoplaylistListener;

    Track songClicked;
    Artist artistClicked;

}
