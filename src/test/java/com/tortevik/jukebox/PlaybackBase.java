package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the playback and queue tests share: a music folder of four tracks (Alpha: "A One", "A Two",
 * "A Three" on album First, genre Rock; Beta: "B One" on Second, Jazz), each 100 s long to
 * MediaPlayer, a first run of Jukebox over it, and the taps a user makes.
 */
public abstract class PlaybackBase {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<Jukebox> controller;
    Jukebox jukebox;
    ListView list;
    File music;

    void start() throws Exception {
        start(0);
    }

    /**
     * Launches Jukebox over the folder, runs the first-run scan and waits for All Artists. Each
     * extra artist ("Extra1", ...) has two tracks of genre Pop.
     */
    void start(int extraArtists) throws Exception {
        System.setProperty("jukebox.webRoot", "http://127.0.0.1:1");
        Jukebox.partyModeEnabled = false;
        Jukebox.musicSrv = null;
        Jukebox.saveQueueFinished = false;
        music = tmp.newFolder("music");
        Host.mp3(music, "a1.mp3", "A One", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a2.mp3", "A Two", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a3.mp3", "A Three", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "b1.mp3", "B One", "Beta", "Second", "2002", "Jazz");
        for (int i = 1; i <= extraArtists; i++) {
            Host.mp3(music, "x" + i + "a.mp3", "X" + i + " A", "Extra" + i, "Third", "2003", "Pop");
            Host.mp3(music, "x" + i + "b.mp3", "X" + i + " B", "Extra" + i, "Third", "2003", "Pop");
        }
        Host.grantStorage();
        Host.mediaStore(music);
        for (File f : music.listFiles()) duration(f.getName(), 100000);
        controller = Host.launch();
        jukebox = controller.get();
        Host.finishFirstRun();
        list = jukebox.findViewById(R.id.listTracks);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + extraArtists, 10000);
    }

    void duration(String file, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(music, file).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Taps Alpha in All Artists and waits for its list: the albums and similar rows, then its 3 tracks by title. */
    void openAlpha() throws Exception {
        tap(0);
        Host.waitFor(() -> list.getAdapter().getCount() == 5, 10000);
    }

    void tap(int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Host.idle(500);
    }

    /** A long press on a row of the laid-out list, then the release (which the list also reports as a tap). */
    void longPress(int pos) {
        list.setSelection(pos);
        Host.idle(100);
        list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
        tap(pos);
    }

    /** Taps a track row and returns the song dialog it opens. */
    CustomDialogSongClass songDialog(int pos) {
        tap(pos);
        return (CustomDialogSongClass) ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle(500);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle(500);
    }

    /** Opens the drawer, taps its row, and then its child row when given (e.g. "Settings", "Sleep Timer"). */
    void drawer(String parent, String child) {
        DrawerLayout layout = jukebox.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.LEFT);
        // Robolectric does not draw, so the drawer's slide is stepped here as drawing would
        for (int i = 0; i < 100 && !layout.isDrawerOpen(Gravity.LEFT); i++) {
            Host.idle(20);
            layout.computeScroll();
        }
        RecyclerView drawer = jukebox.findViewById(R.id.drawerlist);
        clickText(drawer, parent);
        if (child != null) clickText(drawer, child);
        for (int i = 0; i < 100 && layout.isDrawerVisible(Gravity.LEFT); i++) {
            Host.idle(20);
            layout.computeScroll();
        }
        Host.idle(1000);
    }

    /** Scrolls the rows into view one by one until one shows the text, and clicks it. */
    static void clickText(RecyclerView rows, String text) {
        View view = null;
        for (int p = 0; view == null && p < rows.getAdapter().getItemCount(); p++) {
            rows.scrollToPosition(p);
            Host.idle(50);
            view = find(rows, text);
        }
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Host.idle(500);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track t : tracks) titles.add(t.getTitle());
        return titles;
    }

    List<String> queue() {
        return titles(Host.musicService.getQueue());
    }

    String playing() {
        return Host.musicService.getQueue().get(Host.musicService.getPlayingPos()).getTitle();
    }

    /** Taps the Manage Queue tab and starts the activity it asks for, with the service bound. */
    ManageQueue openManageQueue() throws Exception {
        click(jukebox, R.id.layoutTabManageQueue);
        Intent intent = shadowOf(jukebox).getNextStartedActivity();
        ManageQueue manage = Robolectric.buildActivity(ManageQueue.class, intent).setup().get();
        Host.runStartedServices();
        RecyclerView rows = manage.findViewById(R.id.listQueue);
        Host.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0, 10000);
        return manage;
    }
}
