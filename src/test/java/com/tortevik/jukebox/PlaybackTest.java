/*
 * Drives the app through PlaybackBase's music folder and checks the playback service's queue,
 * playing position and state after each user action. Each test first calls start(), and most then
 * call openAlpha(), whose list puts Alpha's tracks at rows 2, 3 and 4 in title order: A One, A
 * Three, A Two. Actions go through the song dialog, the playback bar, the drawer and the
 * notification's broadcasts. Results are read back from Host.musicService, toasts, views and the
 * database. Two tests tear the activity and service down and relaunch them to check what is
 * restored.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import com.tortevik.jukebox.dialogs.CustomDialogSleepTimer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song dialog, Add All, playing the queue, play counts, restart, Exit, the sleep timer and party mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlaybackBase {

    @Test
    public void addToQueuePlaysAnEmptyQueueThenToldWhenEachWillPlay() throws Exception {
        start();
        openAlpha();
        // Row 2 is A One; adding it to an empty queue starts playback at once.
        click(songDialog(2), R.id.btnAddToQueue);
        assertTrue(Host.musicService.isPlaying());
        assertEquals("A One", text(jukebox, R.id.txtNpTitle));
        // Row 3 is A Three, queued straight after the playing A One, so the toast says it will
        // play next.
        click(songDialog(3), R.id.btnAddToQueue);
        assertEquals("Track: A Three added. Will play next.", ShadowToast.getTextOfLatestToast());
        // A long press on row 4 (A Two) queues it behind A Three, the one track between it and the
        // playing A One.
        longPress(4);
        assertEquals("Track: A Two added. Will play after 1 other(s).", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A One", "A Three", "A Two"), queue());
        assertEquals("A One", playing());
    }

    @Test
    public void songDialogPlaysAllSearchesAndOpensPlaylistAndRating() throws Exception {
        start();
        openAlpha();
        // Play Next on an empty queue loads all three listed tracks in list order and starts at
        // the tapped one, A Three.
        click(songDialog(3), R.id.btnAddToQueueNext);
        assertEquals(Arrays.asList("A One", "A Three", "A Two"), queue());
        assertEquals("A Three", playing());
        assertTrue(Host.musicService.isPlaying());

        click(songDialog(2), R.id.btnAlbumSearch);
        // The action bar title changes to the album name once the album's list has loaded.
        Host.waitFor(() -> "First".equals(String.valueOf(jukebox.getSupportActionBar().getTitle())), 10000);
        CustomDialogSongClass dialog = songDialog(0);
        // Inside the album's own list, the song dialog hides its button for viewing the album.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutViewAlbum).getVisibility());
        click(dialog, R.id.btnArtistSearch);
        // Artist search from the album returns to Alpha's five-row list.
        Host.waitFor(() -> "Alpha".equals(String.valueOf(jukebox.getSupportActionBar().getTitle())) && list.getAdapter().getCount() == 5, 10000);

        // Each of these two buttons opens its own dialog, checked here by type only.
        click(songDialog(2), R.id.btnAddToPlaylist);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogAddToPlaylist);
        click(songDialog(2), R.id.imgbtnRating);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogRating);
    }

    @Test
    public void partyModeLeavesOnlyThePlayButton() throws Exception {
        start();
        openAlpha();
        // The drawer row's text shows the current mode; Yes in the dialog it opens turns party
        // mode on.
        drawer("Settings", "Party Mode is: OFF");
        click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        Dialog dialog = songDialog(2);
        // In party mode the full button set is hidden, and the party button queues the track and
        // plays it.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutFullButtons).getVisibility());
        click(dialog, R.id.btnPartyAddToQueue);
        assertEquals("A One", playing());

        drawer("Settings", "Party Mode is: ON");
        // No turns party mode off again; the full buttons return and the party buttons are hidden.
        click(ShadowDialog.getLatestDialog(), R.id.btnNo);
        dialog = songDialog(2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutFullButtons).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutPartyModeButtons).getVisibility());
    }

    @Test
    public void addAllQueuesTheListAndTheArtistDialogQueuesTheArtist() throws Exception {
        start();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueue);
        // Add All opens a dialog with a shuffle check box; Clear Queue replaces the one queued
        // track with the three listed ones.
        shadowOf(jukebox).clickMenuItem(R.id.action_add_all);
        Dialog addAll = ShadowDialog.getLatestDialog();
        assertTrue(addAll instanceof CustomAddAllDialog);
        click(addAll, R.id.chkShuffle);
        click(addAll, R.id.btnClearQueue);
        assertEquals(3, Host.musicService.getQueueSize());
        // The order is shuffled, so only membership is checked.
        assertTrue(queue().containsAll(Arrays.asList("A One", "A Two", "A Three")));
        assertTrue(Host.musicService.isPlaying());
        shadowOf(jukebox).clickMenuItem(R.id.action_add_all);
        click(ShadowDialog.getLatestDialog(), R.id.chkShuffle);
        // Yes appends instead of clearing: 3 + 3 = 6.
        click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        assertEquals(6, Host.musicService.getQueueSize());

        jukebox.onBackPressed();
        Host.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        // Back in All Artists (2 rows), a long press on Beta opens the artist dialog, whose Add
        // All appends Beta's one track: 6 + 1 = 7.
        longPress(1);
        click(ShadowDialog.getLatestDialog(), R.id.btnArtistAddAll);
        assertEquals(7, Host.musicService.getQueueSize());
        assertTrue(queue().contains("B One"));
    }

    @Test
    public void theBarTheNotificationAndExitControlPlayback() throws Exception {
        start();
        openAlpha();
        // The queue becomes A One, A Three, A Two with A One playing; the bar's play button
        // toggles pause, and next and previous step through the queue.
        click(songDialog(2), R.id.btnAddToQueueNext);
        click(jukebox, R.id.imgbtnPlay);
        assertFalse(Host.musicService.isPlaying());
        click(jukebox, R.id.imgbtnPlay);
        assertTrue(Host.musicService.isPlaying());
        click(jukebox, R.id.imgbtnNext);
        assertEquals("A Three", text(jukebox, R.id.txtNpTitle));
        click(jukebox, R.id.imgbtnPrev);
        assertEquals("A One", text(jukebox, R.id.txtNpTitle));

        assertNotNull(shadowOf(Host.musicService).getLastForegroundNotification());
        // Request codes 3, 2 and 1 select the next, play/pause and previous broadcasts that the
        // service set up for its notification.
        notificationButton("PLAY_NEXT", 3);
        assertEquals("A Three", playing());
        notificationButton("PLAY_PAUSE", 2);
        assertFalse(Host.musicService.isPlaying());
        notificationButton("PLAY_PAUSE", 2);
        assertTrue(Host.musicService.isPlaying());
        notificationButton("PLAY_PREV", 1);
        assertEquals("A One", playing());

        // Exit both stops playback and finishes the activity.
        drawer("Exit", null);
        assertFalse(Host.musicService.isPlaying());
        assertTrue(jukebox.isFinishing());
    }

    /** Presses a button of the playing notification: sends the broadcast the service gave it. */
    void notificationButton(String action, int requestCode) throws Exception {
        Intent intent = new Intent(Host.app(), MusicService.NotificationButtonListener.class).setAction(action);
        // With FLAG_NO_CREATE, getBroadcast returns only an existing PendingIntent with the same
        // component, action and request code, or null if there is none, in which case send() fails
        // the test.
        PendingIntent.getBroadcast(Host.app(), requestCode, intent, PendingIntent.FLAG_NO_CREATE).send();
        Host.idle(500);
    }

    @Test
    public void playCountRisesAtThirtyPercentAndTheQueueComesBackAfterARestart() throws Exception {
        start();
        // A One is cut to 10 s, so 30% falls at 3 s: the count is still 0 after 2 s and 1 after 4
        // s.
        duration("a1.mp3", 10000);
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        // A separate handle on the app's database reads the stored play counts.
        MyDBHandler db = new MyDBHandler(Host.app(), null, null, 1);
        Host.idle(2000);
        assertEquals(0, playCount(db, "A One"));
        Host.idle(2000);
        assertEquals(1, playCount(db, "A One"));

        // Moves on to A Three and lets it play before the activity and service are torn down.
        click(jukebox, R.id.imgbtnNext);
        Host.idle(3000);
        controller.pause().stop().destroy();
        // onDestroy is called by hand and the service is bound again, so the relaunched activity
        // meets a fresh service that must restore the saved queue and current track.
        Host.musicService.onDestroy();
        Host.bindMusicService();
        Jukebox restarted = Host.launch().get();
        Host.waitFor(() -> "A Three".equals(text(restarted, R.id.txtNpTitle)), 10000);
        assertEquals(Arrays.asList("A One", "A Three", "A Two"), queue());
    }

    @Test
    public void playOnTheBarPlaysTheQueueRestoredAfterExit() throws Exception {
        start();
        openAlpha();
        click(songDialog(3), R.id.btnAddToQueueNext);
        // Exit before the restart; the queue comes back with A Three current but not playing.
        drawer("Exit", null);
        controller.pause().stop().destroy();
        Host.musicService.onDestroy();
        Host.bindMusicService();
        Jukebox restarted = Host.launch().get();
        Host.waitFor(() -> "A Three".equals(text(restarted, R.id.txtNpTitle)), 10000);
        assertFalse(Host.musicService.isPlaying());
        // The bar's play button resumes the restored track and switches to the theme's pause icon;
        // assertSame requires the theme to return the same drawable instance.
        click(restarted, R.id.imgbtnPlay);
        assertTrue(Host.musicService.isPlaying());
        assertEquals("A Three", playing());
        assertSame(Jukebox.theme.getIconDrawable("tinypause"), ((ImageButton) restarted.findViewById(R.id.imgbtnPlay)).getDrawable());
    }

    @Test
    public void withPauseDisabledTheBarsPlayButtonStillStartsStoppedPlayback() throws Exception {
        start();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        // With pause disabled, the bar's button is disabled while a track plays.
        Jukebox.settings.setPauseButtonEnabled(false);
        Host.idle(1000);
        assertFalse(jukebox.findViewById(R.id.imgbtnPlay).isEnabled());
        // Pausing through the notification still stops playback, after which the bar's button is
        // enabled again so it can restart it.
        notificationButton("PLAY_PAUSE", 2);
        assertFalse(Host.musicService.isPlaying());
        assertTrue(jukebox.findViewById(R.id.imgbtnPlay).isEnabled());
        click(jukebox, R.id.imgbtnPlay);
        assertTrue(Host.musicService.isPlaying());
    }

    static int playCount(MyDBHandler db, String title) {
        // Reads the play count of the first stored track with that title; returns -1 when no title
        // matches.
        for (Track t : db.getAllTracks()) if (t.getTitle().equals(title)) return t.getPlayCount();
        return -1;
    }

    @Test
    public void sleepTimerPausesAfterItsMinutesAndStopCancelsIt() throws Exception {
        start();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        drawer("Settings", "Sleep Timer");
        Dialog timer = ShadowDialog.getLatestDialog();
        ((EditText) timer.findViewById(R.id.edtSleeptimer)).setText("1");
        click(timer, R.id.btnStart);
        // Once the timer is started, the same dialog shows its Stop button.
        assertEquals(View.VISIBLE, timer.findViewById(R.id.btnStop).getVisibility());
        // Playback is still running at 55 s and is paused by 62 s.
        Host.idle(55000);
        assertTrue(Host.musicService.isPlaying());
        Host.idle(7000);
        assertFalse(Host.musicService.isPlaying());

        // Resumes playback, then starts and stops the timer; another 62 s later playback must
        // still run, which shows that Stop cancelled the timer.
        click(jukebox, R.id.imgbtnPlay);
        click(timer, R.id.btnStart);
        click(timer, R.id.btnStop);
        Host.idle(62000);
        assertTrue(Host.musicService.isPlaying());
    }

    /** The crossfade player the service starts in a track's last seconds is released when the track ends. */
    @Test
    public void eachTracksCrossfadePlayerIsReleasedWhenTheTrackEnds() throws Exception {
        start();
        List<MediaPlayer> crossfade = new ArrayList<>();
        // Records every MediaPlayer created from here on, which covers all players used for this
        // playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> crossfade.add(player));
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        // Each track is 100 s, so 250 s in the third track, A Two, plays; two track ends have
        // passed, each with its own crossfade player, and both must have reached END, that is,
        // been released.
        Host.idle(250000);
        assertEquals("A Two", playing());
        assertEquals(2, crossfade.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(crossfade.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(crossfade.get(1)).getState());
    }

    @Test
    public void aClosedSleepTimerDialogStopsFollowingTheTimer() throws Exception {
        start();
        drawer("Settings", "Sleep Timer");
        CustomDialogSleepTimer timer = (CustomDialogSleepTimer) ShadowDialog.getLatestDialog();
        // Waits a second so the dialog's own setup has run before its title is read.
        Host.idle(1000);
        assertEquals("How Many Minutes?", timer.txtTitle.getText().toString());
        timer.dismiss();
        // Once the dialog is dismissed, a timer started through the service must leave the closed
        // dialog's title untouched.
        Host.musicService.startSleepTimer(60000);
        Host.idle(1000);
        assertEquals("How Many Minutes?", timer.txtTitle.getText().toString());
        // Stops the timer so it cannot fire later.
        Host.musicService.stopSleepTimer();
    }
}
