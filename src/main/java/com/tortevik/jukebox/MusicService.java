/*
 * Runs playback as a bound Android service that owns the MediaPlayer, the queue of Track objects
 * and the equalizer and bass-boost effects. Activities bind through MusicBinder and call the queue
 * and transport methods directly. The MediaPlayer callbacks then move playingPos through the
 * queue, while insertPos marks where user-added tracks go. A one-second Handler tick counts
 * elapsed time, holds a wake lock during playback, updates the play count after 30 percent of a
 * track, saves positions and the queue, retries failed skips and runs the sleep timer. onCreate
 * must load prefs and create the effects before initEqualizer touches eq and bb.
 */
package com.tortevik.jukebox;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.tortevik.jukebox.asynctasks.SystemPlaylistLoaderThread;
import com.tortevik.jukebox.objects.EqualizerSettings;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three MediaPlayer listener interfaces so that both player and player2 report
 * preparation, completion and errors back to this one instance.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Passed to startForeground on every createNotification call, so each rebuild replaces the
     * ongoing notification instead of adding another.
     */
    private static final int NOTIFY_ID = 2;
    /**
     * Static and public, so it is one object per process rather than per service instance;
     * loadSavedPrefs overwrites it from the stored JSON and saveEqSettings writes it back.
     */
    public static EqualizerSettings eqSettings = new EqualizerSettings();

    /**
     * Name of the SharedPreferences file, set to "MyPrefs" in onCreate before loadSavedPrefs reads
     * it; the async queue tasks use the same literal directly.
     */
    private String MyPREFERENCES;

    private MediaPlayer player;
    /**
     * These flags record whether eq and bb currently hold enabled effects. saveEqSettings copies
     * them over the stored flags in eqSettings, so they take precedence over whatever the JSON
     * said.
     */
    private boolean eqEnabled = false;
    private boolean bbEnabled = false;
    /**
     * Raised by setPresetUsed and lowered by toggleSettingPreset; inside this class it is
     * otherwise only printed.
     */
    private boolean settingPreset = false;
    /**
     * Null until setEqEnabled(true) builds it on the main player's audio session.
     */
    private Equalizer eq;
    private BassBoost bb;
    private MyDBHandler dbHandler;
    private PowerManager pm;
    /**
     * Partial wake lock that the timer tick takes while audio plays and gives back once it stops;
     * wakeLockSet records whether it is held.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Raised by the tick in a track's last five seconds so that startPlayer2 runs once per track;
     * onCompletion lowers it and releases player2.
     */
    private boolean crossfadeStarted = false;
    private MediaPlayer player2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize position.
        playingPos = 0;
        rand = new Random();
        player = new MediaPlayer();
        // Must follow the constructor, because it registers this service as the prepared,
        // completion and error listener for the new player.
        initMusicPlayer();

        dbHandler = new MyDBHandler(this, null, null, 1);
        // Starts listening for call-state changes; onDestroy unregisters the same listener object.
        createPhoneStateListener();

        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        // Has to be assigned before loadSavedPrefs, which opens the prefs file by this name.
        MyPREFERENCES = "MyPrefs";
        // Reads positions, the sleep-timer length and eqSettings synchronously, then starts the
        // asynchronous queue load.
        loadSavedPrefs();
        // Effects are created only when the stored settings say EQ was on; otherwise eq and bb
        // stay null.
        if (eqSettings.isEqEnabled()) {
            setEqEnabled(true);
        }
        // Applies the stored levels to the effects just created and ends by saving the settings
        // back.
        initEqualizer();
        // Start the Timer to update the current song info.
        timerHandler.postDelayed(timerRunnable, 0);

    }

    /**
     * Builds a second player that uses the same three listeners; the tick calls this once per
     * track when the crossfade window opens.
     */
    public void startPlayer2() {
        player2 = new MediaPlayer();
        initMusicPlayer2();
    }

    /**
     * Pushes the stored band levels and bass-boost strength into the live effects, then
     * saveEqSettings reads them back from the effects and persists them. The loop bound comes from
     * eqSettings, so its levels array needs at least getNumOfBands entries.
     */
    public void initEqualizer() {
        if (eqSettings.isEqEnabled()) {
            System.out.println("Init levels from eqSettings: "
                    + Arrays.toString(eqSettings.getLevels()));
            for (int i = 0; i < eqSettings.getNumOfBands(); i++) {
                // Levels are kept as int but the Equalizer API takes shorts in millibels, so each
                // value is narrowed by the cast.
                eq.setBandLevel((short) i, (short) eqSettings.getLevels()[i]);
            }
        }
        if (eqSettings.isBbEnabled()) {
            bb.setStrength((short) eqSettings.getBbLevel());
        }
        // Saving right after applying keeps SharedPreferences in step with what the effects now
        // report.
        saveEqSettings();
    }

    /**
     * May be null before setEqEnabled(true) has run.
     */
    public Equalizer getEq() {
        return eq;
    }

    public BassBoost getBb() {
        return bb;
    }

    /**
     * Enabling does nothing on a second call, because eqEnabled is already set. Equalizer and bass
     * boost are switched on and off together, at priority 0 on the main player's session.
     * Disabling releases both effects, so a later enable builds fresh ones.
     */
    public void setEqEnabled(boolean enabled) {
        System.out.println("before enable/disable levels from eqSettings: "
                + Arrays.toString(eqSettings.getLevels()));
        if (enabled) {
            if (eqEnabled == false) {
                System.out.println("enabling EQ");
                eq = new Equalizer(0, player.getAudioSessionId());
                bb = new BassBoost(0, player.getAudioSessionId());
                eq.setEnabled(true);
                bb.setEnabled(true);
                eqEnabled = true;
                bbEnabled = true;
                eqSettings.setEqEnabled(true);
                eqSettings.setBbEnabled(true);
            }
        } else {
            eqEnabled = false;
            bbEnabled = false;
            eqSettings.setEqEnabled(false);
            eqSettings.setBbEnabled(false);
            eq.setEnabled(false);
            bb.setEnabled(false);
            eq.release();
            bb.release();
        }

    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    /**
     * Records the chosen preset but does not apply it; it reads the band levels back from eq, so
     * the caller applies the preset to eq first. Those levels become both presetLevels and levels,
     * which the tick compares to notice when the user moves off the preset.
     */
    public void setPresetUsed(short preset) {
        eqSettings.setPresetEnabled(true);
        eqSettings.setPreset(preset);

        //set the preset levels and the current levels
        int[] presetLevels = new int[eq.getNumberOfBands()];
        for (int i = 0; i < eq.getNumberOfBands(); i++) {
            presetLevels[i] = eq.getBandLevel((short) i);
        }
        eqSettings.setPresetLevels(presetLevels);
        eqSettings.setLevels(presetLevels);
        System.out.println("presets : "
                + Arrays.toString(eqSettings.getPresetLevels()));
        System.out.println("levels  : "
                + Arrays.toString(eqSettings.getLevels()));
        //Set the indication that you set the preset so the next setLevel call isn't changed
        settingPreset = true;
        System.out.println("Setting preset = " + settingPreset);
        // The preset flag was raised above, so this save leaves customLevels untouched and the
        // user's own curve survives.
        saveEqSettings();
    }

    /**
     * Only clears the flag; calling it while the flag is already down does nothing.
     */
    public void toggleSettingPreset() {
        if (settingPreset == true) {
            System.out.println("Toggling setting preset");
            settingPreset = false;
        }
    }

    public int getPreset() {
        return eqSettings.getPreset();
    }

    public boolean isPresetEnabled() {
        return eqSettings.isPresetEnabled();
    }

    /**
     * Restores the user's own levels from customLevels into eq and the stored strength into bb.
     * The preset flag is lowered before saving, so saveEqSettings copies the restored levels into
     * customLevels as well as levels.
     */
    public void setCustomLevels() {
        if (eqSettings.isEqEnabled()) {
            System.out.println("Init custom levels from eqSettings: "
                    + Arrays.toString(eqSettings.getCustomLevels()));
            for (int i = 0; i < eqSettings.getNumOfBands(); i++) {
                eq.setBandLevel((short) i, (short) eqSettings.getCustomLevels()[i]);
            }
        }
        if (eqSettings.isBbEnabled()) {
            bb.setStrength((short) eqSettings.getBbLevel());
        }
        //currently not using the preset
        eqSettings.setPresetEnabled(false);
        saveEqSettings();
    }

    /**
     * True when the current levels match the saved custom levels element by element; false when
     * either array is null or the lengths differ.
     */
    public boolean checkIfCustom() {
        return compareArrays(eqSettings.getCustomLevels(), eqSettings.getLevels());
    }

    /**
     * Reads the live effect values into eqSettings and writes the whole object as one JSON string
     * under the key eqSettings. Settings saved while effects are off record them as off but keep
     * the last levels. customLevels follows levels only while no preset is active.
     */
    public void saveEqSettings() {
        SharedPreferences prefs = this.getSharedPreferences(
                MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        //set the bb enabled based on class variable
        eqSettings.setBbEnabled(bbEnabled);

        //set the eq enabled based on class variable
        eqSettings.setEqEnabled(eqEnabled);

        //copy the current levels over
        if (eqEnabled) {
            if (eq != null) {
                int[] levels = new int[eq.getNumberOfBands()];
                for (int i = 0; i < eq.getNumberOfBands(); i++) {
                    levels[i] = eq.getBandLevel((short) i);
                }
                eqSettings.setLevels(levels);
                eqSettings.setNumOfBands(eq.getNumberOfBands());
                /*If you disable the preset then it will save the level values to the custom
                level and the currently selected preset levels will be the preset selected levels
                    but when you switch presets it won't set the level values
                */
                if (!eqSettings.isPresetEnabled()) {
                    eqSettings.setCustomLevels(levels);
                }
            }
        }

        //if bbEnabled set the bb level
        if (bbEnabled) {
            if (bb != null) {
                eqSettings.setBbLevel(bb.getRoundedStrength());
            }
        }

        if (eqEnabled) {
            saveBandLabels();
        }

        //save the object to sharedprefs
        editor.putString("eqSettings", eqSettings.toJSONObject().toString());
        // apply writes to disk asynchronously; the in-memory preferences update at once, so later
        // reads in this process see the new value.
        editor.apply();
    }

    /**
     * Builds one label per band from its frequency range and stores the labels and the band count
     * in both MusicService.eqSettings and Jukebox.eqSettings. It needs a live eq, which is why
     * saveEqSettings calls it only while eqEnabled is set.
     */
    public void saveBandLabels() {
        int num_bands = eq.getNumberOfBands();
        eq.getBandLevelRange();
        ArrayList<String> slider_labels = new ArrayList<>();
        for (int i = 0; i < num_bands; i++) {
            // Each entry is the band's lower and upper edge in milliHertz.
            int[] freq_range = eq.getBandFreqRange((short) i);
            slider_labels.add(formatBandLabel(freq_range));
        }
        eqSettings.setNumOfBands(num_bands);
        System.out.println("Slider labels size: " + slider_labels.size());
        Jukebox.eqSettings.setBandLabels(slider_labels);
        Jukebox.eqSettings.setNumOfBands(num_bands);
        eqSettings.setBandLabels(slider_labels);
    }

    /**
     * Joins the two edges of a band; for example {60000, 2000000} gives "60Hz-2kHz".
     */
    public String formatBandLabel(int[] band) {
        return milliHzToString(band[0]) + "-" + milliHzToString(band[1]);
    }

    /**
     * Integer division truncates: 1500000 gives "1kHz" and 999999 gives "999Hz". Values under
     * 1000, below one hertz, return an empty string, so a band starting at 0 prints as "-60Hz".
     */
    public String milliHzToString(int milliHz) {
        if (milliHz < 1000) {
            return "";
        }
        if (milliHz < 1000000) {
            return milliHz / 1000 + "Hz";
        }
        return milliHz / 1000000 + "kHz";
    }

    /**
     * Two null arrays count as unequal here, unlike Arrays.equals.
     */
    public boolean compareArrays(int[] array1, int[] array2) {
        boolean equal = true;
        if ((array1 == null) || (array2 == null)) {
            equal = false;
        } else //check to see if array length's are equal
        {
            if (array1.length != array2.length) {
                equal = false;
            } else //if array lengths are equal, check each level to see if they are the same
            {
                for (int i = 0; i < array2.length; i++) {
                    if (array2[i] != array1[i]) {
                        equal = false;
                    }
                }
            }
        }
        return equal;
    }

    // Used for PlaySong.
    private boolean stopPressed = false;
    /**
     * These press flags are read by onCompletion to choose between replaying the current track and
     * advancing. Each branch there clears the flags it consumed.
     */
    private boolean playPressed = true;
    private boolean pausePressed = false;
    private boolean nextprevPressed = false;
    private boolean isPrepared = false;
    /**
     * Set to false when playSong fails inside playPrev or playNext. The next tick sees it, resets
     * it and repeats the step, so each failure moves one more track along.
     */
    private boolean playPrevSuccess = true;
    private boolean playNextSuccess = true;
    /**
     * isPaused returns this field rather than asking the MediaPlayer; pausePlayer sets it, and go,
     * restartAfterCall and onPrepared clear it.
     */
    private boolean playerPaused = false;
    private boolean playerPlaying = false;
    /**
     * Reset by playSong and playSongAtQueuePosition so that each new track can raise its play
     * count once.
     */
    private boolean playCountUpdated = false;

    //variables for handling phone calls
    private boolean pausedForCall = false;
    TelephonyManager telephonyManager;
    /**
     * Kept as a field so that onDestroy can pass the same object with LISTEN_NONE.
     */
    PhoneStateListener phoneStateListener;

    // Queue of Track objects.
    private ArrayList<Track> queue = new ArrayList<Track>();
    // Position used for playing songs / inserting.
    private int playingPos = 0;
    /**
     * Positions read from prefs at startup, held until AsyncLoadQueue decides whether they still
     * fit the loaded queue.
     */
    private int prefsPlayingPos = 0;
    private int prefsInsertPos = 0;
    /**
     * Last positions written to prefs; the tick compares against them so it writes only when a
     * position has changed.
     */
    private int savedPlayingPos = 0;
    private int savedInsertPos = 0;
    // Used for the inserting position in the playlist
    private int insertPos = 0;
    /**
     * Snapshots of the player's position and length, taken each tick unless a retry is pending;
     * onCompletion compares them to tell an early stop from a real end.
     */
    private int trackPosition = 0;
    private int duration = 0;
    /**
     * Seconds of playback counted by the tick for the 30 percent play-count threshold; onPrepared
     * zeroes it except on a retry.
     */
    private int trackElapsedTime = 0;
    /**
     * Starts true, so the first onPrepared seeks to trackPosition, which is zero then, and the
     * tick skips snapshots until that first preparation.
     */
    private boolean retryingSong = true;

    // State Variables.
    private boolean shuffle = false;

    // Random number generator.
    private Random rand;
    // Binder giving access to songs.
    private final IBinder musicBind = new MusicBinder();

    private String songTitle = "";
    private String songArtist = "";
    // Track object of the currently playing song.
    private Track currentlyPlayingSong;

    private boolean savingQueue = false;
    boolean wakeLockSet = false;

    //Sleep Timer
    boolean sleeptimerEnabled = false;
    /**
     * Milliseconds counted up by 1000 each tick while the timer is on; sleeptimerTarget is the
     * length in milliseconds, restored at startup from lastSleepTimer.
     */
    long sleeptimer;
    long sleeptimerTarget;

    /**
     * Lets the persistence work run on every second tick, about every two seconds.
     */
    private int tickCount = 0;

    // Timer to update the current TrackInformation on a regular basis.
    Handler timerHandler = new Handler();
    /**
     * Runs on the looper of the thread that created the service, the main thread, so it can use
     * queue and player without locking. It reposts itself at the end, and onDestroy removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            if (isPlaying()) {
                trackElapsedTime++;
                double durationSeconds = getDur() / 1000.0;
                // Whole seconds: for a 200000 ms track this fires once getPosn reaches 196000,
                // since 196 > 195, and crossfadeStarted keeps it to once per track.
                if ((getPosn() / 1000) > ((getDur() / 1000) - 5) && (crossfadeStarted == false)) {
                    System.out.println("Starting crossfade.");
                    crossfadeStarted = true;
                    startPlayer2();
                }

                // While a retry is pending the snapshot is skipped, so trackPosition keeps the
                // offset onPrepared will seek to.
                if (retryingSong == false) {
                    trackPosition = getPosn();
                    duration = getDur();
                }

                // Taken on the first playing tick and given back on the first non-playing tick, so
                // the lock follows playback with up to one second of lag.
                if (wakeLockSet == false) {
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "Jukebox+");
                    mWakeLock.acquire();
                    wakeLockSet = true;
                }

                if (playCountUpdated == false) {
                    // The threshold is 30 percent of the duration in seconds: for a 200000 ms
                    // track it is 60.0, so the count is updated on the tick where trackElapsedTime
                    // reaches 61.
                    double trackPercent = (0.30 * getDur()) / 1000.0;
                    if (trackElapsedTime > trackPercent) {
                        dbHandler.updatePlayCount(currentlyPlayingSong);
                        playCountUpdated = true;
                        //perform scrobble if enabled
                        System.out.println("doScrobble: " + Jukebox.doScrobble);
                        System.out.println("Track Elapsed Time: "
                                + trackElapsedTime + " 30%: " + trackPercent);
                        // Scrobbling runs as a separate task, so the tick does not wait on it.
                        if (Jukebox.doScrobble) {
                            TrackScrobbler asyncScrobbler = new TrackScrobbler(getCurrentlyPlayingSong());
                            asyncScrobbler.execute();
                        }
                    }
                }

            } else {
                if (wakeLockSet == true) {
                    mWakeLock.release();
                    wakeLockSet = false;
                }
            }

            tickCount++;
            // Every second tick, positions are written only if they changed since the last write,
            // and the queue is saved when the static Jukebox.queueChanged flag is up.
            if (tickCount == 2) {
                if ((savedPlayingPos != playingPos)
                        || (savedInsertPos != insertPos)) {
                    savedPlayingPos = playingPos;
                    savedInsertPos = insertPos;

                    SharedPreferences prefs = getSharedPreferences(MyPREFERENCES,
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("playingPos", playingPos);
                    editor.putInt("insertPos", insertPos);
                    editor.apply();
                }

                if (Jukebox.queueChanged == true) {
                    System.out.println("Queue change detected... saving queue.");
                    // The flag is cleared right after execute; a save that throws raises it again
                    // from the background thread, so a later tick tries once more.
                    AsyncSaveQueue asyncSaveQueue = new AsyncSaveQueue("queue", dbHandler);
                    asyncSaveQueue.execute();
                    Jukebox.queueChanged = false;
                }

                tickCount = 0;
            }

            // A retry that fails again sets the flag once more, so playback keeps stepping one
            // track further each second until a track loads.
            if (playNextSuccess == false) {
                System.out.println("Retrying play next");
                playNextSuccess = true;
                playNext();
            }

            // Same retry scheme as above, moving backwards.
            if (playPrevSuccess == false) {
                System.out.println("Retrying play next");
                playPrevSuccess = true;
                playPrev();
            }

            if (sleeptimerEnabled) {
                sleeptimer = sleeptimer + 1000;
                // With one-second ticks, a 600000 ms target pauses on the tick where sleeptimer
                // reaches 601000; the timer then switches itself off whether or not anything was
                // playing.
                if (sleeptimer > sleeptimerTarget) {
                    if (isPlaying()) {
                        pausePlayer();
                    }
                    sleeptimer = 0;
                    sleeptimerEnabled = false;
                } else {
                    if (sleeptimer % 10000 == 0) {
                        int lastMins = (int) (sleeptimerTarget / 60000 % 60);
                        long remaining = sleeptimerTarget - sleeptimer;
                        int mins = (int) (remaining / 60000 % 60);
                        int secs = (int) (remaining / 1000 % 60);

                    }
                }
            }
            // Once the levels no longer match the preset, turn the preset off
            // and save the current levels as the custom levels.
            if (eqEnabled) {
                if (isPresetEnabled()) {
                    boolean onPreset = compareArrays(eqSettings.getPresetLevels(), eqSettings.getLevels());
                    if (onPreset == false) {
                        System.out.println("no longer on preset...");
                        // Also clears the static flag on EqualizerActivity. Because the preset
                        // flag is lowered before saving, the save copies the drifted levels into
                        // customLevels.
                        EqualizerActivity.customSet = false;
                        eqSettings.setPresetEnabled(false);
                        saveEqSettings();
                    }
                }
            }
            // Call this Runnable again after 1 second.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Serializes a snapshot of the queue to JSON off the main thread and stores it under
     * savedQueue. onPreExecute runs on the main thread, so the copy is taken there before any
     * background work starts.
     */
    class AsyncSaveQueue extends AsyncTask<String, String, String> {

        ArrayList<Track> tempQueue = new ArrayList<Track>();
        String playlistName = "queue";
        Context context;
        MyDBHandler dbHandler;
        SharedPreferences sharedPreferences;
        long timeElapsed;

        protected AsyncSaveQueue(String playlistName, MyDBHandler dbHandler) {
            this.playlistName = playlistName;
            this.dbHandler = dbHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // A copy of the live queue list, so the background loop reads a snapshot that later
            // queue changes on the main thread don't touch.
            tempQueue = new ArrayList<Track>(getQueue());
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONArray queueJSON = new JSONArray();
                for (Track tempTrack : tempQueue) {
                    // Each track supplies its own JSON object; the array keeps queue order, which
                    // AsyncLoadQueue relies on when it rebuilds the list.
                    queueJSON.put(tempTrack.toJSONObject());
                }
                String queueString = queueJSON.toString();

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("savedQueue", queueString);
                editor.apply();

                long lStartTime = System.nanoTime();

                long lEndTime = System.nanoTime();

                timeElapsed = lEndTime - lStartTime;

            } catch (Exception e) {
                e.printStackTrace();
                // Not saved: the next save tick tries again.
                Jukebox.queueChanged = true;
            } catch (OutOfMemoryError ex) {
                // On running out of memory the stored copy is blanked, and the change flag stays
                // down, so no retry follows until the queue changes again.
                System.out.println("Error saving Queue: Out of Memory");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("savedQueue", "");
                editor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            savingQueue = false;
            System.out.println("Queue saved.");
        }
    }


    /**
     * Reads the saved JSON queue in the background, appends the parsed tracks on the main thread,
     * then restores playingPos and insertPos from prefs if they still fit.
     */
    class AsyncLoadQueue extends AsyncTask<String, String, String> {

        ArrayList<Track> tempQueue = new ArrayList<Track>();
        Context context;
        MyDBHandler dbHandler;
        SharedPreferences sharedPreferences;

        protected AsyncLoadQueue() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String queueString = sharedPreferences.getString("savedQueue", "");
            ArrayList<Track> tempQueue = new ArrayList<>();
            if (queueString != "") {
                try {
                    // A JSON error anywhere in the array stops parsing, and the tracks parsed so
                    // far are dropped along with the rest.
                    JSONArray queueJSON = new JSONArray(queueString);
                    for (int i = 0; i < queueJSON.length(); i++) {
                        JSONObject trackObj = queueJSON.getJSONObject(i);
                        Track tempTrack = new Track();
                        tempTrack.readJSONObject(trackObj);
                        tempQueue.add(tempTrack);
                    }
                    System.out.println("Adding " + tempQueue.size() + " tracks to queue");
                    // Handed to onPostExecute, which appends them on the main thread.
                    this.tempQueue = tempQueue;

                } catch (JSONException ex) {
                    System.out.println("JSON error: " + ex.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            savingQueue = false;
            // Appends to whatever is already queued rather than replacing it.
            addManyTracksToQueue(tempQueue);

            // Restores the saved positions only when playingPos is above zero and both positions
            // fall inside the queue. For example, with 10 tracks, saved values 3 and 5 are kept,
            // while 3 and 12 reset both to zero; a saved playingPos of 0 also resets insertPos.
            if ((prefsPlayingPos > 0) && (getQueueSize() > prefsPlayingPos)
                    && (getQueueSize() > prefsInsertPos)) {
                setPlayingPos(prefsPlayingPos);
                setInsertPos(prefsInsertPos);
            } else {
                setPlayingPos(0);
                setInsertPos(0);
            }
            System.out.println("Queue saved.");

        }
    }

    /**
     * Reads its values synchronously, then starts the queue load, whose tracks arrive later on the
     * main thread; code that runs in between sees the queue as it was before loading.
     */
    public void loadSavedPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(
                MyPREFERENCES, Context.MODE_PRIVATE);

        prefsPlayingPos = prefs.getInt("playingPos", 0);
        prefsInsertPos = prefs.getInt("insertPos", 0);
        // Restores only the length of the last sleep timer; the timer itself starts switched off.
        sleeptimerTarget = prefs.getLong("lastSleepTimer", 0);

        String prefsEqSettings = prefs.getString("eqSettings", "");
        if (!prefsEqSettings.equals("")) {
            eqSettings.readJSONString(prefsEqSettings);
        }

        AsyncLoadQueue loadQueueTask = new AsyncLoadQueue();
        loadQueueTask.execute();
    }

    /**
     * Places one track and returns insertPos minus playingPos, its distance from the playing
     * track. With playingPos 2, insertPos 4, eight tracks and next false, the track goes to index
     * 5, insertPos becomes 5, and the result is 3. The added mark makes shuffleQueue keep it near
     * the front; playback clears the mark.
     */
    public int addTrackToQueue(Track trackToAdd, boolean next) {
        trackToAdd.setAdded(true);
        if (queue.size() > 0) {
            // Without next, and while insertPos is at or past the playing track, the track goes
            // after the last inserted one so that successive adds keep their order.
            if (playingPos <= insertPos && !next) {

                if (insertPos + 1 > queue.size()) {
                    System.out.println("p<=i: " + playingPos + "<=" + insertPos + ".... " + next);
                    queue.add(trackToAdd);
                    // Appending at the end sets insertPos to the appended track's index. For
                    // example, with size 4 and insertPos 3, the track goes to index 4 and
                    // insertPos becomes 4.
                    insertPos = queue.size() - 1;
                } else {
                    queue.add(insertPos + 1, trackToAdd);
                    insertPos++;
                }
            } else {

                // Reached when next is set or insertPos lies behind the playing track; the new
                // track goes right after the playing one.
                if (playingPos + 1 > queue.size()) {
                    queue.add(trackToAdd);
                    insertPos = queue.size() - 1;
                } else {
                    System.out.println("Insert after current song: p-" + playingPos + " i-" + insertPos);
                    queue.add(playingPos + 1, trackToAdd);
                    //have to determine which variable to increment
                    //if the insert position is before the current song, move insert
                    //if the insert position is after the current song, increment insert
                    if (next == false || insertPos < playingPos) {
                        // For example, with playingPos 6 and insertPos 2, the track goes to 7 and
                        // insertPos becomes 7. With next set and insertPos at or after 6, it still
                        // goes to 7 but insertPos only moves up by one, since everything after 6
                        // shifted.
                        insertPos = playingPos + 1;
                        System.out.println("!next insert = ppos + 1 : " + insertPos);
                    } else {
                        insertPos++;
                        System.out.println("next = true, increment insert : " + insertPos);
                    }
                }
            }
        } else {
            queue.add(trackToAdd);
            insertPos++;
        }

        // Raises the shared flag so the next save tick writes the queue.
        setQueueChanged(true);
        return insertPos - playingPos;
    }

    /**
     * Appends at the end without touching playingPos, insertPos or the added marks.
     */
    public void addManyTracksToQueue(ArrayList<Track> trackList) {
        queue.addAll(trackList);
        setQueueChanged(true);
    }

    /**
     * Inserts the block after insertPos or after the playing track, as addTrackToQueue would place
     * a single track, but leaves insertPos where it was and does not mark the tracks as added. If
     * the queue was empty it starts playback from the first new track.
     */
    public void insertManyTracksToQueue(ArrayList<Track> trackList) {
        if (queue.size() > 0) {
            if (playingPos <= insertPos) {

                if (insertPos + 1 > queue.size()) {
                    queue.addAll(trackList);
                } else {
                    queue.addAll((insertPos + 1), trackList);
                }
            } else {

                if (playingPos + 1 > queue.size()) {
                    queue.addAll(trackList);
                } else {
                    queue.addAll((playingPos + 1), trackList);
                }
            }
        } else {
            queue.addAll(trackList);
            insertPos = 0;
            playSongAtQueuePosition(insertPos);
        }
        setQueueChanged(true);
    }

    /**
     * Drops the first two rows returned by the database, marks the rest added and places them like
     * addTrackToQueue, with insertPos moved to the last one inserted. With playingPos 0, insertPos
     * 0, five tracks and three new ones, they go to indexes 1 to 3 and insertPos becomes 3. The
     * returned list must hold at least two rows, or subList throws.
     */
    public void addAllArtistTracksToQueue(String artist) {
        ArrayList<Track> artistTracks = dbHandler.getArtistTracks(artist);
        artistTracks.subList(0, 2).clear(); // the JBP-ALBUMS and JBP-SIMILAR marker rows
        for (int i = 0; i < artistTracks.size(); i++) {
            artistTracks.get(i).setAdded(true);
        }

        if (playingPos <= insertPos) {

            if (insertPos + 1 > queue.size()) {
                queue.addAll(artistTracks);
                insertPos = queue.size() - 1;
            } else {
                queue.addAll(insertPos + 1, artistTracks);
                insertPos += artistTracks.size();
            }
        } else {

            if (playingPos + 1 > queue.size()) {
                queue.addAll(artistTracks);
                insertPos = queue.size() - 1;
            } else {
                queue.addAll(playingPos + 1, artistTracks);
                insertPos = playingPos + artistTracks.size();
            }
        }
        setQueueChanged(true);
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * The flag is a static field on Jukebox; the timer tick polls it and starts a save.
     */
    public void setQueueChanged(boolean queueChanged) {
        Jukebox.queueChanged = queueChanged;
    }

    /**
     * Copies into the existing list object, so references from getQueue stay valid; playingPos and
     * insertPos are left as they were.
     */
    public void setQueue(ArrayList<Track> newQueue) {
        System.out.println("New queue size: " + newQueue.size());
        queue.clear();
        queue.addAll(newQueue);
        System.out.println("QueueSize during set: " + queue.size());
        setQueueChanged(true);
    }

    // Return the entire queue for output purposes.
    public ArrayList<Track> getQueue() {
        // Returns the live list, not a copy; AsyncSaveQueue copies it before working on another
        // thread.
        return queue;
    }

    /**
     * currentlyPlayingSong is kept, so playSong on the now empty queue can still replay it.
     */
    public void clearQueue() {
        queue.clear();
        playingPos = 0;
        insertPos = 0;
        setQueueChanged(true);
    }

    public Track getCurrentlyPlayingSong() {
        return currentlyPlayingSong;
    }

    /**
     * Rebuilds the queue as the playing track, then every added track in its original order, then
     * the rest shuffled. For example [A, B*, C, D*, E] with C playing becomes [C, B, D] followed
     * by A and E in random order, with playingPos 0 and insertPos 2. Needs a valid playingPos, or
     * the first get throws.
     */
    public void shuffleQueue() {

        Track saveCurrentTrack = queue.get(getPlayingPos());
        queue.remove(getPlayingPos());

        ArrayList<Track> addedSongs = getAddedSongs();

        Collections.shuffle(queue);
        System.out.println("Size of queue after shuffle = " + queue.size());
        queue.add(0, saveCurrentTrack);
        queue.addAll(1, addedSongs);

        System.out.println("Size of queue after adding back = " + queue.size());

        setPlayingPos(0);
        if (addedSongs.size() > 0) {
            setInsertPos(addedSongs.size());
        } else {
            setInsertPos(0);
        }
        setQueueChanged(true);
    }

    /**
     * Shuffles the whole queue, playing and added tracks included, and starts playing the new
     * first track.
     */
    public void addAllShuffleQueue() {
        Collections.shuffle(queue);
        System.out.println("Size of queue after shuffle = " + queue.size());
        System.out.println("Size of queue after adding back = " + queue.size());
        setPlayingPos(0);
        setInsertPos(0);
        playSongAtQueuePosition(0);
        setQueueChanged(true);
    }

    /**
     * Removes every track marked added from the queue and returns them in queue order. Indexes are
     * removed from highest to lowest so that each removal leaves the ones still pending in place;
     * unboxing s to int selects remove(int) rather than remove(Object).
     */
    private ArrayList<Track> getAddedSongs() {
        System.out.println("Size of queue before added removed = " + queue.size());
        ArrayList<Track> addedTracksList = new ArrayList<Track>();
        int i = 0;
        ArrayList<Integer> savedIndex = new ArrayList<Integer>();

        for (Track t : queue) {
            if (t.isAdded()) {
                addedTracksList.add(t);
                savedIndex.add(i);
            }
            i++;
        }
        Collections.sort(savedIndex, Collections.reverseOrder());
        for (int s : savedIndex) {
            queue.remove(s);
        }
        System.out.println("Size of queue after added removed = " + queue.size());
        return addedTracksList;
    }

    // Initialize the MusicPlayer.
    public void initMusicPlayer() {
        // Partial wake mode keeps the CPU running while this player plays; it needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Set what happens when the player is prepared, finished or error.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Same setup as initMusicPlayer, for the crossfade player.
     */
    public void initMusicPlayer2() {
        player2.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player2.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Set what happens when the player is prepared, finished or error.
        player2.setOnPreparedListener(this);
        player2.setOnCompletionListener(this);
        player2.setOnErrorListener(this);
    }

    //Loads the playlist into the list of current songs.
    public boolean loadPlaylist(String playlistName) {
        // Returns false when a system playlist is being loaded on a separate thread, telling the
        // caller the queue is not filled yet; returns true when the tracks were appended here.
        boolean result = true;
        //if the playlist is system created, load separate thread
        if (dbHandler.isSystemPlaylist(playlistName)) {
            Thread loaderThread = new Thread(new SystemPlaylistLoaderThread(
                    dbHandler, playlistName, MusicService.this, getApplicationContext()));
            loaderThread.start();
            result = false;
        } else {
            queue.addAll(dbHandler.loadPlaylist(playlistName));
            setQueueChanged(true);
        }

        return result;
    }

    // This returns the binder to activities that wish to bind.
    public class MusicBinder extends Binder {

        /**
         * Gives bound clients the service object itself, so they call its public methods directly
         * in the same process.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * No range check; playSong later clamps an index past the end to the last track.
     */
    public void setPlayingPos(int playingPos) {
        this.playingPos = playingPos;
    }

    public void setInsertPos(int insertPos) {
        this.insertPos = insertPos;
    }

    /**
     * Flips the flag that playNext reads to choose between a random track and the next one.
     */
    public void setShuffle() {
        if (shuffle)
            shuffle = false;
        else
            shuffle = true;
    }

    public int getPosn() {
        return player.getCurrentPosition();
    }

    public int getDur() {
        return player.getDuration();
    }

    public int getPlayingPos() {
        return playingPos;
    }

    public int getInsertPos() {
        return insertPos;
    }

    public boolean isSavingQueue() {
        return savingQueue;
    }

    /**
     * Asks the player directly, unlike isPlaying, which also turns an IllegalStateException into
     * false.
     */
    public boolean isPng() {
        return player.isPlaying();
    }

    /**
     * pausePressed makes the next onCompletion advance with playNext; playerPaused feeds isPaused
     * for the notification button and the call listener.
     */
    public void pausePlayer() {
        pausePressed = true;
        playerPaused = true;
        player.pause();
    }

    public void seek(int posn) {
        player.seekTo(posn);
    }

    /**
     * playPressed lets onCompletion replay the current track when no position snapshot was taken.
     */
    public void go() {
        playPressed = true;
        player.start();
        playerPlaying = true;
        playerPaused = false;
    }

    /**
     * Like go but leaves playPressed untouched, so resuming after a call does not change how
     * onCompletion picks the next step.
     */
    public void restartAfterCall() {
        player.start();
        playerPlaying = true;
        playerPaused = false;
    }

    /**
     * A player in a state where isPlaying throws IllegalStateException counts as not playing, so
     * the tick can call this at any time.
     */
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (player.isPlaying()) {
                playing = true;
            }
        } catch (IllegalStateException ex) {
        }

        return playing;
    }

    /**
     * stopPressed, together with a zero trackPosition, makes onCompletion reload the same track.
     */
    public void stop() {
        stopPressed = true;
        playerPlaying = false;
        player.stop();
    }

    /**
     * Steps back one and wraps: with five tracks, 0 becomes 4. A failure to load is left for the
     * timer tick to retry.
     */
    public void playPrev() {
        playingPos--;

        if (playingPos < 0)
            playingPos = queue.size() - 1;

        nextprevPressed = true;
        playPrevSuccess = playSong();
        System.out.println("Play prev success: " + playPrevSuccess);
    }

    /**
     * In order mode this wraps from the last index to 0. In shuffle mode it draws random indexes
     * until one differs from the current track, so a single-track queue just replays that track.
     */
    public void playNext() {
        if (shuffle) {
            int newSong = playingPos;
            // A different song can only be picked when there is more than one.
            while (newSong == playingPos && queue.size() > 1)
                newSong = rand.nextInt(queue.size());
            playingPos = newSong;
        } else {
            playingPos++;
            if (playingPos >= queue.size())
                playingPos = 0;
        }
        nextprevPressed = true;
        playNextSuccess = playSong();
        System.out.println("Play next success: " + playNextSuccess);
    }

    // --- Service class methods.  ---

    // Return the binder.
    @Override
    public IBinder onBind(Intent arg0) {
        // Every client receives the same binder object.
        return musicBind;
    }

    // When unbounding - stop the player.
    @Override
    public boolean onUnbind(Intent intent) {
        // Stops and releases the player when the last client unbinds; returning false means the
        // system will not call onRebind when clients bind again.
        player.stop();
        player.release();
        return false;
    }

    public boolean isPaused() {
        return playerPaused;
    }


    /**
     * Jumps to pos and pushes insertPos up to it if it would fall behind, so later adds go after
     * the new track: insertPos 2 and pos 6 give insertPos 6. Unlike playSong it neither clamps pos
     * nor updates songTitle and songArtist. An empty queue just resets the player and returns
     * true.
     */
    public boolean playSongAtQueuePosition(int pos) {
        player.reset();

        setPlayingPos(pos);
        if (playingPos > insertPos) {
            insertPos = playingPos;
        }

        if (queue.size() > 0) {
            System.out.println("Play Pos: " + pos);
            Track playSong = queue.get(pos);
            currentlyPlayingSong = playSong;
            try {
                player.setDataSource(playSong.getPath());
                // Playing a track clears its added mark, so shuffleQueue stops treating it as
                // user-added; the queue is flagged for saving.
                if (queue.get(pos).isAdded()) {
                    queue.get(pos).setAdded(false);
                    setQueueChanged(true);
                }
            } catch (Exception e) {
                Log.e("MUSIC SERVICE", "Error setting data source", e);
                return false;
            }
            // Playback starts in onPrepared once preparation finishes.
            player.prepareAsync();
        }
        // Makes the natural end of this track advance to the next one in onCompletion.
        nextprevPressed = true;
        playCountUpdated = false;
        return true;
    }

    /**
     * Reloads the track at playingPos, and retryingSong makes onPrepared seek to trackPosition. If
     * the source cannot be set it moves on with playNext instead.
     */
    public void retrySong() {
        player.reset();
        Track playSong = queue.get(playingPos);
        try {
            player.setDataSource(playSong.getPath());
            player.prepareAsync();
            retryingSong = true;
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            retryingSong = false;
            playNext();
        }
    }

    // --- Minor methods. ----

    // Method to play the song.
    public boolean playSong() {
        // Returns false only when setDataSource throws; playNext and playPrev store that result so
        // the tick can retry.
        Track playSong = new Track();
        player.reset();

        // Get the current song.
        if (queue.size() > 0) {
            System.out.println("Play Pos: " + playingPos);
            // An index past the end is clamped: with five tracks and playingPos 7, index 4 plays
            // and playingPos becomes 4.
            if (queue.size() > playingPos) {
                playSong = queue.get(playingPos);
            } else {
                playSong = queue.get(queue.size() - 1);
                playingPos = queue.size() - 1;
            }

            songTitle = playSong.getTitle();
            songArtist = playSong.getArtist();

            // Set the data source and prepare the player.
            try {
                player.setDataSource(playSong.getPath());
                if (queue.get(playingPos).isAdded()) {
                    queue.get(playingPos).setAdded(false);
                    setQueueChanged(true);
                }
            } catch (Exception e) {
                Log.e("MUSIC SERVICE", "Error setting data source", e);
                return false;
            }
            currentlyPlayingSong = playSong;
            player.prepareAsync();

        } else {
            // The queue is empty, so it replays the last track handed to the player, which
            // clearQueue leaves in place.
            if (currentlyPlayingSong != null) {
                System.out.println("Current Song: " + currentlyPlayingSong.getTitle());
                try {
                    player.setDataSource(currentlyPlayingSong.getPath());
                } catch (Exception e) {
                    Log.e("MUSIC SERVICE", "Error setting data source", e);
                    return false;
                }
                player.prepareAsync();
            } else {
                System.out.println("Here... nothing to play.");
            }
        }
        playCountUpdated = false;

        return true;
    }

    /**
     * Prefers the track last handed to the player, then the queue entry at playingPos, then the
     * last entry. An empty queue with nothing played yields a blank Track whose artist reads
     * "Queue Empty".
     */
    public Track getCurrentTrack() {
        Track newTrack;
        if (currentlyPlayingSong != null) {
            newTrack = currentlyPlayingSong;
        } else if ((queue.size() > 0)
                && (playingPos < queue.size())) {
            newTrack = queue.get(playingPos);
        } else if (queue.size() > 0) {
            newTrack = queue.get(queue.size() - 1);
        } else {
            newTrack = new Track();
            newTrack.setArtist("Queue Empty");
        }
        return newTrack;
    }

    /**
     * Reads the embedded ID3v2 album image of the playing track, or of the entry at playingPos
     * when nothing plays, and decodes it. Returns null for an empty queue, a missing tag or image,
     * a read error, undecodable data or lack of memory. The file is read on the calling thread,
     * which is the main thread when createNotification calls it.
     */
    public Bitmap getCurrentTrackAlbumArt() {
        byte[] imageData;
        String path;
        if (isPlaying()) {
            path = getCurrentlyPlayingSong().getPath();
        } else {
            if (queue.size() > 0) {
                path = queue.get(playingPos).getPath();
            } else {
                path = "";
            }
        }

        imageData = null;
        if (!path.equals("")) {
            try {
                Mp3File mp3file = new Mp3File(path, false);
                if (mp3file.hasId3v2Tag()) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    imageData = id3v2Tag.getAlbumImage();
                }
            } catch (UnsupportedTagException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE,
                        null, ex);
            } catch (InvalidDataException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE,
                        null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE,
                        null, ex);
            } catch (OutOfMemoryError ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE,
                        null, ex);
            }
        }
        if (imageData != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    imageData);
            try {
                // decodeStream returns null for data it cannot decode, which falls through to the
                // null return below.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (OutOfMemoryError ex) {
                System.out.println("Out of memory.");
            }
        }
        return null;
    }

    // --- Implemented methods. ----.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the branches that call playSong change this; playNext records its own failure for
        // the tick to retry.
        boolean playSongSuccess = true;
        System.out.println("TrackPosition: " + trackPosition);
        System.out.println("Duration: " + duration);
        //If the song stopped more than 2 seconds before its end,
        // restart the song where it left off
        if (duration > 0 && trackPosition < (duration - 2000)) {
            System.out.println("Track didn't finish.");
            // For example, duration 240000 and snapshot 120000 count as an early stop, and
            // playback resumes at 122000 once onPrepared seeks there. With duration 0, meaning no
            // snapshot, the branches below decide.
            trackPosition += 2000;
            retrySong();
        } else {
            //when selecting a new song manually we don't want the base behavior
            //so determine if a user action is causing the song to change by using paused/pressed
            if (trackPosition == 0 && stopPressed) {
                System.out.println("OC: stopPressed");
                mp.reset();
                playSongSuccess = playSong();
                stopPressed = false;
                playPressed = false;
            } else if (pausePressed) {
                System.out.println("OC: pausePressed");
                mp.reset();
                playNext();
                pausePressed = false;
                playPressed = false;
            } else if (nextprevPressed) {
                System.out.println("OC: nextprevPressed");
                mp.reset();
                playNext();
                nextprevPressed = false;
                playPressed = false;
            } else if (trackPosition == 0 && playPressed) {
                //Start the current song over.
                System.out.println("OC: playPressed");
                playPressed = false;
                mp.reset();
                playSongSuccess = playSong();
            } else {
                System.out.println("OC: other");
                mp.reset();
                playNext();
            }

            if (!playSongSuccess) {
                System.out.println("Exception playing song... trying to play next.");
                playNext();
            }
            // Runs after the next track has been requested; releasing player2 and lowering the
            // flag lets the next track's tick start a new crossfade.
            if (crossfadeStarted == true) {
                System.out.println("Song complete. Turning off crossfade. Switch main player to player 2.");
                crossfadeStarted = false;
                player2.release();
            }
            // With the snapshots zeroed, a completion that comes before the next tick falls to the
            // branch logic instead of a retry.
            duration = 0;
            trackPosition = 0;
        }
    }

    /**
     * Resets the player that failed and returns false, which makes MediaPlayer call onCompletion
     * next; that retries from the last snapshot when the error came more than two seconds before
     * the end.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        System.out.println("Error Listener...");
        mp.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts whichever player finished preparing, player2 included.
        mp.start();
        // On a retry the elapsed count is kept, so the play-count threshold does not restart; a
        // new track starts counting from zero.
        if (retryingSong == true) {
            //jump to position in song for retrying
            System.out.println("Setting position to: " + trackPosition);
            player.seekTo(trackPosition);
            retryingSong = false;
        } else {
            trackElapsedTime = 0;
        }
        playerPaused = false;
        createNotification();
    }

    //creates the notification / lock screen intents
    public void createNotification() {
        // Does nothing when playingPos lies outside the queue. Otherwise it builds a notification
        // with a custom expanded view and makes the service a foreground service with it.
        if (queue.size() > 0 && playingPos < queue.size()) {
            System.out.println("Creating notification");

            Intent notIntent = new Intent(this, Jukebox.class);
            notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Track playSong = queue.get(playingPos);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
            // Tracks without a title show their file name, which also becomes songTitle for the
            // ticker and text below.
            if (playSong.getTitle().equals("")) {
                File mFile = new File(playSong.getPath());
                remoteViews.setTextViewText(R.id.txtTitle, mFile.getName());
                songTitle = mFile.getName();
            } else {
                remoteViews.setTextViewText(R.id.txtTitle, playSong.getTitle());
                songTitle = playSong.getTitle();
            }
            remoteViews.setTextViewText(R.id.txtArtist, playSong.getArtist());
            Bitmap bm = getCurrentTrackAlbumArt();
            remoteViews.setImageViewBitmap(R.id.imgAlbumArt, bm);

            remoteViews.setImageViewResource(R.id.imgbtnPrev, R.drawable.tinyprev);
            // The play button shows the pause icon only while audio plays and the service does not
            // consider itself paused.
            if (isPlaying() && !isPaused()) {
                remoteViews.setImageViewResource(R.id.imgbtnPlay, R.drawable.tinypause);
            } else {
                remoteViews.setImageViewResource(R.id.imgbtnPlay, R.drawable.tinyplay);
            }
            remoteViews.setImageViewResource(R.id.imgbtnNext, R.drawable.tinynext);
            remoteViews.setImageViewResource(R.id.imgbtnExit, R.drawable.notification_exit);

            remoteViews.setInt(R.id.imgbtnPrev, "setColorFilter", Color.parseColor("#222222"));
            remoteViews.setInt(R.id.imgbtnPlay, "setColorFilter", Color.parseColor("#222222"));
            remoteViews.setInt(R.id.imgbtnNext, "setColorFilter", Color.parseColor("#222222"));
            remoteViews.setInt(R.id.imgbtnExit, "setColorFilter", Color.parseColor("#222222"));

            // Each button sends a broadcast to NotificationButtonListener with the action string
            // both as the intent action and as an extra, and the receiver switches on the extra.
            // Distinct actions keep the PendingIntents apart even where request codes repeat.
            Intent prevReceive = new Intent(this, NotificationButtonListener.class);
            prevReceive.setAction("PLAY_PREV");
            prevReceive.putExtra("action", "PLAY_PREV");
            PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(this, 1, prevReceive, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgbtnPrev, pendingIntentPrev);

            Intent playReceive = new Intent(this, NotificationButtonListener.class);
            playReceive.setAction("PLAY_PAUSE");
            playReceive.putExtra("action", "PLAY_PAUSE");
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 2, playReceive, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgbtnPlay, pendingIntentPlay);


            Intent nextReceive = new Intent(this, NotificationButtonListener.class);
            nextReceive.setAction("PLAY_NEXT");
            nextReceive.putExtra("action", "PLAY_NEXT");
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 3, nextReceive, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgbtnNext, pendingIntentNext);

            Intent exitReceive = new Intent(this, NotificationButtonListener.class);
            exitReceive.setAction("EXIT_APP");
            exitReceive.putExtra("action", "EXIT_APP");
            PendingIntent pendingIntentExit = PendingIntent.getBroadcast(this, 1, exitReceive, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imgbtnExit, pendingIntentExit);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder
                    .setContentIntent(pendInt)
                    .setSmallIcon(R.drawable.notify_play)
                    .setTicker(songTitle)
                    .setOngoing(true)
                    .setContentTitle("Playing")
                    .setContentText(songTitle)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            Notification not = builder.build();
            // The custom layout appears only in the expanded notification; the collapsed form uses
            // the title and text set on the builder.
            not.bigContentView = remoteViews;

            // Foreground status keeps the service running with an ongoing notification while it
            // plays.
            startForeground(NOTIFY_ID, not);
        }
    }

    /**
     * Stops playback and removes the notification, but does not stop the service itself.
     */
    public void exitApp() {
        System.out.println("Exiting App");
        stop();
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Stops the tick first, so it cannot run against a destroyed service.
        timerHandler.removeCallbacks(timerRunnable);
        if (wakeLockSet) {
            mWakeLock.release();
            wakeLockSet = false;
        }
        // The effects and the call listener that onCreate set up are released with the service.
        if (eqEnabled) {
            eq.release();
            bb.release();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        stopForeground(true);
    }

    /**
     * Gets the running service through peekService, which neither starts nor binds it, and routes
     * the button's action to it. Play and pause choose by isPaused and rebuild the notification so
     * that the button icon flips.
     */
    public static class NotificationButtonListener extends BroadcastReceiver {

        MusicService musicSrv;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            System.out.println("ACTION: " + action);
            Intent peekI = new Intent(context, MusicService.class);
            IBinder binder = peekService(context, peekI);
            musicSrv = ((MusicService.MusicBinder) binder).getService();

            switch (action) {
                case "PLAY_NEXT":
                    musicSrv.playNext();
                    break;
                case "PLAY_PAUSE":
                    if (musicSrv.isPaused()) {
                        musicSrv.go();
                        musicSrv.createNotification();
                    } else {
                        musicSrv.pausePlayer();
                        musicSrv.createNotification();
                    }
                    break;
                case "PLAY_PREV":
                    musicSrv.playPrev();
                    break;
                case "EXIT_APP":
                    musicSrv.exitApp();
                    break;
            }
        }

    }

    /**
     * Pauses on ringing only if audio is playing, and remembers that; on idle it resumes only
     * playback it paused itself, so a pause the user made before the call stays in place.
     */
    public void createPhoneStateListener() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call:  Pause music
                    if (isPlaying()) {
                        pausePlayer();
                        pausedForCall = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call: Play music if it was paused for the call
                    if (isPaused()) {
                        if (pausedForCall) {
                            restartAfterCall();
                            pausedForCall = false;
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * time is a length in milliseconds counted by the tick from now, not a clock time; it is also
     * saved as lastSleepTimer for getLastSleeptimer to offer next time.
     */
    public void startSleepTimer(long time) {
        System.out.println("Starting sleep timer: " + time);
        sleeptimerEnabled = true;
        sleeptimerTarget = time;
        sleeptimer = 0;

        SharedPreferences prefs = this.getSharedPreferences(
                MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastSleepTimer", sleeptimerTarget);
        editor.apply();

    }

    /**
     * Keeps sleeptimerTarget, so getLastSleeptimer still reports the last length.
     */
    public void stopSleepTimer() {
        sleeptimerEnabled = false;
        sleeptimer = 0;
    }

    /**
     * Tracks are matched by path string, and the count of removed tracks is returned. For example,
     * [A, B, A, C] with playingPos 2, the second A, becomes [A, B, C] with playingPos 0, and the
     * result is 1.
     */
    public int removeQueueDuplicates() {
        HashMap<String, Track> hmQueue = new HashMap<String, Track>();
        ArrayList<Track> newQueue = new ArrayList<Track>();
        for (Track t : queue) {
            // Keeps the first track for each path. playingPos and insertPos then move to the
            // kept copy of the track they pointed at.
            if (!hmQueue.containsKey(t.getPath())) {
                newQueue.add(t);
                hmQueue.put(t.getPath(), t);
            }
        }
        if (playingPos >= 0 && playingPos < queue.size()) playingPos = newQueue.indexOf(hmQueue.get(queue.get(playingPos).getPath()));
        if (insertPos >= 0 && insertPos < queue.size()) insertPos = newQueue.indexOf(hmQueue.get(queue.get(insertPos).getPath()));
        int orig = queue.size();
        queue.clear();
        queue.addAll(newQueue);
        System.out.println("Orig: " + orig + " / New: " + queue.size());
        return (orig - queue.size());
    }

    /**
     * Milliseconds left; this only means something while isSleeptimerEnabled is true.
     */
    public long getRemainingSleeptimer() {
        return (sleeptimerTarget - sleeptimer);
    }

    public boolean isSleeptimerEnabled() {
        return sleeptimerEnabled;
    }

    /**
     * Returns whole minutes: a 5400000 ms target gives 90.
     */
    public long getLastSleeptimer() {
        System.out.println("ST: " + sleeptimerTarget + " last: " + (sleeptimerTarget / 1000) % 60);
        return (sleeptimerTarget / 1000 / 60);
    }
}
