/*
 * Robolectric tests run the library scan end to end on four generated MP3 files in a temporary
 * folder. setUp writes the files, grants storage and registers the folder through Host before any
 * scan runs. The first test launches Jukebox and lets its first-run dialog scan; the other two
 * fill the database with scanAsOnFirstRun and then launch. Results are read from dialog views,
 * toasts, notifications, the list adapter and a MyDBHandler the test builds. The Jukebox flags are
 * static and outlive a test, so setUp resets them first.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library scan: the first-run dialog, the drawer's Database Update, and new files found at start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {

    /**
     * JUnit makes a new folder before each test and deletes it after, so a scan sees only what
     * setUp and that test write.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The scanned folder; tests write later files under its "new" subfolder so they are unknown to
     * the first scan.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        // Flags the app raises and its screens clear; test methods share them.
        Jukebox.tracksUpdated = false;
        Jukebox.dbUpdateFinished = false;
        Jukebox.autoAddComplete = false;
        Jukebox.rebuildDrawer = false;
        // Alpha has three tracks, as an artist rating needs three rated tracks.
        music = tmp.newFolder("music");
        Host.mp3(music, "a1.mp3", "One", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a2.mp3", "Two", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a3.mp3", "Three", "Alpha", "Later", "2003", "Rock");
        Host.mp3(music, "b1.mp3", "Solo", "Beta", "Second", "2002", "Jazz");
        Host.grantStorage();
        Host.mediaStore(music);
    }

    @Test
    public void firstRunScansTheFolderAndListsIt() throws Exception {
        // Nothing is clicked before the wait below, so showing the first-run dialog on an empty
        // library is what starts the scan.
        Jukebox jukebox = Host.launch().get();
        Dialog firstRun = ShadowDialog.getLatestDialog();
        assertTrue(firstRun instanceof CustomDialogFirstRun);
        View done = firstRun.findViewById(R.id.btnDone);
        // Both conditions are needed: the Done button is enabled and the completion toast has been
        // shown, within 20 seconds.
        Host.waitFor(() -> done.isEnabled() && ShadowToast.showedToast("Database Update complete!"), 20000);
        // Four files were written in setUp, hence 4 tracks.
        assertEquals("4 tracks added.", ((TextView) firstRun.findViewById(R.id.txtInfo2)).getText().toString());
        assertEquals(View.GONE, firstRun.findViewById(R.id.layoutProgress).getVisibility());
        done.performClick();
        ListView list = jukebox.findViewById(R.id.listTracks);
        // The adapter is null until the list loads; 2 rows are the artists Alpha and Beta, since
        // the list opens on All Artists.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals("All Artists", jukebox.getSupportActionBar().getTitle().toString());
        assertEquals("Alpha", ((Artist) list.getAdapter().getItem(0)).getArtist());

        MyDBHandler db = new MyDBHandler(Host.app(), null, null, 1);
        ArrayList<Track> tracks = db.getAllTracks();
        assertEquals(4, tracks.size());
        Track solo = track(tracks, "Solo");
        // The five fields are joined with "|" so one assert checks them all and shows every field
        // when it fails.
        assertEquals("Beta|Second|2002|Jazz|" + new File(music, "b1.mp3").getAbsolutePath(),
                solo.getArtist() + "|" + solo.getAlbum() + "|" + solo.getYear() + "|" + solo.getGenre() + "|" + solo.getPath());
        // a1 and a2 share the album First (2), a3 alone is Later, and b1 is Second.
        assertEquals("First:2 Later:1 Second:1 ", albums(db));
        assertEquals("Alpha:3 Beta:1 ", artists(db));
        // The folder tree is built from the scanned tracks, not from the empty table the app started with.
        Host.drawerEntry(jukebox, "Folders");
        Host.waitFor(() -> "Browse Folders".equals(String.valueOf(jukebox.getSupportActionBar().getTitle()))
                && list.getAdapter().getCount() == 1, 10000);
        // All four files lie under the one music folder, so the tree has a single row counting all
        // four songs.
        assertEquals("Songs: 4", text(list, 0, R.id.txtNodeTrackCount));
    }

    @Test
    public void databaseUpdateFromTheDrawerRescansAndKeepsWhatIsChecked() throws Exception {
        // The library exists before launch, so the rating, play count and edit below land on
        // scanned rows.
        scanAsOnFirstRun();
        MyDBHandler db = new MyDBHandler(Host.app(), null, null, 1);
        ArrayList<Track> tracks = db.getAllTracks();
        // All three Alpha tracks get 4 stars, which gives Alpha the 4.0 artist rating checked
        // after the update.
        for (String title : new String[] {"One", "Two", "Three"}) db.saveRating(track(tracks, title), 4);
        // One now has 1 play; keepPlaycounts is switched off below, so the update must bring it
        // back to 0.
        db.updatePlayCount(track(tracks, "One"));
        Track solo = track(tracks, "Solo");
        solo.setTitle("Solo (live)");
        // The edited title must survive the rescan, tied to b1.mp3's path, because keepTrackEdits
        // stays on.
        db.updateTrack(solo);
        Jukebox jukebox = Host.launch().get();
        // The start's own look for new files (none yet) ends before the new file is written.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both the running count and the queue must be empty; a task still queued could start
        // later and find c1.mp3 first.
        Host.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        Host.mp3(new File(music, "new"), "c1.mp3", "Fresh", "Gamma", "Third", "2004", "Pop");

        Host.drawerEntry(jukebox, "Database Update");
        // Gives the main looper time to show the dialog the drawer entry opens.
        Host.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDbUpdateDialog);
        // One click turns keepPlaycounts off; the intent check below shows the other two options
        // start checked.
        dialog.findViewById(R.id.chkKeepPlaycounts).performClick();
        dialog.findViewById(R.id.btnStart).performClick();
        // Robolectric records started services without running them, so the test takes the intent
        // and runs the service itself.
        Intent intent = Host.shadowApp().getNextStartedService();
        assertEquals(DbUpdateService.class.getName(), intent.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra makes the check
        // fail.
        assertEquals("false true true", intent.getBooleanExtra("keepPlaycounts", true) + " "
                + intent.getBooleanExtra("keepTrackEdits", false) + " " + intent.getBooleanExtra("keepRatings", false));

        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        DbUpdateService service = Robolectric.buildService(DbUpdateService.class, intent).create().startCommand(0, 1).get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (!ShadowToast.showedToast("Database Update complete!")) {
            // Short steps, so each 500 ms notification refresh is seen before the next one.
            for (Notification n : notifications.getAllNotifications()) {
                // Every notification showing in this round is recorded, so seen keeps progress
                // texts that are replaced or cancelled later.
                seen.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle(100);
            // The sleep gives background threads real time between short main-looper steps.
            Thread.sleep(10);
        }
        // Counting starts afresh (not at the first scan's count), and the end clears the notification.
        assertTrue(seen.toString(), seen.contains("Update Progress: Processing Track 5 of 5"));
        assertEquals(0, notifications.size());
        // The artist phase's bar has its total and reaches it.
        assertEquals(3, service.totalArtists);
        assertEquals(3, service.artistCount);

        tracks = db.getAllTracks();
        assertEquals(5, tracks.size());
        // 0 because keepPlaycounts was off; the rating of 4 was kept.
        assertEquals(0, track(tracks, "One").getPlayCount());
        assertEquals(4, track(tracks, "One").getRating());
        assertEquals(new File(music, "b1.mp3").getAbsolutePath(), track(tracks, "Solo (live)").getPath());
        ArrayList<Track> recent = db.getRecentlyAdded();
        // Only c1.mp3 is new to this update, so Recently Added holds just Fresh.
        assertEquals(1, recent.size());
        assertEquals("Fresh", recent.get(0).getTitle());
        assertEquals("Alpha:3 Beta:1 Gamma:1 ", artists(db));
        Artist alpha = db.getAllArtists().get(0);
        // The average of three ratings of 4 is 4.0; Alpha comes first in the artist list.
        assertEquals(4.0f, alpha.getRating(), 0.01f);
        assertEquals(0, alpha.getPlayCount());

        // The drawer's counts and the folder tree follow the update.
        DrawerLayout drawer = jukebox.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        Host.idle(1000);
        RecyclerView drawerList = jukebox.findViewById(R.id.drawerlist);
        // The header's view holder exists only once laid out at the top, so the list is scrolled
        // and idled first.
        drawerList.scrollToPosition(0);
        Host.idle(500);
        View header = drawerList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Songs: 5", ((TextView) header.findViewById(R.id.txtTrackCnt)).getText().toString());
        assertEquals("Artists: 3", ((TextView) header.findViewById(R.id.txtArtistCnt)).getText().toString());
        ListView list = jukebox.findViewById(R.id.listTracks);
        Host.drawerEntry(jukebox, "Folders");
        Host.waitFor(() -> "Browse Folders".equals(String.valueOf(jukebox.getSupportActionBar().getTitle()))
                && list.getAdapter().getCount() == 1, 10000);
        assertEquals("Songs: 5", text(list, 0, R.id.txtNodeTrackCount));
    }

    @Test
    public void newFilesAreAddedWhenTheAppStarts() throws Exception {
        scanAsOnFirstRun();
        // Written after the scan and before launch, so only the start-up check can find it.
        Host.mp3(new File(music, "new"), "c1.mp3", "Fresh", "Gamma", "Third", "2004", "Pop");
        Host.launch();
        Host.waitFor(() -> ShadowToast.showedToast("1 new song(s) added to database. See Recently Added Tracks for details."), 10000);
        MyDBHandler db = new MyDBHandler(Host.app(), null, null, 1);
        assertEquals(5, db.getAllTracks().size());
        ArrayList<Track> recent = db.getRecentlyAdded();
        // After a first run every track is recently added; the new one joins them.
        assertEquals(5, recent.size());
        // The newest track is first.
        assertEquals("Fresh", recent.get(0).getTitle());
        assertEquals("Alpha:3 Beta:1 Gamma:1 ", artists(db));
    }

    /** The scan the first-run dialog starts, run before the app is launched. */
    private void scanAsOnFirstRun() throws Exception {
        // Starts the service the way the first-run dialog does, with play counts kept and the
        // first-run flag set.
        Host.app().startService(new Intent(Host.app(), DbUpdateService.class)
                .putExtra("keepPlaycounts", true).putExtra("firstRun", true));
        // Runs the service that startService only recorded.
        Host.runStartedServices();
        Host.waitFor(() -> Jukebox.dbUpdateFinished, 20000);
        // Cleared after the wait, so the flag no longer reports this scan once the test goes on.
        Jukebox.dbUpdateFinished = false;
    }

    /**
     * Returns the first track with exactly this title; an AssertionError names a missing title
     * instead of a later NullPointerException.
     */
    private static Track track(List<Track> tracks, String title) {
        for (Track t : tracks) if (t.getTitle().equals(title)) return t;
        throw new AssertionError("no track " + title);
    }

    private static String albums(MyDBHandler db) {
        StringBuilder s = new StringBuilder();
        // Each album becomes "title:count " in the order getAlbums returns, so the string keeps a
        // trailing space.
        for (Album a : db.getAlbums()) s.append(a.getAlbumTitle()).append(':').append(a.getCount()).append(' ');
        return s.toString();
    }

    private static String artists(MyDBHandler db) {
        StringBuilder s = new StringBuilder();
        // Each artist becomes "name:trackCount ", in getAllArtists order.
        for (Artist a : db.getAllArtists()) s.append(a.getArtist()).append(':').append(a.getTrackCount()).append(' ');
        return s.toString();
    }

    private static String text(ListView list, int row, int id) {
        // Asks the adapter for the row with no view to reuse and reads one TextView from it.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
