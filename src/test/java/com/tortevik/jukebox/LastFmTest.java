package com.tortevik.jukebox;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Last.fm: the login dialog, scrobbling a played track, similar artists and their settings. */
@RunWith(RobolectricTestRunner.class)
public class LastFmTest extends PlaybackBase {

    /**
     * Created per test in startWithLastFm and stopped in stopWeb.
     */
    WebServer web;

    /** The library of PlaybackBase (Alpha x3, Beta), with the stand-in last.fm serving user ann. */
    void startWithLastFm() throws Exception {
        File similar = tmp.newFile("similar.txt");
        // One tab-separated line: an artist, then its similar artists. BETA is the only one also
        // in the library, whose spelling is Beta; Beta itself has no line.
        Files.write(similar.toPath(), "Alpha\tZ1\tZ2\tZ3\tZ4\tZ5\tBETA\n".getBytes(StandardCharsets.UTF_8));
        // The credentials map makes ann/secret the only login the server accepts.
        web = new WebServer(0, null, null, similar, Collections.singletonMap("ann", "secret")).start();
        // Static, so a value left by another test in the same process would persist; it is cleared
        // before start().
        Jukebox.scrobbleFail = false;
        start();
        System.setProperty(JukeboxUtils.WEB_ROOT_PROPERTY, web.baseUrl());
    }

    @After
    public void stopWeb() {
        // Null when startWithLastFm failed before creating the server.
        if (web != null) web.stop();
    }

    /** Taps a child of Settings in the drawer, expanding Settings first when it is not. */
    void settings(String child) {
        settings(jukebox, child);
    }

    static void settings(Jukebox jukebox, String child) {
        RecyclerView rows = jukebox.findViewById(R.id.drawerlist);
        // At most two passes. The first only scrolls to the last row in case the child is off
        // screen. If it is still missing, the second pass taps Settings to expand it, then scrolls
        // again.
        for (int i = 0; i < 2 && find(rows, child) == null; i++) {
            if (i > 0) clickText(rows, "Settings");
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            Host.idle(500);
        }
        clickText(rows, child);
        Host.idle(1000);
    }

    /** Enters the user name and password in Last.fm Login Credentials and presses OK. */
    void logIn(String user, String password) {
        settings("Last.fm Login Credentials");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogScrobbleSettings);
        ((EditText) dialog.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
        click(dialog, R.id.btnOk);
    }

    /** Plays "A One" (10 s long) from Alpha's list. */
    void playAOne() throws Exception {
        // 10000 ms, so 30 % of the track is 3000 ms of play.
        duration("a1.mp3", 10000);
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueue);
    }

    @Test
    public void loggedInPlayedTrackIsScrobbled() throws Exception {
        startWithLastFm();
        logIn("ann", "secret");
        assertEquals("Last.fm scrobbling enabled", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = Host.app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("LastfmEnabled", false));
        assertEquals("ann", prefs.getString("LastfmUsername", ""));
        assertEquals("secret", prefs.getString("LastfmPassword", ""));

        playAOne();
        // The scrobble is sent only after playback has run a while, so this polls on looper ticks.
        Host.waitFor(() -> web.scrobbles().size() == 1, 20000);
        WebServer.Scrobble s = web.scrobbles().get(0);
        assertEquals("ann Alpha A One", s.user + " " + s.artist + " " + s.track);

        // Cancel turns scrobbling off: the next play past 30 % sends nothing.
        settings("Last.fm Login Credentials");
        click(ShadowDialog.getLatestDialog(), R.id.btnCancel);
        assertEquals("Last.fm scrobbling disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("LastfmEnabled", true));
        click(songDialog(2), R.id.btnAddToQueueNext);
        // 5000 ms passes the 3000 ms mark, so a scrobble would have been sent if scrobbling were
        // still on.
        Host.idle(5000);
        assertEquals(1, web.scrobbles().size());
    }

    @Test
    public void refusedLoginIsToldOnceAndUnknownArtistShowsTheError() throws Exception {
        startWithLastFm();
        logIn("ann", "wrong");
        playAOne();
        String message = "Last.fm : Authentication Failed - You do not have permissions to access the service";
        Host.waitFor(() -> ShadowToast.showedToast(message), 20000);
        // Clearing the toasts and ticking 3 s more shows that the refusal is not repeated.
        ShadowToast.reset();
        Host.idle(3000);
        assertFalse(ShadowToast.showedToast(message));
        assertEquals(0, web.scrobbles().size());

        // Beta has no similar artists at last.fm: its row shows the error and cannot be tapped.
        jukebox.onBackPressed();
        Host.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        // Row 1 of the artist list is Beta. Row 1 of Beta's list then becomes the error from
        // last.fm.
        tap(1);
        Host.waitFor(() -> row(1).equals("The artist you supplied could not be found"), 20000);
        assertFalse(list.getAdapter().isEnabled(1));
    }

    @Test
    public void similarArtistsAreCountedListedAndQueuedUpToTheLimit() throws Exception {
        startWithLastFm();
        openAlpha();
        // Until last.fm has answered, the row cannot be tapped.
        assertEquals("Searching for similar artists...", similarRow());
        assertFalse(list.getAdapter().isEnabled(1));
        // 1 is the similar artists found on the device (Beta), and 25 is the limit.
        Host.waitFor(() -> similarRow().equals("Similar Artists (1/25)"), 20000);
        tap(1);
        // 9 rows: two headers, Add Songs to Queue, Beta, and Z1 to Z5.
        Host.waitFor(() -> "Alpha:".equals(String.valueOf(jukebox.getSupportActionBar().getTitle())) && list.getAdapter().getCount() == 9, 10000);
        assertEquals(Arrays.asList("Similar Artists on Device (1)", "Add Songs to Queue", "Beta", "Similar Artists not on Device (5)",
                "Z1", "Z2", "Z3", "Z4", "Z5"), rows());

        // Row 1 is Add Songs to Queue. The 4 tracks are Alpha's three plus Beta's one, sorted
        // because queue order is not checked.
        tap(1);
        click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        assertEquals("4 tracks added.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A One", "A Three", "A Two", "B One"), sorted(queue()));

        // A limit of 5 asks last.fm for 5 artists (BETA is the 6th), and is kept after a restart.
        settings("Similar Artist Settings");
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.seekNumArtists)).setProgress(2);
        click(settings, R.id.btnPickSongs);
        drawer("Exit", null);
        controller.pause().stop().destroy();
        // Resetting the static limit to 25 means that a 5 after the restart can only come from the
        // stored setting.
        Jukebox.similarArtistsLimit = 25;
        controller = Host.launch();
        jukebox = controller.get();
        list = jukebox.findViewById(R.id.listTracks);
        drawer("Browse", "Artists");
        Host.waitFor(() -> "All Artists".equals(String.valueOf(jukebox.getSupportActionBar().getTitle())) && list.getAdapter().getCount() == 2, 10000);
        openAlpha();
        // With 5 artists requested, last.fm returns Z1 to Z5 only, and BETA (6th) is left out, so
        // 0 are on the device.
        Host.waitFor(() -> similarRow().equals("Similar Artists (0/5)"), 20000);
    }

    String similarRow() {
        // Returns an empty string while only one row exists, so waitFor's predicates don't index
        // past the end as the list fills.
        return list.getAdapter().getCount() > 1 ? row(1) : "";
    }

    /** The header or artist name a row of the list shows. */
    String row(int pos) {
        android.view.View view = list.getAdapter().getView(pos, null, list);
        TextView header = view.findViewById(R.id.txtHeader);
        // Header rows carry txtHeader; artist rows carry txtArtist instead.
        return (header != null ? header : (TextView) view.findViewById(R.id.txtArtist)).getText().toString();
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(row(i));
        return names;
    }

    static List<String> sorted(List<String> in) {
        // Sorts a copy and leaves the caller's list as it was.
        List<String> out = new ArrayList<>(in);
        Collections.sort(out);
        return out;
    }
}
