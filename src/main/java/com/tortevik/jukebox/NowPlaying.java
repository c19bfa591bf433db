/*
 * Shows the track currently playing in a bound MusicService: title, tags, album art or lyrics,
 * rating, and a progress bar, with play/pause, next, previous, shuffle, seek and track-edit
 * controls. A Runnable reposts itself on the main-thread Handler every 100 ms. On each pass it
 * polls the service and a set of boolean flags, so work done elsewhere reaches the views only on
 * the next pass. That work includes the lyric AsyncTask, the rating dialog, and static fields that
 * other code can set. onStart binds and starts the service and posts the first pass; npMusicSrv
 * stays null until onServiceConnected. Lyrics come from the database first, then the MP3's ID3v2
 * tag, then a fetched web page parsed with Jsoup; when all three fail, a LyricFailure report is
 * posted.
 */
package com.tortevik.jukebox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortevik.jukebox.asynctasks.PostLyricFailureTask;
import com.tortevik.jukebox.objects.LyricFailure;
import com.tortevik.jukebox.utils.JukeboxUtils;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NowPlaying extends AppCompatActivity  {

    /**
     * Text shown as a toast on the next update pass when trackEdited is true; both fields are
     * static, so code outside this instance can set them.
     */
    static String trackEditorResultMessage;
    /**
     * Read by the update task, which shows trackEditorResultMessage once and then resets this to
     * false.
     */
    static boolean trackEdited = false;

    /**
     * Panel whose faded area collapses it on tap; btnExpand expands it and imgbtnCollapse hides
     * it.
     */
    private SlidingUpPanelLayout mLayout;

    private Toolbar toolbar;
    /**
     * Held from onCreateOptionsMenu and null before that, which is why setRatingIcon may have to
     * defer its work.
     */
    private Menu menu;


    /**
     * Shared with the track editor dialog and with every LyricRetriever; it holds ratings and
     * caches lyrics by file path.
     */
    MyDBHandler dbHandler;
    ImageButton btnExpand, imgbtnCollapse, imgbtnNpShuffle, imgbtnTrackEditor, imgbtnPlayPause, imgbtnPlayprev, imgbtnPlaynext, imgbtnRating;
    TextView txtSongTitle, txtCurrentDuration, txtTotalDuration, txtArtist, txtArtistLabel, txtAlbum, txtAlbumLabel, txtYear, txtYearLabel, txtGenre, txtGenreLabel, txtLyrics,
            txtTabAlbumArt, txtTabLyrics;
    Button btnStop, btnPlay, btnPause, btnForward, btnRw, btnFw, btnPrev, btnEditTrack;
    ImageView imgAlbumArt, imgLyricsAlbumArt;
    SeekBar seekBar;
    ScrollView scrollLyrics;
    RelativeLayout layoutNpMain;
    LinearLayout layoutExtraButtons, layoutButtons, layoutDragView, layoutMetadata, layoutTabLyrics, layoutTabAlbumArt;
    TableLayout tblTrackInfo;
    View tablineAlbumArt, tablineLyrics;
    private Utilities utils;
    /**
     * Track whose details are on screen; each pass reassigns it from the service while the queue
     * is non-empty, and the rating and lyric code read it.
     */
    Track currentTrack;
    /**
     * Set when setRatingIcon ran before the menu existed; each pass then retries setRatingIcon
     * with currentTrack's rating until the menu is available.
     */
    boolean ratingNotSet = false;
    /**
     * Title last rendered; a pass treats a different title from the service as a song change, so
     * two consecutive tracks with identical titles do not reload art, tags or lyrics.
     */
    String savedSongTitle = "";
    /**
     * Created on the activity's thread, so the posted update task runs there and may touch views.
     */
    private Handler mHandler = new Handler();
    public boolean serviceConnected = false;
    Typeface lyricFont;
    /**
     * trackToRate, waitingRating and waitingToSaveRating hold a rating chosen while the service
     * was saving its queue; a later pass writes it once isSavingQueue returns false.
     */
    Track trackToRate;
    int waitingRating;
    boolean waitingToSaveRating = false;
    /**
     * Set by LyricRetriever.onPostExecute; the next pass then renders either the lyrics or the
     * error text.
     */
    public boolean lyricsRetrieved = false;
    /**
     * True once the current track's lyrics have been shown; a song change resets it so the lyrics
     * tab fetches again.
     */
    public boolean currtrackLyrics = false;
    /**
     * False while the lyrics tab is shown; in that state a song change starts a lyric fetch at
     * once.
     */
    public boolean albumartVisible = true;
    /**
     * Set in onCreate when the lyrics tab opens by default; the fetch is deferred to the first
     * pass that has a currentTrack, because the service is usually not bound during onCreate.
     */
    public boolean onCreateGetLyrics = false;
    /**
     * The first album art is set directly, without the fade animation used for later changes.
     */
    public boolean initialAlbumArtLoad = true;
    /**
     * Written by the background lyric thread and read by the update task on the main thread.
     */
    public boolean lyricError = false;
    public String lyricErrorMessage;
    /**
     * Set by the background task when the database has no lyrics; the update task shows "Loading
     * lyrics..." because the worker thread must not touch views.
     */
    public boolean showLoadingLyricsText = false;
    /**
     * Title the last retrieval was for; a pass renders a result only while this equals
     * currentTrack's title, so lyrics for a track that has since changed are held back.
     */
    public String lyricsTitle = new String();
    /**
     * Together with timerCounter, this makes the update task reapply theme colours once, on its
     * second pass.
     */
    public boolean themeColorsSet = false;
    public int timerCounter = 0;



    /**
     * Periodic UI update task
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            // Trace: timerCounter starts at 0, so pass 1 takes the else branch and makes it 1.
            // Pass 2 applies the colours and sets themeColorsSet. From then on the else branch
            // only keeps counting up.
            if (!themeColorsSet && timerCounter == 1) {
                System.out.println("Setting theme colors.");
                setLayoutThemeColors();
                themeColorsSet = true;
            }
            else {
                timerCounter++;
            }


            // Jukebox.scrobbleFail is a static flag; it is cleared after one toast so the message
            // is not repeated every 100 ms.
            if (Jukebox.scrobbleFail) {
                Toast.makeText(NowPlaying.this, "Last.fm : " + Jukebox.scrobbleMessage, Toast.LENGTH_SHORT).show();
                Jukebox.scrobbleFail = false;
            }

            if (trackEdited) {
                Toast.makeText(NowPlaying.this, trackEditorResultMessage, Toast.LENGTH_SHORT).show();
                trackEdited = false;
            }

            // Playing branch: the button shows the pause icon and the track comes from
            // getCurrentlyPlayingSong.
            if (npMusicSrv != null) {
                if (npMusicSrv.isPlaying()) {
                    imgbtnPlayPause.setImageDrawable(Jukebox.theme.getIconDrawable("pause"));
                    currentTrack = npMusicSrv.getCurrentlyPlayingSong();

                    String songArtist = currentTrack.getArtist();
                    String songTitle = currentTrack.getTitle();
                    txtSongTitle.setText(songArtist + " - " + songTitle);

                    // Song change detected by title alone. Art, tag links and rating icon are
                    // refreshed once per change rather than on every pass.
                    if (!(songTitle.equals(savedSongTitle))) { // If Song has changed
                        System.out.println("Loading album Art.");


                        loadAlbumArt();
                        printTrackInfo(currentTrack);
                        savedSongTitle = songTitle;
                        setRatingIcon(currentTrack.getRating());

                        currtrackLyrics = false;
                        if (!albumartVisible) {
                            triggerLyricFetch();
                        }
                    }

                    // Times and seek bar are refreshed only while playing; in the paused branch
                    // below they keep their last values.
                    long totalDuration = npMusicSrv.getDur();
                    long currentDuration = npMusicSrv.getPosn();

                    // Displaying Total Duration time
                    txtTotalDuration.setText("" + utils.milliSecondsToTimer(totalDuration));
                    // Displaying time completed playing
                    txtCurrentDuration.setText("" + utils.milliSecondsToTimer(currentDuration));

                    // Updating progress bar
                    int progress = (int) (utils.getProgressPercentage(currentDuration, totalDuration));
                    seekBar.setProgress(progress);
                }
                else if (npMusicSrv.getQueueSize() > 0) {

                    imgbtnPlayPause.setImageDrawable(Jukebox.theme.getIconDrawable("play"));

                    currentTrack = npMusicSrv.getQueue().get(npMusicSrv.getPlayingPos());

                    String songArtist = npMusicSrv.getQueue().get(npMusicSrv.getPlayingPos()).getArtist();
                    String songTitle = npMusicSrv.getQueue().get(npMusicSrv.getPlayingPos()).getTitle();
                    txtSongTitle.setText(songArtist + " - " + songTitle);

                    if (!(songTitle.equals(savedSongTitle))) { // If Song has changed
                        System.out.println("Loading album Art.");

                        loadAlbumArt();

                        printTrackInfo(npMusicSrv.getQueue().get(npMusicSrv.getPlayingPos()));
                        savedSongTitle = songTitle;
                        currtrackLyrics = false;
                        if (!albumartVisible) {
                            triggerLyricFetch();
                        }
                        setRatingIcon(currentTrack.getRating());
                        System.out.println("Track Rating " + currentTrack.getTitle() + " = " + currentTrack.getRating());
                    }


                }
            }

            // A null service or an empty queue disables shuffle and track editing; any queued
            // track enables them again.
            if (npMusicSrv != null) {
                if (npMusicSrv.getQueueSize() == 0) {
                    disableButtons();
                }
                else {
                    enableButtons();
                }
            }
            else {
                disableButtons();
            }

            // waitingToSaveRating is only set by the rating listener when npMusicSrv was non-null,
            // and this pass keeps polling isSavingQueue until the service reports it has finished
            // saving.
            if (waitingToSaveRating) {
                if (!(npMusicSrv.isSavingQueue())) {
                    dbHandler.saveRating(trackToRate, waitingRating);
                    Toast.makeText(NowPlaying.this, "Rating saved.", Toast.LENGTH_SHORT).show();
                    waitingToSaveRating = false;
                }

            }

            // Retries the rating icon each pass until onCreateOptionsMenu has supplied the menu.
            if (ratingNotSet) {

                setRatingIcon(currentTrack.getRating());
            }

            if (showLoadingLyricsText) {

                txtLyrics.setText("Loading lyrics...");
                showLoadingLyricsText = false;
            }
            // If lyricsTitle does not match currentTrack's title, lyricsRetrieved stays true, so
            // the same check repeats on every pass.
            if (lyricsRetrieved) {

                // Success path: the lyrics stored on currentTrack are HTML and are rendered
                // through Html.fromHtml, left-aligned.
                if (lyricsTitle.equals(currentTrack.getTitle())) {
                    if (!lyricError) {
                        System.out.println("Lyrics. Retrived. setting currtracklyrics to True.");
                        System.out.println("lyrics: " + currentTrack.getLyrics());
                        txtLyrics.setText(Html.fromHtml(currentTrack.getLyrics()));
                        txtLyrics.setGravity(Gravity.LEFT);
                        lyricsRetrieved = false;
                        currtrackLyrics = true;
                    }
                    else {
                        // Error path: both flags are cleared and the failure report collected
                        // during the fetch is uploaded once.
                        String lyricsErrorHTML = "<br><b>Oops! Unable to load lyrics.</b><P>Some possible reasons:<BR><i>Incorrect Artist/Title tags" +
                                "<BR>Special characters in Artist/Title tags<BR>Lyrics not found in database<BR>No data connection</i><p>We apologize for the inconvience.</p>";

                        txtLyrics.setText(Html.fromHtml(lyricsErrorHTML));
                        lyricError = false;
                        lyricsRetrieved = false;
                        uploadFailureData();
                    }

                }

            }



            // One-shot fetch requested by onCreate; the flag is cleared whether or not a track was
            // available, so a null track means no automatic fetch.
            if (onCreateGetLyrics) {
                if (currentTrack != null) {
                    if (!currtrackLyrics) {
                        triggerLyricFetch();
                    }
                    else {
                        System.out.println("Already retrieved this song's lyrics.");
                    }
                    onCreateGetLyrics = false;
                }
                else {
                    System.out.println("Couldn't get lyrics... currentTrack is null");

                    onCreateGetLyrics = false;
                }
            }
            // Running this task every 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the view references, tab state, listeners and rating-dialog callback; service
        // calls wait for the binding made in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_now_playing));

        Jukebox.usageData.addUserAction("NP Create", "");

        layoutNpMain = (RelativeLayout)findViewById(R.id.layoutNpMain);
        scrollLyrics = (ScrollView)findViewById(R.id.scrollLyrics);
        txtLyrics = (TextView)findViewById(R.id.txtLyrics);
        // Lyrics use a font loaded from the app's assets.
        lyricFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans.ttf");
        txtLyrics.setTypeface(lyricFont);

        layoutDragView = (LinearLayout)findViewById(R.id.dragView);


        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The slide listener only logs offsets and state changes.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                System.out.println("onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                System.out.println("onPanelStateChanged " + newState);
            }
        });
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Buttons
        btnExpand = (ImageButton)findViewById(R.id.btnExpand);
        imgbtnCollapse = (ImageButton)findViewById(R.id.imgbtnCollapse);
        imgbtnNpShuffle = (ImageButton) findViewById(R.id.imgbtnNpShuffle);
        imgbtnTrackEditor = (ImageButton)findViewById(R.id.imgbtnTrackEditor);
        layoutExtraButtons = (LinearLayout)findViewById(R.id.layoutExtraButtons);
        layoutButtons = (LinearLayout)findViewById(R.id.layoutButtons);
        layoutMetadata = (LinearLayout)findViewById(R.id.layoutMetadata);


        imgbtnPlayPause = (ImageButton)findViewById(R.id.imgbtnPlayPause);
        imgbtnPlaynext = (ImageButton)findViewById(R.id.imgbtnPlaynext);
        imgbtnPlayprev = (ImageButton)findViewById(R.id.imgbtnPlayprev);


        // ImageViews

        imgAlbumArt = (ImageView)findViewById(R.id.imgAlbumArt);
        imgLyricsAlbumArt = (ImageView)findViewById(R.id.imgLyricsAlbumArt);


        // Seekbar
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        // Seeking is handled by the drag listener below.
        seekBar.setClickable(false);

        // TextView
        txtCurrentDuration = (TextView)findViewById(R.id.txtCurrentDuration);
        txtTotalDuration = (TextView)findViewById(R.id.txtTotalDuration);


        Typeface nintendoFont = Typeface.createFromAsset(getAssets(), "fonts/Avenir.otf");


        txtSongTitle = (TextView)findViewById(R.id.txtSongTitle);
        txtSongTitle.setTypeface(nintendoFont);
        txtArtist = (TextView)findViewById(R.id.txtArtist);
        txtArtist.setTypeface(nintendoFont);
        txtArtist.setSelected(true);
        txtAlbum = (TextView)findViewById(R.id.txtAlbum);
        txtAlbum.setTypeface(nintendoFont);
        txtAlbum.setSelected(true);
        txtYear = (TextView)findViewById(R.id.txtYear);
        txtYear.setTypeface(nintendoFont);
        txtGenre = (TextView)findViewById(R.id.txtGenre);
        txtGenre.setTypeface(nintendoFont);


        txtAlbumLabel = (TextView)findViewById(R.id.txtAlbumLabel);
        txtArtistLabel = (TextView)findViewById(R.id.txtArtistLabel);
        txtYearLabel = (TextView)findViewById(R.id.txtYearLabel);
        txtGenreLabel = (TextView)findViewById(R.id.txtGenreLabel);


        // Tabs
        tablineAlbumArt = (View)findViewById(R.id.tablineAlbumArt);
        tablineLyrics = (View)findViewById(R.id.tablineLyrics);
        layoutTabAlbumArt = (LinearLayout)findViewById(R.id.layoutTabAlbumArt);
        layoutTabLyrics = (LinearLayout)findViewById(R.id.layoutTabLyrics);
        txtTabAlbumArt = (TextView)findViewById(R.id.txtTabAlbumArt);
        txtTabLyrics = (TextView)findViewById(R.id.txtTabLyrics);


        // Jukebox.showLyrics is static, so the tab last chosen in either tab listener is restored
        // the next time this screen is created.
        if (Jukebox.showLyrics) {
            tablineLyrics.setVisibility(View.VISIBLE);
            tablineAlbumArt.setVisibility(View.INVISIBLE);

            imgAlbumArt.setVisibility(View.GONE);
            scrollLyrics.setVisibility(View.VISIBLE);
            albumartVisible = false;
            onCreateGetLyrics = true;
        } else {
            tablineLyrics.setVisibility(View.INVISIBLE);
            tablineAlbumArt.setVisibility(View.VISIBLE);
        }



        dbHandler = new MyDBHandler(this,null,null,1);

        // Increments a usage counter kept on Jukebox.usageData each time the screen is created.
        Jukebox.usageData.setNowPlayingCreates(Jukebox.usageData.getNowPlayingCreates() + 1);

        utils = new Utilities();

        // Listeners
        imgbtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.usageData.addUserAction("np-Play", "");

                if (npMusicSrv.isPlaying()) {
                    Jukebox.playbackPaused = true;
                    npMusicSrv.pausePlayer();

                }
                else {
                    npMusicSrv.go();
                }
            }
        });

        imgbtnPlaynext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.usageData.addUserAction("np-next", "");

                playNext();
            }
        });

        imgbtnPlayprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.usageData.addUserAction("np-prev", "");

                playPrev();
            }
        });

        // Sets Jukebox.npArtistSearch, starts the Jukebox activity and finishes this one.
        imgAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("np-AlbumArtClick", "");
                Jukebox.npArtistSearch = true;
                Intent npToJukeboxIntent = new Intent(NowPlaying.this,Jukebox.class);
                startActivity(npToJukeboxIntent);

                finish();
            }
        });


        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.usageData.addUserAction("np-ExpandPanel", "");

                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        imgbtnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses HIDDEN, unlike the fade-area tap, which only collapses the panel.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });

        imgbtnNpShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("np-shuffle", "");
                npMusicSrv.shuffleQueue();

                Toast.makeText(NowPlaying.this,"Queue Shuffled",Toast.LENGTH_SHORT).show();

            }
        });

        // Shows the art view instead of the lyrics and records the choice in the static
        // Jukebox.showLyrics.
        layoutTabAlbumArt.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.usageData.addUserAction("np-AlbumArt(t)", "");

                scrollLyrics.setVisibility(View.GONE);
                imgAlbumArt.setVisibility(View.VISIBLE);
                tablineAlbumArt.setVisibility(View.VISIBLE);
                tablineLyrics.setVisibility(View.INVISIBLE);
                albumartVisible = true;
                Jukebox.showLyrics = false;

            }
        });

        // Fetches only when the current track's lyrics are not yet shown, then swaps the lyrics
        // view in for the art.
        layoutTabLyrics.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jukebox.usageData.addUserAction("np-Lyrics(t)", "");

                if (!currtrackLyrics) {
                    triggerLyricFetch();
                }
                else {
                    System.out.println("Already retrieved this song's lyrics.");
                }

                imgAlbumArt.setVisibility(View.GONE);
                scrollLyrics.setVisibility(View.VISIBLE);
                albumartVisible = false;

                tablineAlbumArt.setVisibility(View.INVISIBLE);
                tablineLyrics.setVisibility(View.VISIBLE);

                Jukebox.showLyrics = true;
            }
        });


        // Listener for seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing the task again before updateProgressBar reposts it keeps a single
                // update chain. The progress is converted with the track duration into a position
                // for seek.
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = npMusicSrv.getDur();
                int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

                // forward or backward to certain seconds
                npMusicSrv.seek(currentPosition);

                // update timer progress again
                updateProgressBar();
            }
        });



        imgbtnTrackEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog gets currentTrack and the shared dbHandler; currentTrack may still be
                // null before the first pass assigns it.
                CustomDialogTrackEditor cdd=new CustomDialogTrackEditor(NowPlaying.this, currentTrack, dbHandler);
                cdd.show();

            }
        });


        // Add an event handler to handle rate dialog results
        ratingDialogListener = new CustomDialogRating.myOnClickListener() {
            @Override
            public void onButtonClick(String command, int rating) {

                Jukebox.usageData.addUserAction("np-SetRating", currentTrack.getArtist() + "_" + currentTrack.getTitle() + "_" + rating);

                switch (command) {
                    case "SetRating":
                        setRatingIcon(rating);
                        break;
                    case "SaveRating":
                        // Example: with a stored rating of 3 and a chosen 3, nothing is written
                        // and "Rating not changed" is logged.
                        if (rating != currentTrack.getRating()) {
                            // If autosaving, wait until it's not autosaving any more:
                            if (npMusicSrv != null) {
                                if (!(npMusicSrv.isSavingQueue())) {
                                    dbHandler.saveRating(currentTrack, rating);
                                    waitingToSaveRating = false;
                                }
                                else {
                                    Toast.makeText(NowPlaying.this, "Autosaving Queue. One moment...", Toast.LENGTH_SHORT).show();
                                    waitingToSaveRating = true;
                                    waitingRating = rating;
                                    trackToRate = currentTrack;
                                }
                            }
                            else {
                                // No service bound, so save the rating directly:
                                dbHandler.saveRating(currentTrack, rating);
                            }
                            System.out.println("Saving Rating for " + currentTrack.getTitle() + ": " + rating);
                        }
                        else {
                            System.out.println("Rating not changed");
                        }
                        currentTrack.setRating(rating);

                        break;
                }


            }
        };

        // First application of the theme; the update task applies it once more on its second pass.
        setLayoutThemeColors();


    }

    /**
     * Copies the colours, drawables and icons of the current Jukebox.theme onto this screen's
     * views.
     */
    private void setLayoutThemeColors() {

        Jukebox.theme.getHeaderColor();
        String layoutColor = Jukebox.theme.getLayoutColor();
        System.out.println("Layout Color: " + layoutColor);

        System.out.println("Setting background...");
        layoutNpMain.setBackgroundColor(Color.parseColor(layoutColor));
        layoutNpMain.setBackgroundResource(Jukebox.theme.getListViewBgColor());

        layoutButtons.setBackground(Jukebox.theme.getHeaderDrawable());
        layoutDragView.setBackground(Jukebox.theme.getHeaderDrawable());
        toolbar.setBackground(Jukebox.theme.getHeaderDrawable());
        toolbar.setTitleTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        toolbar.setSubtitleTextColor(Jukebox.theme.getHeaderSecondaryTextColor());

        txtCurrentDuration.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtTotalDuration.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtSongTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtLyrics.setTextColor(Jukebox.theme.getPrimaryTextColor());

        txtArtist.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        // Each label gets the header text colour passed through JukeboxUtils.adjustAlpha with
        // 0.7f, while the value beside it uses the unchanged colour.
        txtArtistLabel.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));

        txtAlbum.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtAlbumLabel.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));

        txtYear.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtYearLabel.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));

        txtGenre.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtGenreLabel.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));

        imgbtnPlayprev.setImageDrawable(Jukebox.theme.getIconDrawable("playPrev"));
        imgbtnPlaynext.setImageDrawable(Jukebox.theme.getIconDrawable("playNext"));

        imgbtnCollapse.setImageDrawable(Jukebox.theme.getIconDrawable("chevronDown"));
        imgbtnTrackEditor.setImageDrawable(Jukebox.theme.getIconDrawable("trackEditor"));
        imgbtnNpShuffle.setImageDrawable(Jukebox.theme.getIconDrawable("npShuffle"));
        btnExpand.setImageDrawable(Jukebox.theme.getIconDrawable("chevronUp"));

        layoutTabLyrics.setBackground(Jukebox.theme.getAltHeaderDrawable());
        layoutTabAlbumArt.setBackground(Jukebox.theme.getAltHeaderDrawable());



        tablineLyrics.setBackgroundColor(Jukebox.theme.getIconColor());
        tablineAlbumArt.setBackgroundColor(Jukebox.theme.getIconColor());

        txtTabLyrics.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtTabAlbumArt.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        float[] hsv = new float[3];
        int newColor = Color.parseColor(layoutColor);
        Color.colorToHSV(newColor, hsv);
        // Moves brightness 8% of the way toward full, v -> 1 - 0.92(1 - v): 0.5 becomes 0.54, 0
        // becomes 0.08, and 1 stays 1.
        hsv[2] = 1 - (0.92f*(1-hsv[2]));
        // The lightened layout colour is passed through adjustAlpha with 0.8f before being used as
        // the lyrics background.
        scrollLyrics.setBackgroundColor(JukeboxUtils.adjustAlpha(Color.HSVToColor(hsv), 0.8f));



    }


    /**
     * Update timer on seekbar
     * */
    public void updateProgressBar() {
        // Restarts the update chain after a seek, with a 100 ms delay.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * lyricFailure is non-null here, because lyricsRetrieved is only set by a LyricRetriever, and
     * triggerLyricFetch assigns the report before creating one.
     */
    private void uploadFailureData() {

        // Serialises the report and hands the JSON string to PostLyricFailureTask.
        JSONObject failureDataJSON = lyricFailure.toJSONObject();

        PostLyricFailureTask asyncTask = new PostLyricFailureTask();
        asyncTask.execute(failureDataJSON.toString());
    }

    /**
     * After asking the service to advance, this clears the static paused flag that the play button
     * sets.
     */
    private void playNext(){
          npMusicSrv.playNext();

        if (Jukebox.playbackPaused) {
            Jukebox.playbackPaused = false;

        }

    }

    //play previous
    private void playPrev(){
         npMusicSrv.playPrev();

        if (Jukebox.playbackPaused) {
            Jukebox.playbackPaused = false;

        }

    }

    /**
     * Art comes from the service. A change fades in only after the first load and while the art
     * tab is visible; otherwise it is set directly. The lyrics-tab thumbnail mirrors it, or is
     * hidden when there is no art.
     */
    private void loadAlbumArt() {
        Bitmap bm = npMusicSrv.getCurrentTrackAlbumArt();

        if (bm != null) {
            if ((!initialAlbumArtLoad) && (albumartVisible)) {
                ImageViewAnimatedChange(NowPlaying.this, imgAlbumArt, bm);
            }
            else {
                Drawable d = new BitmapDrawable(getResources(), bm);
                imgAlbumArt.setBackground(d);
                initialAlbumArtLoad = false;
            }

            imgLyricsAlbumArt.setImageBitmap(bm);
            imgLyricsAlbumArt.setVisibility(View.VISIBLE);
        }
        else {
            imgLyricsAlbumArt.setVisibility(View.GONE);

            // Without art, the theme's placeholder is shown. initialAlbumArtLoad is left
            // unchanged, so the next real art after a placeholder is also set without the fade.
            Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(Jukebox.jukeboxResources, Jukebox.theme.getAaPlaceholder());

            Drawable d = new BitmapDrawable(getResources(), mPlaceHolderBitmap);
            imgAlbumArt.setBackground(d);
        }
    }

    /**
     * Maps ratings 0 to 5 onto the star icon of menu item 0. Other values leave the icon unchanged
     * but still clear ratingNotSet. A null menu defers the work to the update task.
     */
    public void setRatingIcon(int rating) {
        if (menu != null) {
            switch(rating) {
                case 0:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.zero_star, null));
                    break;
                case 1:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.one_star, null));
                    break;
                case 2:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.two_star, null));
                    break;
                case 3:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.three_star, null));
                    break;
                case 4:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.four_star, null));
                    break;
                case 5:
                    menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.five_star, null));
                    break;
            }
            ratingNotSet = false;
        }
        else {
            ratingNotSet = true;
        }

    }

    /**
     * Null until the first onStart, so the service is bound and started once per activity
     * instance.
     */
    private Intent playIntent;

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returns the service instance directly, which is assigned to npMusicSrv.
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            npMusicSrv = binder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            musicBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if(playIntent==null){
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }

        mHandler.postDelayed(mUpdateTimeTask, 0);

    }

    public MusicService npMusicSrv;
    private boolean musicBound = false;





    @Override
    protected void onDestroy() {
        if (musicConnection != null) {
            unbindService(musicConnection);
        }

        mHandler.removeCallbacks(mUpdateTimeTask);

        super.onDestroy();

    }



    // Shows the track info as underlined links that trigger a library search
    private void printTrackInfo(Track currentPlayingTrack){

        SpannableString artistSpan = new SpannableString(currentPlayingTrack.getArtist());
        artistSpan.setSpan(new UnderlineSpan(), 0, currentPlayingTrack.getArtist().length(), 0);
        txtArtist.setText(artistSpan);
        txtArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.npArtistSearch = true;
                finish();

            }
        });

        SpannableString albumSpan = new SpannableString(currentPlayingTrack.getAlbum());
        albumSpan.setSpan(new UnderlineSpan(), 0, currentPlayingTrack.getAlbum().length(), 0);
        txtAlbum.setText(albumSpan);
        txtAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.npAlbumSearch = true;
                finish();

            }
        });

        SpannableString yearSpan = new SpannableString(currentPlayingTrack.getYear());
        yearSpan.setSpan(new UnderlineSpan(), 0, currentPlayingTrack.getYear().length(), 0);
        txtYear.setText(yearSpan);
        txtYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.npYearSearch = true;
                finish();

            }
        });

        SpannableString genreSpan = new SpannableString(currentPlayingTrack.getGenre());
        genreSpan.setSpan(new UnderlineSpan(), 0, currentPlayingTrack.getGenre().length(), 0);
        txtGenre.setText(genreSpan);
        txtGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Jukebox.npGenreSearch = true;
                finish();

            }
        });

    }

    /**
     * Only shuffle and the track editor are toggled; the playback buttons stay enabled.
     */
    private void disableButtons() {
        imgbtnNpShuffle.setEnabled(false);
        imgbtnTrackEditor.setEnabled(false);

    }

    private void enableButtons() {
        imgbtnNpShuffle.setEnabled(true);
        imgbtnTrackEditor.setEnabled(true);

    }

    /**
     * Does nothing without a currentTrack. Otherwise it clears and centres the lyrics view, resets
     * lyricError, and starts a LyricRetriever with a fresh failure report carrying the user id.
     * Several fetches can run at once and all write the same outer fields.
     */
    private void triggerLyricFetch() {

        if (currentTrack != null) {
            Jukebox.usageData.setLyricsRequests(Jukebox.usageData.getLyricsRequests() + 1);


            txtLyrics.setGravity(Gravity.CENTER);
            txtLyrics.setText("");
            lyricError = false;

            lyricFailure = new LyricFailure();
            lyricFailure.setUserId(Jukebox.usageData.getUserId());

            LyricRetriever asyncRetriever = new LyricRetriever(currentTrack, lyricFailure, dbHandler);
            asyncRetriever.execute();
        }
    }

    /**
     * Fades the view out, swaps its background for the new bitmap when the fade-out ends, then
     * fades it back in.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                Drawable d = new BitmapDrawable(c.getResources(), new_image);
                v.setBackground(d);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }


    CustomDialogRating.myOnClickListener ratingDialogListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The rating dialog opens only while the service is bound and a track is known; both
        // operands of & are evaluated.
        if (npMusicSrv != null && (id == R.id.action_ratetrack & currentTrack != null)) {
            CustomDialogRating cdd = new CustomDialogRating(NowPlaying.this, currentTrack, ratingDialogListener);
            cdd.show();
        }
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // The home button navigates up through NavUtils; the result of super is returned in
            // every case.
            NavUtils.navigateUpFromSameTask(this);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);
        // Once the menu is stored, the next pass's ratingNotSet retry can set the star icon.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Report for the most recent fetch; each triggerLyricFetch replaces it before starting a
     * LyricRetriever.
     */
    LyricFailure lyricFailure;

    /**
     * Inner class, so doInBackground writes the outer activity's fields from the worker thread.
     * Its results reach the screen only through those fields and the update task, not through its
     * return value.
     */
    public class LyricRetriever extends AsyncTask<String, String, String> {

        private Exception exception;

        private Track track;
        private LyricFailure lyricFailure;
        private MyDBHandler dbHandler;

        /**
         * Records the artist and title in the failure report up front, so a report names the track
         * even when the fetch fails early.
         */
        public LyricRetriever(Track track, LyricFailure lyricFailure, MyDBHandler dbHandler) {
            this.track = track;
            this.lyricFailure = lyricFailure;
            this.lyricFailure.setArtistName(track.getArtist());
            this.lyricFailure.setTitle(track.getTitle());
            this.dbHandler = dbHandler;
        }

        /**
         * Lookup order is the database cache keyed by file path, then the MP3 tag, then the web
         * page. An empty string from the first two means not found.
         */
        protected String doInBackground(String... s) {

            String dbLyrics = dbHandler.getLyrics(track.getPath());
            System.out.println("Lyrics from DB: " + dbLyrics);

            if (dbLyrics.equals("")) {
                showLoadingLyricsText = true;
                String lyricsFromTag = getLyricsFromTags();
                if (lyricsFromTag.equals("")) {

                    try {
                        String artist = track.getArtist();

                        artist = artist.replaceAll("'","");
                        // Builds a URL slug by dropping punctuation, turning "/" and ":" into "-"
                        // and "&" into "and". Example: artist "A & B" and title "Don't Stop
                        // (Live)!" become "a-and-b" and "dont-stop-live".
                        artist = artist.trim().replace("/", "-").replace(".", "").replace(",", "").replace("!","").replace("(","").replace(")","").replace("?","").replace("&","and").replace("#","").replace(":","-").replace("\"","");

                        String title = track.getTitle();
                        title = title.replaceAll("'","");
                        title = title.trim().replace("/", "-").replace(".", "").replace(",", "").replace("!","").replace("(","").replace(")","").replace("?","").replace("&","and").replace("#","").replace(":","-").replace("\"","");

                        // The root is read from the system property jukebox.lyricsRoot, with a
                        // fixed default. The example above yields root +
                        // "/a-and-b-dont-stop-live-lyrics".
                        String urlString = System.getProperty("jukebox.lyricsRoot", "https://genius.com") + "/" + artist.toLowerCase().replaceAll("\\s+","-") + "-" + title.toLowerCase().replaceAll("\\s+","-") + "-lyrics";
                        System.out.println("UrlString: " + urlString);

                        String out = new String();
                        // The URL is stored before connecting, so a later failure report names the
                        // page that was tried.
                        lyricFailure.setFailURL(urlString);

                        URL url = new URL(urlString);

                        URLConnection connection = url.openConnection();
                        // Connecting and reading each time out after 6 seconds, which surfaces as
                        // an IOException and marks an error.
                        connection.setReadTimeout(6000);
                        connection.setConnectTimeout(6000);


                        // The "\A" delimiter makes next() return the whole response as one token.
                        // An empty body throws, which the final catch turns into an error.
                        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                        String pageHtml = scanner.next();
                        scanner.close();




                        Document doc = Jsoup.parse(pageHtml);

                        // Anchors are unwrapped so their text stays in the lyrics but the links do
                        // not.
                        doc.select("a").unwrap();

                        Elements alllyrics = doc.select("div.lyrics");

                        StringBuilder sb = new StringBuilder();

                        // Each matching div overwrites the track's lyrics and the cache entry, so
                        // with several matches the last one wins.
                        for (Element lyrics : alllyrics) {
                            track.setLyrics(lyrics.html());
                            dbHandler.saveLyrics(track.getPath(), lyrics.html());

                        }
                        // A page without a lyrics div counts as an error, even though it loaded.
                        lyricError = alllyrics.isEmpty();
                        lyricsTitle = track.getTitle();

                    } catch (MalformedURLException e) {
                        // Every catch sets lyricsTitle as well, so the update task still shows the
                        // error message for this track.
                        lyricError = true;
                        lyricsTitle = track.getTitle();
                        e.printStackTrace();
                    } catch (IOException e) {
                        lyricError = true;
                        lyricsTitle = track.getTitle();
                        e.printStackTrace();
                    } catch (Exception e) {
                        lyricError = true;
                        lyricsTitle = track.getTitle();
                        e.printStackTrace();
                    }

                } else {
                    // Tag lyrics are not written to the database here, so the tag is read again on
                    // the next fetch.
                    track.setLyrics(lyricsFromTag);
                    lyricError = false;
                    lyricsTitle = track.getTitle();
                }
            }
            else {
                lyricError = false;
                lyricsTitle = track.getTitle();
                track.setLyrics(dbLyrics);
            }


            // The result is always null; callers learn the outcome from track.getLyrics,
            // lyricError and lyricsTitle.
            return null;
        }

        /**
         * Only paths containing ".mp3", in any case, are read. The method returns the ID3v2 lyrics
         * text, or "" when there is no tag, no lyrics or any caught error, including
         * OutOfMemoryError.
         */
        private String getLyricsFromTags() {

            String fullpath = track.getPath();

            Boolean hasLyricsTag = false;

            if (fullpath.toLowerCase().contains(".mp3")) {
                // getting ID3 info
                try {
                    Mp3File mp3file = new Mp3File(fullpath, false);
                    if (mp3file.hasId3v2Tag()) {
                        ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                        String lyrics = id3v2Tag.getLyrics();

                        if (lyrics != null && !lyrics.equals("")) {
                            return lyrics;

                        }
                        else {

                            return "";
                        }
                    } else {
                        System.out.println("ID3 tags not found");
                        hasLyricsTag = false;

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
            }
            return "";
        }

        /**
         * Runs on the main thread after doInBackground; the next update pass sees the flag and
         * renders the result.
         */
        protected void onPostExecute(String lyrics) {
            lyricsRetrieved = true;

        }
    }
}
