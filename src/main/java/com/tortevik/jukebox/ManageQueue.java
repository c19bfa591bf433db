/*
 * Shows and edits the play queue held by a bound MusicService, and carries a now-playing bar plus
 * tabs that switch to the browse and now-playing screens. onStart binds and starts the service,
 * and the ServiceConnection stores the service reference in apMusicSrv. A Handler runnable then
 * polls every 100 ms, building the queue adapter once the service exists and keeping the subtitle,
 * buttons and bar in step with it. Listeners built in onCreate carry queue-row actions, saving,
 * clearing, Smart DJ picks and scrobble settings into the service, SharedPreferences or the
 * database. Smart DJ loads all tracks once, groups them by rating, artist and genre, then draws
 * random numbers against level-dependent ranges to choose tracks.
 */
package com.tortevik.jukebox;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortevik.jukebox.asynctasks.SystemPlaylistCreatorThread;
import com.tortevik.jukebox.utils.JukeboxUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * This is the Manage Queue activity class
 */

public class ManageQueue extends AppCompatActivity {
    /**
     * Null until onServiceConnected runs. The timer checks it before each use; the button handlers
     * call it directly, so they rely on the service being connected by the time a user taps.
     */
    public MusicService apMusicSrv; // MusicService class
    /**
     * Holds the result of the last playSongAtQueuePosition call. A false value is picked up by the
     * next timer tick, which shows a toast, resets this to true and skips to the next track.
     */
    public boolean playSongSuccess = true;
    /**
     * Created only when null, so onStart binds and starts the service once per activity instance
     * even if onStart runs again.
     */
    private Intent playIntent;
    private Toolbar toolbar;
    /**
     * Last playing position the timer has seen, 0-based. The timer compares it with the service to
     * detect a track change and shows it 1-based in the subtitle, so position 0 of 12 reads
     * "(1/12)".
     */
    public int savedQueuePosition;
    /**
     * Reset to true in onStart and cleared by loadAlbumArt after the first bitmap is shown.
     */
    public boolean initialAlbumArtLoad = true;
    /**
     * Stored by onCreateOptionsMenu so the timer can set the first menu item's icon on its second
     * tick.
     */
    private Menu menu;
    public boolean themeColorsSet = false;
    /**
     * While false, the next tick with a connected service rewrites the position subtitle and sets
     * this back to true; smartpick clears it so the new queue size is shown.
     */
    private boolean subTitleSet = false;
    public static boolean dbUpdateInProgress = false;
    /**
     * True until the first tick with a connected service builds the adapter and drag helper; after
     * that the same adapter is only told to refresh.
     */
    private boolean loadQueueList = true;
    public boolean serviceConnected = false;
    private boolean musicBound;
    /**
     * Set to true elsewhere to ask the timer for one subtitle rewrite and list refresh; the timer
     * clears it after doing so.
     */
    public static boolean setSubtitle = false;
    /**
     * Holds only the literals "playing" or "paused" (or ""), and equal literals share one
     * instance, so the timer's reference comparison with savedPlayingState detects a change of
     * state.
     */
    private String currentPlayingState = "";
    private String savedPlayingState = "";
    private static boolean devMode = true;
    boolean playButtonActive = false;
    /**
     * Kept for the ProgressDialog that saveQueue builds inside its AsyncTask.
     */
    private Context context;

    /**
     * Smart DJ level. Values 1 to 4 choose rows in smartpick and setSmartPickValues; any other
     * value falls to smartpick's fixed default ranges. Loaded from preferences with a default of
     * 4.
     */
    public static int accuracyLevel = 4;

    /**
     * When true, smartpick replaces the whole queue and starts playback from the top; when false
     * it appends.
     */
    public static boolean spClearQueue = false;
    /**
     * The literal "All Genres" turns off the genre filter in checkForSong; any other value must
     * equal a track's genre exactly.
     */
    public static String spGenre = "All Genres";

    /**
     * Title last loaded into the bar. A different title makes the timer reload artist text and
     * album art; it is reset to "" when no track is current.
     */
    String savedSongTitle = "";
    RelativeLayout layoutNowPlaying;
    LinearLayout layoutQueueButtons;
    LinearLayout layoutTabBrowse;
    LinearLayout layoutTabNowPlaying;
    LinearLayout layoutTabManage;
    /**
     * Each tab dims on the first touch of a press and restores full colour on click; these flags
     * stop repeated touch events from re-dimming it.
     */
    boolean layoutNowPlayingTouched = false;
    boolean layoutBrowseTouched = false;
    TextView txtTabBrowse;
    TextView txtTabNowPlaying;
    TextView txtTabManageQueue;
    View tablineBrowse;
    View tablineManageQueue;
    View tablineNowPlaying;

    /**
     * Setup database connection
     */
    MyDBHandler dbHandler;
    // Smart Pick Items
    ArrayList<Track> spAllTracks = new ArrayList<>();
    /**
     * Filled once from getArtistsByRating(4.0f) on the first Smart DJ run and reused on later runs
     * of this activity instance.
     */
    ArrayList<Artist> spFourStarArtists = new ArrayList<>();
    ArrayList<Artist> spThreeStarArtists = new ArrayList<>();
    /**
     * Artist name to that artist's tracks rated exactly 5. Its values feed the five-star-track
     * picks and its keys feed the "artist with a five-star track" picks.
     */
    HashMap<String, ArrayList<Track>> five_stars_by_artist = new HashMap<>();
    HashMap<String, ArrayList<Track>> four_stars_by_artist = new HashMap<>();
    HashMap<String, ArrayList<Track>> three_stars_by_artist = new HashMap<>();
    /**
     * Every loaded track grouped by artist name; the artist-based picks look artists up here, so
     * their names must match the tracks' artist strings exactly.
     */
    HashMap<String, ArrayList<Track>> spAllArtistsTracks = new HashMap<>();
    /**
     * Every loaded track grouped by genre; the popular-genre pick draws from the list for a
     * popular artist's genre.
     */
    HashMap<String, ArrayList<Track>> spAllGenresTracks = new HashMap<>();
    /**
     * Picks index only below a fraction of this list's size, so only its front entries are ever
     * drawn.
     */
    ArrayList<Artist> spPopularArtists = new ArrayList<>();

    // Dialogs
    String yesnoType; // What YesNo dialog is being displayed
    /**
     * The listeners below are created in onCreate and handed to the dialogs, which call back with
     * a command string that each listener switches on.
     */
    CustomDialogQueueClass.myOnClickListener queueDialogListener;
    CustomDialogSaveClass.myOnClickListener saveDialogListener;
    CustomDialogSaveAs.myOnClickListener saveasListener;
    CustomYesNoDialog.myOnClickListener yesnoListener;
    CustomDialogSmartDJ.myOnClickListener smartDjListener;
    CustomDialogScrobbleSettings.myOnClickListener scrobbleSettingsListener;
    /**
     * Static row index that the queue dialog listener acts on; moveToTop overwrites it with the
     * row the track moved to.
     */
    public static int queueClickedPosition;
    Track songClicked; // Track that was clicked

    /**
     * Created in the timer together with the adapter, so it exists before any row can start a
     * drag.
     */
    private ItemTouchHelper mItemTouchHelper; // Drag and drop for the queue list
    /**
     * Passed to the adapter so a row can start a drag through mItemTouchHelper.
     */
    OnStartDragListener onStartDragListener = new OnStartDragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            // Starts the drag through the helper attached to listQueue.
            mItemTouchHelper.startDrag(viewHolder);
        }
    };

    /**
     * Null until the first timer tick with a connected service. It is built on the list getQueue
     * returns, and the handlers that edit the queue call notifyDataSetChanged so the rows match.
     */
    QueueArrayAdapter queueAdapter;
    FastScrollRecyclerView listQueue;
    ImageButton imgBtnShuffle;
    ImageButton imgBtnSaveQueue;
    ImageButton imgBtnClearQueue;
    ImageButton imgBtnScrollToTop;

    // Now Playing Bar Items
    ImageView imgNpArt;
    ImageButton imgbtnNext;
    ImageButton imgbtnPrev;
    ImageButton imgbtnPlay;
    TextView txtNpArtist;
    TextView txtNpTitle;

    ArrayList<Track> addedTracksList = new ArrayList<>();

    /**
     * Static selected-row position.
     */
    public static int clickedPosition; // Current position of queue selected
                                       // item.
    public static int numberOfTracks;

    /**
     * onCreate is the standard activity creation request
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the open in the usage data before the activity is set up.
        Jukebox.usageData.addUserAction("MQ Create", "");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_queue);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_manage_queue));

        context = this;

        // Setup Queue List
        listQueue = (FastScrollRecyclerView) findViewById(R.id.listQueue);

        // Setup buttons
        imgBtnShuffle = (ImageButton) findViewById(R.id.imgBtnShuffle);
        imgBtnSaveQueue = (ImageButton) findViewById(R.id.imgBtnSaveQueue);
        imgBtnClearQueue = (ImageButton) findViewById(R.id.imgBtnClearQueue);
        imgBtnScrollToTop = (ImageButton) findViewById(R.id.imgBtnScrollToTop);

        // Setup Now Playing Bar
        View npBarView = findViewById(R.id.np_bar);
        // The bar widgets are looked up inside the included np_bar view, not the activity root.
        imgNpArt = (ImageView) npBarView.findViewById(R.id.imgNpArt);
        imgbtnNext = (ImageButton) npBarView.findViewById(R.id.imgbtnNext);
        imgbtnPrev = (ImageButton) npBarView.findViewById(R.id.imgbtnPrev);
        imgbtnPlay = (ImageButton) npBarView.findViewById(R.id.imgbtnPlay);
        txtNpArtist = (TextView) npBarView.findViewById(R.id.txtNpArtist);
        txtNpTitle = (TextView) npBarView.findViewById(R.id.txtNpTitle);
        layoutNowPlaying = (RelativeLayout) npBarView.findViewById(R.id.layoutNowPlay);

        layoutQueueButtons = (LinearLayout) findViewById(R.id.layoutButtons);

        tablineBrowse = findViewById(R.id.tablineBrowse);
        tablineManageQueue = findViewById(R.id.tablineManageQueue);
        tablineNowPlaying = findViewById(R.id.tablinePlaying);
        layoutTabManage = (LinearLayout) findViewById(R.id.layoutTabManageQueue);
        layoutTabBrowse = (LinearLayout) findViewById(R.id.layoutTabBrowse);
        layoutTabNowPlaying = (LinearLayout) findViewById(R.id.layoutTabNowPlaying);
        txtTabBrowse = (TextView) findViewById(R.id.txtTabBrowse);
        txtTabNowPlaying = (TextView) findViewById(R.id.txtTabNowPlaying);
        txtTabManageQueue = (TextView) findViewById(R.id.txtTabManageQueue);

        // Setup Database handler
        dbHandler = new MyDBHandler(this, null, null, 1);

        // Setup ImgBtnSaveQueue Click Listener
        imgBtnSaveQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the Save As dialog directly; its listener writes the queue as a named
                // playlist.
                Jukebox.usageData.addUserAction("MQ_SaveQ", "");
                CustomDialogSaveAs cdd = new CustomDialogSaveAs(ManageQueue.this, saveasListener);
                cdd.show();
            }
        });

        // Setup ImgBtnClearQueue Click Listener
        imgBtnClearQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("MQ_ClearQ", "");
                String dialogText = "This Will Erase The Queue. Are You Sure?";
                // yesnoType is set before the dialog opens because yesnoListener switches on it
                // rather than on the dialog's command.
                yesnoType = "ClearQueue";
                CustomYesNoDialog cdd = new CustomYesNoDialog(ManageQueue.this, dialogText, yesnoListener, "ClearQueue");
                cdd.show();
            }
        });

        // Setup imgBtnScrollToTop Click Listener
        imgBtnScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls the list so the playing row comes into view.
                listQueue.smoothScrollToPosition(apMusicSrv.getPlayingPos());
            }
        });
        // Setup ImgBtnShuffle Click Listener
        imgBtnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Jukebox.usageData.addUserAction("MQ_ShufQ", "");
                // Shuffles in the service, redraws all rows, then jumps to wherever the playing
                // track ended up.
                apMusicSrv.shuffleQueue();
                queueAdapter.notifyDataSetChanged();
                listQueue.getLayoutManager().scrollToPosition(apMusicSrv.getPlayingPos());
            }
        });

        // imgbtnPlay OnClick Listener
        imgbtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("mq(np)", "play");
                // Pauses only when audio is playing and not paused, and only if the pause setting
                // allows it; every other state calls go() to start or resume.
                if (apMusicSrv.isPlaying() == true && apMusicSrv.isPaused() == false) {
                    if (Jukebox.settings.isPauseButtonEnabled()) {
                        apMusicSrv.pausePlayer();
                    } else {
                        Toast.makeText(ManageQueue.this, "Pause button disabled.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    apMusicSrv.go();
                }
            }
        });

        // imgbtnNext OnClick Listener
        imgbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("mq(np)", "next");
                // Skipping is gated by a user setting; when it is off only a toast appears.
                if (Jukebox.settings.isPrevNextEnabled()){
                    apMusicSrv.playNext();
                } else {
                    Toast.makeText(ManageQueue.this, "Prev/Next buttons disabled.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // imgbtnPrev OnClick Listener
        imgbtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("mq(np)", "prev");
                if (Jukebox.settings.isPrevNextEnabled()){
                    apMusicSrv.playPrev();
                } else {
                    Toast.makeText(ManageQueue.this, "Prev/Next buttons disabled.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // layoutNowPlaying OnClick Listener
        layoutNowPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("mq->np","");
                // Opens the now-playing screen and finishes this one, so back does not return to
                // the queue.
                Intent intent = new Intent(ManageQueue.this, NowPlaying.class);
                startActivity(intent);
                finish();
            }
        });

        layoutTabBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Jukebox.usageData.addUserAction("mq(t)->jb", "");
                // Clears the touch flag and restores full colour so the tab dims again on its next
                // press.
                layoutBrowseTouched = false;
                txtTabBrowse.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
                tablineBrowse.setBackgroundColor(Jukebox.theme.getIconColor());
                // Create Intent
                Intent intent = new Intent(ManageQueue.this, Jukebox.class);
                startActivity(intent);
                finish();
            }
        });

        // Returning false leaves the event unconsumed, so the click listener still fires after
        // this dims the tab.
        layoutTabBrowse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!layoutBrowseTouched) {
                    System.out.println("browse touched");
                    layoutBrowseTouched = true;
                    txtTabBrowse.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineBrowse.setBackgroundColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getIconColor(), 0.7f));
                }
                return false;
            }
        });

        layoutTabNowPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Jukebox.usageData.addUserAction("mq(t)->np", "");
                // Clears the touch flag and restores the tab's full colour before leaving.
                layoutNowPlayingTouched = false;
                txtTabNowPlaying.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
                tablineNowPlaying.setBackgroundColor(Jukebox.theme.getIconColor());
                Intent intent = new Intent(ManageQueue.this, NowPlaying.class);
                startActivity(intent);
                finish();
            }
        });

        // Dims the now-playing tab once per press; returning false lets the click listener run.
        layoutTabNowPlaying.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!layoutNowPlayingTouched) {
                    System.out.println("browse touched");
                    layoutNowPlayingTouched = true;
                    txtTabNowPlaying.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
                    tablineNowPlaying.setBackgroundColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getIconColor(), 0.7f));
                }
                return false;
            }
        });

        /**
         * Method that listens to queue popup menu. Sets the Queue Position to
         * the clicked song, removes it, or moves it up next.
         */
        queueDialogListener = new CustomDialogQueueClass.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "setQueuePosition":
                        Jukebox.usageData.addUserAction("mq-setQP", "");
                        // Makes the clicked row the playing position before it starts playing.
                        apMusicSrv.setPlayingPos(queueClickedPosition);
                        // The insert position moves to the clicked row only if a next row exists
                        // and is not marked as added. With 10 rows and row 9 clicked, 10 > 10
                        // fails and the insert position stays as it was.
                        if (apMusicSrv.getQueueSize() > queueClickedPosition + 1
                                && apMusicSrv.getQueue().get(queueClickedPosition + 1).isAdded() != true) {
                            apMusicSrv.setInsertPos(queueClickedPosition);
                        }
                        // The result goes to playSongSuccess; a failure is handled by the timer,
                        // not here.
                        playSongSuccess = apMusicSrv.playSongAtQueuePosition(queueClickedPosition);
                        queueAdapter.notifyDataSetChanged();
                        break;
                    case "RemoveTrack":
                        // Removes item clicked on list from queue.
                        System.out.println("HEre...");
                        // Removing the playing row first moves playback on, so the removed track
                        // is not left playing.
                        if (apMusicSrv.getPlayingPos() == queueClickedPosition) {
                            apMusicSrv.playNext();
                        }
                        // Rows after the removed one shift up by one, so the playing index follows
                        // its track; with playing 5 and row 2 removed, playing becomes 4.
                        if (apMusicSrv.getPlayingPos() > queueClickedPosition) {
                            apMusicSrv.setPlayingPos(apMusicSrv.getPlayingPos() - 1);
                        }
                        apMusicSrv.getQueue().remove(queueClickedPosition);
                        queueAdapter.notifyDataSetChanged();
                        break;
                    case "moveToTop":
                        // Move selected item to top of list
                        int newPosition = 0;
                        Jukebox.usageData.addUserAction("mq-MoveTop", "");
                        Track saveItem = apMusicSrv.getQueue().get(queueClickedPosition);
                        // The target slot is right after the playing track. For example, with
                        // playing 3 and clicked 7, the item is removed at 7 and inserted at 4; a
                        // row above the playing track moves the playing position up by one. If it
                        // is already there, or is the playing row, nothing moves, and
                        // queueClickedPosition becomes 0.
                        if (queueClickedPosition != apMusicSrv.getPlayingPos() + 1 && queueClickedPosition != apMusicSrv.getPlayingPos()) {
                            apMusicSrv.getQueue().remove(queueClickedPosition);
                            if (queueClickedPosition < apMusicSrv.getPlayingPos()) apMusicSrv.setPlayingPos(apMusicSrv.getPlayingPos() - 1);
                            apMusicSrv.getQueue().add(apMusicSrv.getPlayingPos() + 1, saveItem);
                            newPosition = apMusicSrv.getPlayingPos() + 1;
                            // InsertPos keeps pointing at the same track: the removal and the
                            // insert shift it as they shift that track
                            int insertPos = apMusicSrv.getInsertPos();
                            // For example, with playing 3, clicked 7 and insert 6, the new row is
                            // 4; removing 7 leaves 6 alone and inserting at 4 pushes it to 7. If
                            // the moved row was the insert row, the insert position follows it to
                            // 4.
                            if (queueClickedPosition == insertPos) {
                                insertPos = newPosition;
                            } else {
                                if (queueClickedPosition < insertPos) insertPos--;
                                if (newPosition <= insertPos) insertPos++;
                            }
                            apMusicSrv.setInsertPos(insertPos);
                            Jukebox.queueChanged = true;
                        }
                        queueAdapter.notifyDataSetChanged();
                        // Points the static click position at the slot now holding the moved
                        // track.
                        queueClickedPosition = newPosition;
                        break;
                }
            }
        };

        /**
         * Method that listens for buttons from Save Dialog. Either shows Save
         * As popup or saves queue.
         */
        saveDialogListener = new CustomDialogSaveClass.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "SaveQueue":
                        Jukebox.usageData.addUserAction("mq-saveQ", "");
                        // Replaces the stored "queue" playlist in the background (see saveQueue).
                        saveQueue();
                        break;
                    case "SaveAs":
                        Jukebox.usageData.addUserAction("mq-saveQAs", "");
                        showSaveAsDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Method that listens for save as popup activities.
         */
        saveasListener = new CustomDialogSaveAs.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String listName) {
                // Listening for the save button from the Save As
                // popup.
                switch (command) {
                    case "SaveList":
                        // A non-empty name starts a background thread that writes the queue as a
                        // playlist; the timer shows "Playlist created" when
                        // Jukebox.playlistCreatorThreadFinished turns true. An empty name only
                        // shows a toast.
                        if (listName.length() > 0) {
                            new Thread(new SystemPlaylistCreatorThread(apMusicSrv.getQueue(), listName,
                                    getApplicationContext())).start();
                            // Flags the shared drawer for a rebuild so the new playlist can appear
                            // there.
                            Jukebox.rebuildDrawer = true;
                        } else {
                            Toast.makeText(ManageQueue.this, "No name entered. Try Again.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Method that listens for Yes No dialog returns. Clears queue or does
         * nothing.
         **/
        yesnoListener = new CustomYesNoDialog.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {

                // Only the "ClearQueue" case is handled, and only an exact "YES" command clears;
                // any other answer leaves the queue as it is.
                switch (yesnoType) {
                    case "ClearQueue":
                        if (command.equals("YES")) {
                            apMusicSrv.clearQueue();
                            queueAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };

        /**
         * Method that listens for smart DJ buttons
         */
        smartDjListener = new CustomDialogSmartDJ.myOnClickListener() {
            @Override
            public void onButtonClick(String command) {
                switch (command) {
                    case "PickSongs":
                        Jukebox.usageData.addUserAction("SmartDJPick", "");
                        // Persists the static Smart DJ fields before picking, so the dialog shows
                        // the same values next time.
                        saveSmartDJSettings();
                        smartpick();
                        // Counts Smart DJ runs in the usage data.
                        Jukebox.usageData.setSmartDjClicks(Jukebox.usageData.getSmartDjClicks() + 1);
                        break;
                    case "Cancel":
                        Toast.makeText(ManageQueue.this, "Canceled.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        /**
         * Listener that saves the settings from the Custom Dialog for
         * last.fm scrobbling
         */
        scrobbleSettingsListener = new CustomDialogScrobbleSettings.myOnClickListener() {
            @Override
            public void onButtonClick(String command, String username, String password) {
                switch (command) {
                    case "EnableScrobbling":
                        // Updates the shared scrobble fields at once and also writes them to
                        // MyPrefs so the choice survives a restart.
                        Jukebox.doScrobble = true;
                        Jukebox.lastfmUsername = username;
                        Jukebox.lastfmPassword = password;
                        saveScrobbleSettings(true, username, password);
                        Toast.makeText(ManageQueue.this, "Last.fm scrobbling enabled", Toast.LENGTH_SHORT).show();
                        break;
                    case "DisableScrobbling":
                        // Disabling only clears the flag; the username and password passed in are
                        // still written to preferences.
                        Jukebox.doScrobble = false;
                        saveScrobbleSettings(false, username, password);
                        Toast.makeText(ManageQueue.this, "Last.fm scrobbling disabled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Theme colours are applied last because every view they touch must already be looked up
        // above.
        setLayoutThemeColors();
    } // End onCreate

    /**
     * Applies the current Jukebox theme to the toolbar, now-playing bar, list, button strip, tabs
     * and icons. Secondary text uses the header text colour at 70% alpha and the button strip uses
     * the header colour at 85%, so both stay related to the theme.
     */
    private void setLayoutThemeColors() {
        int headerColor = Jukebox.theme.getHeaderColor();
        String layoutColor = Jukebox.theme.getLayoutColor();
        System.out.println("Layout Color: " + layoutColor);
        System.out.println("Setting background...");
        layoutNowPlaying.setBackground(Jukebox.theme.getHeaderDrawable());
        toolbar.setBackground(Jukebox.theme.getHeaderDrawable());
        toolbar.setTitleTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        toolbar.setSubtitleTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));

        txtNpArtist.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
        txtNpTitle.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        listQueue.setBackgroundResource(Jukebox.theme.getListViewBgColor());

        layoutQueueButtons.setBackgroundColor(JukeboxUtils.adjustAlpha(headerColor, 0.85f));
        imgBtnSaveQueue.setImageDrawable(Jukebox.theme.getIconDrawable("savebutton"));
        imgBtnClearQueue.setImageDrawable(Jukebox.theme.getIconDrawable("clearqueue"));
        imgBtnShuffle.setImageDrawable(Jukebox.theme.getIconDrawable("shufflebutton"));
        imgBtnScrollToTop.setImageDrawable(Jukebox.theme.getIconDrawable("scrolltotop"));

        imgbtnNext.setImageDrawable(Jukebox.theme.getIconDrawable("tinynext"));
        imgbtnPrev.setImageDrawable(Jukebox.theme.getIconDrawable("tinyprev"));

        layoutTabManage.setBackground(Jukebox.theme.getAltHeaderDrawable());
        layoutTabBrowse.setBackground(Jukebox.theme.getAltHeaderDrawable());
        layoutTabNowPlaying.setBackground(Jukebox.theme.getAltHeaderDrawable());

        tablineManageQueue.setBackgroundColor(Jukebox.theme.getIconColor());
        tablineNowPlaying.setBackgroundColor(Jukebox.theme.getIconColor());
        tablineBrowse.setBackgroundColor(Jukebox.theme.getIconColor());
        txtTabBrowse.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtTabManageQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtTabNowPlaying.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    } // end method

    @Override
    protected void onResume() {
        super.onResume();
    }

    // connect to the service
    @Override
    protected void onStart() {
        super.onStart();
        // Reset so the next album art load is treated as the first for this start.
        initialAlbumArtLoad = true;

        // startService as well as bindService keeps the service running as a started service after
        // this activity unbinds.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
        // Starts the polling loop at once; the runnable reposts itself, and the loop runs until
        // onDestroy removes it, including while the activity is stopped.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (musicConnection != null) {
            // Releases the binding made in onStart before the activity goes away.
            unbindService(musicConnection);
        }
        // Stops the 100 ms loop so it no longer touches this activity's views.
        timerHandler.removeCallbacks(timerRunnable);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // ActionBar Smart DJ button click
        if (id == R.id.action_smartdj) {
            // Smart DJ Dialog Click Listener
            getSmartDJSettings();
            CustomDialogSmartDJ cdd = new CustomDialogSmartDJ(this, smartDjListener, accuracyLevel, numberOfTracks,
                    spClearQueue, dbHandler);
            cdd.show();
        }

        // Remove Duplicates
        if (id == R.id.action_removeduplicate) {
            if (apMusicSrv != null) {
                // The service removes duplicates and returns how many went; the list and subtitle
                // are then redrawn.
                int numRemoved = apMusicSrv.removeQueueDuplicates(); // number of tracks removed
                queueAdapter.notifyDataSetChanged();
                // Uses savedQueuePosition, the last position the timer saw, for the 1-based count.
                getSupportActionBar()
                        .setSubtitle("(" + (savedQueuePosition + 1) + "/" + apMusicSrv.getQueueSize() + ")");
                Toast.makeText(this, numRemoved + " duplicates removed.", Toast.LENGTH_SHORT).show();
            }
        }

        if (id == android.R.id.home) {
            // The toolbar home arrow goes to this activity's declared parent within the same task.
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The onCreate method where the options menu (at the top) is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        System.out.println("In oncreate options menu");
        // Inflate the menu; this adds items to the Actionbar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_queue, menu);
        // Kept for the timer, which sets the Smart DJ icon on menu item 0.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the Save As dialog
     */
    private void showSaveAsDialog() {
        // Opens the Save As dialog wired to saveasListener.
        CustomDialogSaveAs cdd = new CustomDialogSaveAs(ManageQueue.this, saveasListener);
        cdd.show();
    }

    /**
     * Disable ImageButtons Clear, Save, Shuffle
     */
    private void disableButtons() {
        // Called by the timer whenever the queue is empty or the service is not yet connected.
        imgBtnShuffle.setEnabled(false);
        imgBtnSaveQueue.setEnabled(false);
        imgBtnClearQueue.setEnabled(false);
    }

    /**
     * Enable ImageButtons - Clear, Save, Shuffle
     */
    private void enableButtons() {
        // Called by the timer on each tick that sees a non-empty queue.
        imgBtnShuffle.setEnabled(true);
        imgBtnSaveQueue.setEnabled(true);
        imgBtnClearQueue.setEnabled(true);
    }

    /**
     * Loads Smart DJ settings from SharedPreferences, with defaults
     */
    private void getSmartDJSettings() {
        // Defaults when nothing is saved: 20 tracks, level 4, append mode and "All Genres".
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        numberOfTracks = prefs.getInt("SmartDJNumOfTracks", 20);
        accuracyLevel = prefs.getInt("SmartDJAccuracyLevel", 4);
        spClearQueue = prefs.getBoolean("SmartDJClearQueue", false);
        spGenre = prefs.getString("SmartDJGenre", "All Genres");
    }

    /**
     * Function saves Smart DJ settings to SharedPreferences
     */
    private void saveSmartDJSettings() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SmartDJNumOfTracks", numberOfTracks);
        editor.putInt("SmartDJAccuracyLevel", accuracyLevel);
        editor.putBoolean("SmartDJClearQueue", spClearQueue);
        editor.putString("SmartDJGenre", spGenre);
        // apply() writes to disk asynchronously; the static fields already hold the values.
        editor.apply();
    }

    /**
     * Function saves last.FM scrobbling settings to SharedPreferences
     */
    private void saveScrobbleSettings(boolean isEnabled, String username, String password) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LastfmEnabled", isEnabled);
        editor.putString("LastfmUsername", username);
        editor.putString("LastfmPassword", password);
        editor.apply();
    }

    /**
     * Function that attempts to load the track's album art If it isn't found a
     * generic square is loaded
     */
    private void loadAlbumArt() {
        // Uses the service's art for the current track; when there is none, it decodes the theme's
        // placeholder image from resources on every call.
        Bitmap bm = apMusicSrv.getCurrentTrackAlbumArt();
        if (bm != null) {
            if (initialAlbumArtLoad == false) {
                imgNpArt.setImageBitmap(bm);
            } else {
                // Both branches show the same bitmap; the first load also clears
                // initialAlbumArtLoad.
                imgNpArt.setImageBitmap(bm);
                initialAlbumArtLoad = false;
            }
        } else {
            Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(Jukebox.jukeboxResources, Jukebox.theme.getAaPlaceholder());
            imgNpArt.setImageBitmap(mPlaceHolderBitmap);
        }
    }

    /**
     * Save queue in the background.
     */
    private void saveQueue() {
        // Writes the queue to the database as the playlist named "queue" off the UI thread. A
        // non-cancelable progress dialog blocks the screen from onPreExecute until onPostExecute
        // dismisses it.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(context);
                pd.setTitle("Saving Queue");
                pd.setMessage("One Moment...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // A new list holds the same Track objects, so later queue edits do not change
                // which tracks are written.
                ArrayList<Track> shallowTempQueue = new ArrayList<>(apMusicSrv.getQueue());
                // Deletes any existing "queue" playlist before creating it again from the
                // snapshot.
                dbHandler.deletePlaylist("queue");
                dbHandler.createPlaylist("queue", shallowTempQueue);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (pd != null) {
                    pd.dismiss();
                }
            }
        };

        task.execute((Void[]) null);
    }

    /**
     * Does the work for Smart Pick - Smart DJ functionality
     */
    private void smartpick() {
        // Builds a Smart DJ selection and loads it into the queue. It fills the rating, artist and
        // genre maps once, gets per-category numbers from setSmartPickValues, turns them into
        // ranges for the level, then draws one random number per track slot. Each number picks a
        // category by range, a category picks a track, and duplicates or off-genre tracks cause a
        // reroll.
        Random rand = new Random();

        // Only load data if it isn't already there
        if (spAllTracks.size() == 0) {
            System.out.println("Getting allTracks");
            spAllTracks = dbHandler.getAllTracks();

            // Group tracks by rating, genre and artist
            for (Track track : spAllTracks) {
                // Only exact ratings 5, 4 and 3 are grouped by artist; every track, whatever its
                // rating, still goes into the genre and artist maps below.
                if (track.getRating() == 5) {
                    if (five_stars_by_artist.containsKey(track.getArtist())) {
                        ArrayList<Track> tempTracks = five_stars_by_artist.get(track.getArtist());
                        tempTracks.add(track);
                        five_stars_by_artist.put(track.getArtist(), tempTracks);
                    } else {
                        ArrayList<Track> tempTracks = new ArrayList<>();
                        tempTracks.add(track);
                        five_stars_by_artist.put(track.getArtist(), tempTracks);
                    }
                } else if (track.getRating() == 4) {
                    if (four_stars_by_artist.containsKey(track.getArtist())) {
                        ArrayList<Track> tempTracks = four_stars_by_artist.get(track.getArtist());
                        tempTracks.add(track);
                        four_stars_by_artist.put(track.getArtist(), tempTracks);
                    } else {
                        ArrayList<Track> tempTracks = new ArrayList<>();
                        tempTracks.add(track);
                        four_stars_by_artist.put(track.getArtist(), tempTracks);
                    }
                } else if (track.getRating() == 3) {
                    if (three_stars_by_artist.containsKey(track.getArtist())) {
                        ArrayList<Track> tempTracks = three_stars_by_artist.get(track.getArtist());
                        tempTracks.add(track);
                        three_stars_by_artist.put(track.getArtist(), tempTracks);
                    } else {
                        ArrayList<Track> tempTracks = new ArrayList<>();
                        tempTracks.add(track);
                        three_stars_by_artist.put(track.getArtist(), tempTracks);
                    }
                }
                if (spAllGenresTracks.containsKey(track.getGenre())) {
                    ArrayList<Track> tempTracks = spAllGenresTracks.get(track.getGenre());
                    tempTracks.add(track);
                    spAllGenresTracks.put(track.getGenre(), tempTracks);
                } else {
                    ArrayList<Track> tempTracks = new ArrayList<>();
                    tempTracks.add(track);
                    spAllGenresTracks.put(track.getGenre(), tempTracks);
                }
                if (spAllArtistsTracks.containsKey(track.getArtist())) {
                    ArrayList<Track> tempTracks = spAllArtistsTracks.get(track.getArtist());
                    tempTracks.add(track);
                    spAllArtistsTracks.put(track.getArtist(), tempTracks);
                } else {
                    ArrayList<Track> tempTracks = new ArrayList<>();
                    tempTracks.add(track);
                    spAllArtistsTracks.put(track.getArtist(), tempTracks);
                }
            }
            // The artist lists load inside the same block, so they are also fetched only on the
            // first run.
            if (spFourStarArtists.size() == 0) {
                spFourStarArtists = dbHandler.getArtistsByRating(4.0f);
            }
            if (spThreeStarArtists.size() == 0) {
                spThreeStarArtists = dbHandler.getArtistsByRating(3.0f);
            }
            if (spPopularArtists.size() == 0) {
                spPopularArtists = dbHandler.getPopularArtists();
            }
        } else {
            System.out.println("Already have allTracks");
        }
        System.out.println("Smart DJ Level: " + accuracyLevel);
        System.out.println("Num of tracks: " + numberOfTracks);
        // Each category number is 0 when its pool is empty, so the ranges for levels 1 to 4 are
        // built with 0 for any category that has nothing to pick from.
        SmartPickValues spValues = setSmartPickValues();
        SmartPickRanges ranges;

        switch (accuracyLevel) {
            // Levels 1 to 4 pass the computed category numbers plus five fixed numbers per level;
            // the default branch ignores the computed values and uses 13 fixed numbers.
            case 1:
                ranges = new SmartPickRanges(spValues.getFiveStarTrack(), spValues.getFourStarTrack(),
                        spValues.getThreeStarTrack(), spValues.getThreeStarArtist(), spValues.getFourStarArtist(),
                        spValues.getArtistWithFiveStar(), spValues.getArtistWithFourStar(),
                        spValues.getArtistWithThreeStar(), 32, 4, 5, 40, 32);
                break;
            case 2:
                ranges = new SmartPickRanges(spValues.getFiveStarTrack(), spValues.getFourStarTrack(),
                        spValues.getThreeStarTrack(), spValues.getThreeStarArtist(), spValues.getFourStarArtist(),
                        spValues.getArtistWithFiveStar(), spValues.getArtistWithFourStar(),
                        spValues.getArtistWithThreeStar(), 22, 5, 6, 32, 20);
                break;
            case 3:
                ranges = new SmartPickRanges(spValues.getFiveStarTrack(), spValues.getFourStarTrack(),
                        spValues.getThreeStarTrack(), spValues.getThreeStarArtist(), spValues.getFourStarArtist(),
                        spValues.getArtistWithFiveStar(), spValues.getArtistWithFourStar(),
                        spValues.getArtistWithThreeStar(), 11, 10, 10, 15, 14);
                break;
            case 4:
                ranges = new SmartPickRanges(spValues.getFiveStarTrack(), spValues.getFourStarTrack(),
                        spValues.getThreeStarTrack(), spValues.getThreeStarArtist(), spValues.getFourStarArtist(),
                        spValues.getArtistWithFiveStar(), spValues.getArtistWithFourStar(),
                        spValues.getArtistWithThreeStar(), 7, 15, 17, 12, 8);
                break;
            default:
                System.out.println("Default");
                ranges = new SmartPickRanges(5, 5, 5, 15, 20, 8, 10, 10, 15, 5, 6, 20, 10);
                break;
        }
        ranges.printRanges();

        // checkList holds "artist~title" keys of tracks already chosen in this run, used by
        // checkForSong to block duplicates.
        ArrayList<Track> tracksToAdd = new ArrayList<>();
        ArrayList<String> checkList = new ArrayList<>();

        int numToPick = numberOfTracks;
        int rerollCount = 0;
        boolean reroll;
        String genre = spGenre;

        // The loop counter is moved back on a reroll, so the loop ends only when numToPick tracks
        // are chosen or the reroll limit stops it.
        for (int x = 0; x < numToPick; x++) {
            reroll = false;
            // Yields 1 to rangeEnd - 1; with a range end of 100 the draw is 1 to 99. nextInt needs
            // a positive bound, so the range end must be at least 2.
            int randomNumber = rand.nextInt(ranges.getRangeEnd() - 1) + 1;
            System.out.println("Random Number: " + randomNumber);
            // Branches are tested in order and the first range that contains the number wins; a
            // number in no range falls to the final else and rerolls.
            if (randomNumber >= ranges.getFiveStarTrackStart() && randomNumber <= ranges.getFiveStarTrackEnd()) {
                // An artist is drawn first and then one of their tracks, so each artist is equally
                // likely whatever their track count.
                Object[] values = five_stars_by_artist.values().toArray();
                ArrayList<Track> randomArtistTracks = (ArrayList) values[rand.nextInt(values.length)];
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Random 5-star track Artist: " + randTrack.getArtist() + " Track: " + randTrack.getTitle());
                // A duplicate or a track outside the chosen genre rerolls this slot; otherwise its
                // key is recorded and the track kept.
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getFourStarTrackStart() && randomNumber <= ranges.getFourStarTrackEnd()) {
                // Return a 4-star track
                Object[] values = four_stars_by_artist.values().toArray();
                ArrayList<Track> randomArtistTracks = (ArrayList) values[rand.nextInt(values.length)];
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Random 4-star track Artist: " + randTrack.getArtist() + " Track: " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getThreeStarTrackStart()
                    && randomNumber <= ranges.getThreeStarTrackEnd()) {
                // Return a 3-star track
                Object[] values = three_stars_by_artist.values().toArray();
                ArrayList<Track> randomArtistTracks = (ArrayList) values[rand.nextInt(values.length)];
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Random 3-star track Artist: " + randTrack.getArtist() + " Track: " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getThreeStarArtistTrackStart()
                    && randomNumber <= ranges.getThreeStarArtistTrackEnd()) {
                // Return a 3-star artist
                Artist randomThreeArtist = spThreeStarArtists.get(rand.nextInt(spThreeStarArtists.size()));
                // The artist comes from the database rating list and is resolved to tracks by name
                // through spAllArtistsTracks.
                ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomThreeArtist.getArtist());
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Random Three Star Artist: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getFourStarArtistTrackStart()
                    && randomNumber <= ranges.getFourStarArtistTrackEnd()) {
                // Return a 4-star artist
                Artist randomFourArtist = spFourStarArtists.get(rand.nextInt(spFourStarArtists.size()));
                ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomFourArtist.getArtist());
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Random Four Star Artist: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getArtistWithFiveStarTrackStart()
                    && randomNumber <= ranges.getArtistWithFiveStarTrackEnd()) {
                // Picks an artist who has any five-star track, then any of that artist's tracks at
                // any rating.
                Object[] artists = five_stars_by_artist.keySet().toArray();
                String randomArtist = (String) artists[rand.nextInt(artists.length)];
                ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomArtist);
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Artist with 5 Star Track: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getArtistWithFourStarTrackStart()
                    && randomNumber <= ranges.getArtistWithFourStarTrackEnd()) {
                // Same as above for artists with a four-star track.
                Object[] artists = four_stars_by_artist.keySet().toArray();
                String randomArtist = (String) artists[rand.nextInt(artists.length)];
                ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomArtist);
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Artist with 4 Star Track: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getArtistWithThreeStarTrackStart()
                    && randomNumber <= ranges.getArtistWithThreeStarTrackEnd()) {
                // Same as above for artists with a three-star track.
                Object[] artists = three_stars_by_artist.keySet().toArray();
                String randomArtist = (String) artists[rand.nextInt(artists.length)];
                ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomArtist);
                Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                System.out.println(
                        "Artist with 3 Star Track: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                if (checkForSong(checkList, randTrack, genre) == true) {
                    reroll = true;
                } else {
                    checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                    tracksToAdd.add(randTrack);
                }
            } else if (randomNumber >= ranges.getGenreTrackFromPopularStart()
                    && randomNumber <= ranges.getGenreTrackFromPopularEnd()) {
                // Uses the first 20% of the popular list, truncated: 12 artists give 2, so index 0
                // or 1; fewer than 5 give 0 and the slot rerolls. The track is then drawn from
                // that artist's genre, not from the artist.
                int topPercent = (int) (0.2 * spPopularArtists.size());
                System.out.println("topPercent = " + topPercent + "/" + spPopularArtists.size());
                if (topPercent != 0) {
                    Artist randomArtistObject = spPopularArtists.get(rand.nextInt(topPercent));
                    System.out.println("Artist-Genre: " + randomArtistObject.getArtist() + "-"
                            + randomArtistObject.getGenre());
                    ArrayList<Track> randomGenreTracks = spAllGenresTracks.get(randomArtistObject.getGenre());
                    Track randTrack = randomGenreTracks.get(rand.nextInt(randomGenreTracks.size()));
                    System.out.println(
                            "Top 20% Genre: " + randTrack.getGenre() + " Artist: " + randTrack.getArtist() +
                                    " Track : " + randTrack.getTitle());
                    if (checkForSong(checkList, randTrack, genre) == true) {
                        reroll = true;
                    } else {
                        checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                        tracksToAdd.add(randTrack);
                    }
                } else {
                    reroll = true;
                }
            } else if (randomNumber >= ranges.getTopPercentArtistTrackStart()
                    && randomNumber <= ranges.getTopPercentArtistTrackEnd()) {
                System.out.println("Top Percent Artist.");
                // Sub-ranges inside the top-artist range choose how deep into the popular list to
                // draw; a number outside all four uses 25%.
                double percent;
                if (randomNumber >= ranges.getLevelOnePercentStart()
                        && randomNumber <= ranges.getLevelOnePercentEnd()) {
                    percent = 0.05;
                } else if (randomNumber >= ranges.getLevelTwoPercentStart()
                        && randomNumber <= ranges.getLevelTwoPercentEnd()) {
                    percent = 0.1;
                } else if (randomNumber >= ranges.getLevelThreePercentStart()
                        && randomNumber <= ranges.getLevelThreePercentEnd()) {
                    percent = .25;
                } else if (randomNumber >= ranges.getLevelFourPercentStart()
                        && randomNumber <= ranges.getLevelFourPercentEnd()) {
                    percent = .5;
                } else {
                    System.out.println("Not in range.");
                    percent = .25;
                }
                System.out.println("Percent: " + percent);
                // With 40 popular artists, 5% gives 2, 10% gives 4, 25% gives 10 and 50% gives 20
                // candidates. A result of 0 rerolls the slot.
                int topPercent = (int) (spPopularArtists.size() * percent);
                if (topPercent != 0) {
                    System.out.println("topPercent = " + topPercent + "/" + spPopularArtists.size());
                    Artist randomArtistObject = spPopularArtists.get(rand.nextInt(topPercent));
                    ArrayList<Track> randomArtistTracks = spAllArtistsTracks.get(randomArtistObject.getArtist());
                    Track randTrack = randomArtistTracks.get(rand.nextInt(randomArtistTracks.size()));
                    System.out.println(
                            "Top % played artist: " + randTrack.getArtist() + " Track : " + randTrack.getTitle());
                    if (checkForSong(checkList, randTrack, genre) == true) {
                        reroll = true;
                    } else {
                        checkList.add(randTrack.getArtist() + "~" + randTrack.getTitle());
                        tracksToAdd.add(randTrack);
                    }
                } else {
                    reroll = true;
                }
            } else {
                reroll = true;
            }
            if (reroll == true) {
                System.out.println("Re-Roll... x=" + x);
                // Moving x back makes the loop's x++ retry the same slot.
                x--;
                // The count is kept for the whole run, not per slot, so many scattered rerolls
                // also reach the limit.
                rerollCount++;
                if (rerollCount == 5000) {
                    // Sets x past the end so the loop exits after this pass, keeping the tracks
                    // chosen so far; the alert reports how many, so 12 of 20 picked gives "12
                    // tracks were added".
                    x = numToPick + 1;
                    AlertDialog alertDialog = new AlertDialog.Builder(ManageQueue.this).create();
                    alertDialog.setTitle("SmartDJ");
                    alertDialog.setMessage(
                            "Insufficuent Data to pick . " + tracksToAdd.size() +
                                    " tracks were added. As you listen to music and rate songs SmartDJ will become more accurate.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
        // Clear mode replaces the queue, resets both the playing and insert positions to the first
        // row and starts it; otherwise the picks are appended and playback is untouched.
        if (spClearQueue) {
            apMusicSrv.clearQueue();
            apMusicSrv.addManyTracksToQueue(tracksToAdd);
            apMusicSrv.setPlayingPos(0);
            apMusicSrv.setInsertPos(0);
            playSongSuccess = apMusicSrv.playSongAtQueuePosition(apMusicSrv.getPlayingPos());
        } else {
            apMusicSrv.addManyTracksToQueue(tracksToAdd);
        }
        queueAdapter.notifyDataSetChanged();
        Toast.makeText(this, "Smart DJ added " + tracksToAdd.size() + " songs to the queue.", Toast.LENGTH_SHORT).show();
        // Makes the next timer tick rewrite the subtitle with the new queue size.
        subTitleSet = false;

        System.out.println("3 star artists: " + spThreeStarArtists.size());
        System.out.println("4 star artists: " + spFourStarArtists.size());

    }// end method

    /**
     * Sets the smart pick values based on Smart DJ level.
     */
    private SmartPickValues setSmartPickValues() {
        // Returns the per-category numbers for the current level. Each number is set only when its
        // pool holds at least one entry and is otherwise 0. For a level outside 1 to 4 nothing is
        // set, and smartpick's default branch does not read these values. At level 4 with all
        // pools filled this gives five-star track 12, artist with a five-star track 13, four-star
        // track 13, artist with a four-star track 11, three-star track 8, artist with a three-star
        // track 10, three-star artist 20 and four-star artist 30.
        SmartPickValues spValues = new SmartPickValues();

        // Get value for fiveStarTrack
        if (five_stars_by_artist.size() > 0) {
            switch (accuracyLevel) {
                case 1:
                    spValues.setFiveStarTrack(3);
                    spValues.setArtistWithFiveStar(3);
                    break;
                case 2:
                    spValues.setFiveStarTrack(5);
                    spValues.setArtistWithFiveStar(5);
                    break;
                case 3:
                    spValues.setFiveStarTrack(9);
                    spValues.setArtistWithFiveStar(9);
                    break;
                case 4:
                    spValues.setFiveStarTrack(12);
                    spValues.setArtistWithFiveStar(13);
                    break;
                default:
                    break;
            }
        } else {
            spValues.setArtistWithFiveStar(0);
            spValues.setFiveStarTrack(0);
        }

        // Get value for four star track
        if (four_stars_by_artist.size() > 0) {
            switch (accuracyLevel) {
                case 1:
                    spValues.setFourStarTrack(5);
                    spValues.setArtistWithFourStar(4);
                    break;
                case 2:
                    spValues.setFourStarTrack(8);
                    spValues.setArtistWithFourStar(5);
                    break;
                case 3:
                    spValues.setFourStarTrack(10);
                    spValues.setArtistWithFourStar(8);
                    break;
                case 4:
                    spValues.setFourStarTrack(13);
                    spValues.setArtistWithFourStar(11);
                    break;
                default:
                    break;
            }
        } else {
            spValues.setFourStarTrack(0);
            spValues.setArtistWithFourStar(0);
        }

        // Get value for three star track
        if (three_stars_by_artist.size() > 0) {
            switch (accuracyLevel) {
                case 1:
                    spValues.setThreeStarTrack(8);
                    spValues.setArtistWithThreeStar(8);
                    break;
                case 2:
                    spValues.setThreeStarTrack(10);
                    spValues.setArtistWithThreeStar(5);
                    break;
                case 3:
                    spValues.setThreeStarTrack(10);
                    spValues.setArtistWithThreeStar(7);
                    break;
                case 4:
                    spValues.setThreeStarTrack(8);
                    spValues.setArtistWithThreeStar(10);
                    break;
                default:
                    break;
            }
        } else {
            spValues.setThreeStarTrack(0);
            spValues.setArtistWithThreeStar(0);
        }

        // Get value for three star artist
        if (spThreeStarArtists.size() > 0) {
            // Tested against the database artist list, not the three-star track map.
            switch (accuracyLevel) {
                case 1:
                    spValues.setThreeStarArtist(14);
                    break;
                case 2:
                    spValues.setThreeStarArtist(13);
                    break;
                case 3:
                    spValues.setThreeStarArtist(17);
                    break;
                case 4:
                    spValues.setThreeStarArtist(20);
                    break;
                default:
                    break;
            }
        } else {
            spValues.setThreeStarArtist(0);
        }

        // Get value for four star artist
        if (spFourStarArtists.size() > 0) {
            // Tested against the four-star artist list from the database.
            switch (accuracyLevel) {
                case 1:
                    spValues.setFourStarArtist(6);
                    break;
                case 2:
                    spValues.setFourStarArtist(10);
                    break;
                case 3:
                    spValues.setFourStarArtist(22);
                    break;
                case 4:
                    spValues.setFourStarArtist(30);
                    break;
                default:
                    break;
            }
        } else {
            spValues.setFourStarArtist(0);
        }
        return spValues;
    }

    // Returns true if the track is already picked or doesn't match the genre
    private boolean checkForSong(ArrayList<String> checklist, Track randTrack, String genre) {
        // The duplicate test uses the same "artist~title" key that smartpick records, so two files
        // with equal artist and title count as one song.
        boolean reroll = false;
        if (checklist.contains(randTrack.getArtist() + "~" + randTrack.getTitle())) {
            reroll = true;
            System.out.println("Duplicate track found.");
        } else if (genre.equals("All Genres") || randTrack.getGenre().equals(genre)) {

        } else {
            reroll = true;
            System.out.println("Not a " + genre + " song.");
        }
        return reroll;
    }

    // connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the local binder from MusicService, which hands back the service
            // object directly.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            // get service
            apMusicSrv = binder.getService();
            musicBound = true;
            // Starts from the current position so the timer does not treat the first tick as a
            // track change.
            savedQueuePosition = apMusicSrv.getPlayingPos();
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; apMusicSrv keeps its last value, so the timer's null
            // checks still pass.
            musicBound = false;
        }
    };

    /**
     * Refreshes the screen from the music service every 100 ms.
     */
    public int timerCounter = 0;
    /**
     * Created when the activity is constructed on the main thread, so the runnable runs there and
     * may touch views.
     */
    Handler timerHandler = new Handler();
    /**
     * Runs every 100 ms and syncs the screen with the service. Service-dependent work starts on
     * the first tick after connection, which builds the adapter. Later ticks react to flags set
     * elsewhere, refresh rows on play-state or position changes, and redraw the now-playing bar.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Only access items from the view that exist in UI thread.
            if (themeColorsSet == false && timerCounter == 1) {
                System.out.println("Setting theme colors.");
                menu.getItem(0).setIcon(Jukebox.theme.getIconDrawable("smartpick"));
                themeColorsSet = true; // Only need to do this once
            } else {
                timerCounter++;
            }

            // If last scrobble has failed then display message
            if (Jukebox.scrobbleFail) {
                Toast.makeText(ManageQueue.this, "Last.fm : " + Jukebox.scrobbleMessage, Toast.LENGTH_SHORT).show();
                Jukebox.scrobbleFail = false;
            }

            if (Jukebox.playlistCreatorThreadFinished) {
                Toast.makeText(ManageQueue.this, "Playlist created", Toast.LENGTH_SHORT).show();
                Jukebox.playlistCreatorThreadFinished = false;
            }

            if (apMusicSrv != null) {
                // Toast if playSong failed
                if (playSongSuccess == false) {
                    Toast.makeText(ManageQueue.this, "Track failed to play", Toast.LENGTH_SHORT).show();
                    playSongSuccess = true;
                    apMusicSrv.playNext();
                }

                // Enable/disable - Save, Shuffle, Clear
                if (apMusicSrv.getQueueSize() == 0) {
                    disableButtons();
                } else {
                    enableButtons();
                }
                // Load or refresh the queue
                if (loadQueueList) {
                    queueAdapter = new QueueArrayAdapter(apMusicSrv.getQueue(), apMusicSrv, queueDialogListener,
                            ManageQueue.this, onStartDragListener);
                    listQueue.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    listQueue.setAdapter(queueAdapter);
                    loadQueueList = false;
                    // drag and drop support for the queue list
                    ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(queueAdapter);
                    mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(listQueue);
                    // Opens the list at the playing row.
                    listQueue.getLayoutManager().scrollToPosition(apMusicSrv.getPlayingPos());
                }

                if (apMusicSrv.isPlaying()) {
                    currentPlayingState = "playing";
                } else {
                    currentPlayingState = "paused";
                }

                // Something might have changed
                if (savedPlayingState != currentPlayingState) {
                    savedPlayingState = currentPlayingState;
                    queueAdapter.notifyDataSetChanged();
                }
                // Find current song
                if (apMusicSrv.getPlayingPos() != savedQueuePosition) {
                    queueAdapter.notifyDataSetChanged();
                    savedQueuePosition = apMusicSrv.getPlayingPos();
                    // set action bar text
                    getSupportActionBar()
                            .setSubtitle("(" + (savedQueuePosition + 1) + "/" + apMusicSrv.getQueueSize() + ")");
                }

                if (subTitleSet == false) {
                    getSupportActionBar()
                            .setSubtitle("(" + (savedQueuePosition + 1) + "/" + apMusicSrv.getQueueSize() + ")");
                    subTitleSet = true;
                }

                // A one-shot request from other code for a subtitle and row refresh.
                if (setSubtitle) {
                    getSupportActionBar()
                            .setSubtitle("(" + (savedQueuePosition + 1) + "/" + apMusicSrv.getQueueSize() + ")");
                    setSubtitle = false;
                    queueAdapter.notifyDataSetChanged();
                }

            } else { // if apMusicSrv is null
                disableButtons();
            }

            // Update Now Playing Bar
            if (apMusicSrv != null && apMusicSrv.getCurrentTrack() == null) {
                imgbtnPlay.setImageResource(R.drawable.tinyplay);
                Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(Jukebox.jukeboxResources, Jukebox.theme.getAaPlaceholder());
                imgNpArt.setImageBitmap(mPlaceHolderBitmap);
                playButtonActive = true;
                savedSongTitle = ""; // Reset so the next track is loaded.
            } else if (apMusicSrv != null) { // Playing a song
                playButtonActive = true;

                // Find the song title and display it
                String songTitle = apMusicSrv.getCurrentTrack().getTitle();
                // An empty title falls back to the file name from the path, so "/music/a.mp3"
                // shows "a.mp3".
                if (songTitle.equals("")) {
                    String path = apMusicSrv.getCurrentTrack().getPath();
                    File mFile = new File(path);
                    txtNpTitle.setText(mFile.getName());
                } else {
                    txtNpTitle.setText(songTitle);
                }
                // Only get/set the data for the artist/album/track if
                // it has changed
                if (!songTitle.equals(savedSongTitle)) {
                    String songArtist = apMusicSrv.getCurrentTrack().getArtist();
                    txtNpArtist.setText(songArtist);
                    loadAlbumArt();
                    savedSongTitle = songTitle;
                }

                // set image to pause or play button
                if (apMusicSrv.isPlaying()) {
                    if (!Jukebox.settings.isPauseButtonEnabled()) {
                        imgbtnPlay.setImageResource(R.drawable.tinypause_disabled);
                        imgbtnPlay.setEnabled(false);
                    } else {
                        imgbtnPlay.setImageDrawable(Jukebox.theme.getIconDrawable("tinypause"));
                        imgbtnPlay.setEnabled(true);
                    }
                } else {
                    imgbtnPlay.setImageDrawable(Jukebox.theme.getIconDrawable("tinyplay"));
                    imgbtnPlay.setEnabled(true);
                }
            }

            // This must be at the bottom of the timer function
            timerHandler.postDelayed(this, 100);
        } // End timer
    };

    /**
     * Writes a snapshot of the queue to the database under a given playlist name in the
     * background, timing only the create step. Any exception is printed and swallowed, so a failed
     * save leaves no result in this task.
     */
    class AsyncSaveQueue extends AsyncTask<String, String, String> {
        Context context;
        long timeElapsed;
        ArrayList<Track> tempQueue = new ArrayList<>();
        String playlistName = "queue";
        MyDBHandler dbHandler;

        /**
         * Both arguments replace the field defaults, so the "queue" name applies only if a caller
         * passes it.
         */
        protected AsyncSaveQueue(String playlistName, MyDBHandler dbHandler) {
            this.playlistName = playlistName;
            this.dbHandler = dbHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the queue is copied there before the
            // background work starts.
            tempQueue = new ArrayList<>(apMusicSrv.getQueue());
        }

        @Override
        protected String doInBackground(String... s) {
            try {
                // Deletes any playlist with this name first, so the create below starts from an
                // empty playlist.
                dbHandler.deletePlaylist(playlistName);
                long lStartTime = System.nanoTime();
                dbHandler.createPlaylist(playlistName, tempQueue);

                long lEndTime = System.nanoTime();
                // Stores the nanoseconds spent creating the playlist in timeElapsed; nothing here
                // reads it.
                timeElapsed = lEndTime - lStartTime;

            } catch (Exception e) {
                // The stack trace is printed and the task still returns null.
                e.printStackTrace();
            }
            return null;
        }

    }

}
