/*
 * Exercises the playlist features on a two-track library, Song A by Alpha and Song B by Beta,
 * scanned on the app's first run. Each test drives the UI through drawer entries, song and
 * row-menu dialogs and the file picker. It then checks the result in two stores: app playlists
 * read through MyDBHandler, and device playlists read through JukeboxUtils. Tracks are compared as
 * lists of file paths (pathA, pathB), so order and repeats both show. The helpers find list rows
 * by the text of their first TextView, so tests name rows as the user sees them.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: saving the queue as a playlist, importing an .m3u file, the Playlists list with its
 * row menu, and Add to Playlist, for app (database) and device (media store) playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Holds the music folder; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Jukebox jukebox;
    private MyDBHandler db;
    private MusicService service;
    /**
     * Absolute paths of the two created files, which every playlist check compares against.
     */
    private String pathA, pathB;

    /** Two tracks, scanned on first run; the app's playlist statics reset. */
    @Before
    public void start() throws Exception {
        // These fields are static, so they are reset before each test to keep one test's playlist
        // state out of the next.
        Jukebox.clickedPlaylistName = "";
        Jukebox.showPlaylistDialog = false;
        Jukebox.playlistLoaded = false;
        Jukebox.playlistCreatorThreadFinished = false;
        Jukebox.prefsPlaylistPath = "";
        File music = tmp.newFolder("music");
        pathA = Host.mp3(music, "a.mp3", "Song A", "Alpha", "First", "2001", "Rock").getAbsolutePath();
        pathB = Host.mp3(music, "b.mp3", "Song B", "Beta", "Second", "2002", "Jazz").getAbsolutePath();
        Host.grantStorage();
        Host.mediaStore(music);
        jukebox = Host.launch().get();
        Host.finishFirstRun();
        service = Host.musicService;
        // A second handle on the app's database, used to seed and read tracks and playlists
        // directly.
        db = new MyDBHandler(jukebox, null, null, 1);
        // The first-run scan fills the database in the background, and the tests need both tracks
        // present before they start.
        Host.waitFor(() -> db.getAllTracks().size() == 2, 20000);
    }

    @Test
    public void saveQueueFromDrawerStoresTheQueueAsANamedPlaylist() throws Exception {
        // The queue order A, B is the order the saved playlist must keep.
        service.addManyTracksToQueue(db.getAllTracks());
        Host.drawerEntry(jukebox, "Save Queue");
        // An empty name is refused with a toast and stores nothing.
        saveAs("");
        assertTrue(ShadowToast.showedToast("No name entered. Try Again."));
        assertEquals(0, db.getPlaylists().size());

        Host.drawerEntry(jukebox, "Save Queue");
        saveAs("Road Trip");
        // The save completes asynchronously, so the stored playlist is polled until it matches.
        Host.waitFor(() -> paths(db.loadPlaylist("Road Trip")).equals(Arrays.asList(pathA, pathB)), 10000);
    }

    @Test
    public void manageQueueSaveWritesADevicePlaylist() throws Exception {
        service.addManyTracksToQueue(db.getAllTracks());
        jukebox.findViewById(R.id.layoutTabManageQueue).performClick();
        Intent intent = shadowOf(jukebox).getNextStartedActivity();
        // Manage Queue is started by intent, so the activity is built from the intent that Jukebox
        // asked for.
        ManageQueue manageQueue = Robolectric.buildActivity(ManageQueue.class, intent).setup().get();
        View save = manageQueue.findViewById(R.id.imgBtnSaveQueue);
        Host.waitFor(save::isEnabled, 10000);
        save.performClick();
        saveAs("Phone Mix");
        Host.waitFor(() -> ShadowToast.showedToast("Playlist created"), 10000);
        // Saving from Manage Queue makes a device playlist rather than an app one, and it reads
        // back in queue order.
        assertEquals(Arrays.asList(pathA, pathB), paths(JukeboxUtils.loadSystemPlaylist(jukebox, "Phone Mix")));
    }

    @Test
    public void loadPlaylistImportsTheStoredTracksAnM3uNames() throws Exception {
        // The picker starts at external storage; Mix.m3u names b.mp3 under another folder and
        // gone.mp3, which was never scanned, and sits beside a file that is not a playlist.
        File lists = new File(Environment.getExternalStorageDirectory(), "lists");
        write(new File(lists, "Mix.m3u"), "#EXTM3U\n/sdcard/Music/b.mp3\n/sdcard/Music/gone.mp3\n");
        write(new File(lists, "notes.doc"), "not a playlist");

        Host.drawerEntry(jukebox, "Load Playlist");
        Dialog picker = ShadowDialog.getLatestDialog();
        // Cancel closes the picker and shows a toast.
        picker.findViewById(R.id.btnCancel).performClick();
        assertFalse(picker.isShowing());
        assertTrue(ShadowToast.showedToast("Canceled."));

        Host.drawerEntry(jukebox, "Load Playlist");
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.listFiles);
        clickRow(files, "lists");
        // Inside lists, only the .m3u file is offered.
        assertEquals(Arrays.asList("Mix.m3u"), rowTexts(files));
        // Back returns to the parent folder, where lists shows again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBack).performClick();
        assertTrue(rowTexts(files).contains("lists"));
        clickRow(files, "lists");
        clickRow(files, "Mix.m3u");

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Host.waitFor(() -> shadowOf(progress).hasBeenDismissed(), 10000);
        assertTrue(ShadowToast.showedToast("Playlist: Mix created."));
        // Only b.mp3 makes it into Mix, matched to the scanned pathB although its folder differs;
        // gone.mp3 is left out, and the playlist takes the file name without .m3u.
        assertEquals(Arrays.asList(pathB), paths(db.loadPlaylist("Mix")));
    }

    @Test
    public void aFailedImportClosesTheProgressDialog() throws Exception {
        // The file sits in the picker's starting folder, so it is one tap away.
        write(new File(Environment.getExternalStorageDirectory(), "Mix.m3u"), "b.mp3\n");
        // Another connection holds the database's write lock, so the import's writes fail.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(jukebox.getDatabasePath("Jukebox.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A non-exclusive transaction takes SQLite's reserved lock, so other connections can still
        // read but cannot begin writing.
        other.beginTransactionNonExclusive();
        try {
            Host.drawerEntry(jukebox, "Load Playlist");
            clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listFiles), "Mix.m3u");
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Even when the writes fail, the progress dialog is dismissed, and the toast names the
            // file with its extension.
            Host.waitFor(() -> shadowOf(progress).hasBeenDismissed(), 15000);
            assertTrue(ShadowToast.showedToast("Playlist: Mix.m3u could not be loaded."));
        } finally {
            // Ending the transaction without marking it successful rolls it back and releases the
            // lock before the database is used again.
            other.endTransaction();
            other.close();
        }
    }

    @Test
    public void appPlaylistRowMenuSetsAddsRenamesAndDeletes() throws Exception {
        // Road is an app playlist of both tracks; Phone is a device playlist holding Song A alone.
        db.createPlaylist("Road", db.getAllTracks());
        JukeboxUtils.createSystemPlaylist(jukebox, new ArrayList<>(db.getAllTracks().subList(0, 1)), "Phone");
        Host.drawerEntry(jukebox, "Playlists");
        ListView list = jukebox.findViewById(R.id.listTracks);
        // Both kinds share one list, with Phone first; row 1, Road, shows its 2 songs.
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Phone", "Road")), 10000);
        assertEquals("Songs: 2", ((TextView) Host.row(list, 1).findViewById(R.id.txtTrackCount)).getText().toString());

        // Tapping a playlist row lists its tracks and titles the action bar with the playlist
        // name.
        clickRow(list, "Road");
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Song A", "Song B")), 10000);
        assertEquals("Playlist: Road", jukebox.getSupportActionBar().getTitle().toString());

        Host.drawerEntry(jukebox, "Playlists");
        Host.waitFor(() -> rowTexts(list).contains("Road"), 10000);
        // Set as Queue replaces the queue with A, B and starts playing A.
        rowMenu(list, "Road", R.id.btnSetAsQueue);
        assertEquals(Arrays.asList(pathA, pathB), paths(service.getQueue()));
        Host.waitFor(() -> service.isPng() && service.getCurrentlyPlayingSong().getPath().equals(pathA), 10000);
        // Add to Queue appends and keeps repeats: A, B, A, B.
        rowMenu(list, "Road", R.id.btnAddToQueue);
        assertEquals(Arrays.asList(pathA, pathB, pathA, pathB), paths(service.getQueue()));

        // Rename keeps the same tracks under the new name.
        rowMenu(list, "Road", R.id.btnRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtListName)).setText("Trip");
        rename.findViewById(R.id.btnOk).performClick();
        assertTrue(ShadowToast.showedToast("Playlist renamed."));
        assertEquals(Arrays.asList(pathA, pathB), paths(db.loadPlaylist("Trip")));

        Host.drawerEntry(jukebox, "Playlists");
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Phone", "Trip")), 10000);
        // Delete asks for confirmation; after Yes no app playlist is left, and Phone, a device
        // playlist, is not counted by getPlaylists.
        rowMenu(list, "Trip", R.id.btnDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(ShadowToast.showedToast("Trip deleted."));
        assertEquals(0, db.getPlaylists().size());
    }

    @Test
    public void devicePlaylistRowMenuAddsToAnEmptyQueueAndPlaysRenamesAndDeletes() throws Exception {
        // Phone holds both tracks, so a queue filled from it must read A, B.
        JukeboxUtils.createSystemPlaylist(jukebox, db.getAllTracks(), "Phone");
        Host.drawerEntry(jukebox, "Playlists");
        ListView list = jukebox.findViewById(R.id.listTracks);
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Phone")), 10000);
        clickRow(list, "Phone");
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Song A", "Song B")), 10000);

        Host.drawerEntry(jukebox, "Playlists");
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Phone")), 10000);
        // Added to an empty queue, the playlist starts playing its first track.
        rowMenu(list, "Phone", R.id.btnAddToQueue);
        Host.waitFor(() -> service.isPng() && service.getCurrentlyPlayingSong().getPath().equals(pathA), 10000);
        assertEquals(Arrays.asList(pathA, pathB), paths(service.getQueue()));

        rowMenu(list, "Phone", R.id.btnRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtListName)).setText("Pocket");
        rename.findViewById(R.id.btnOk).performClick();
        // Renaming a device playlist keeps its tracks, now found under the new name.
        assertEquals(Arrays.asList(pathA, pathB), paths(JukeboxUtils.loadSystemPlaylist(jukebox, "Pocket")));

        Host.drawerEntry(jukebox, "Playlists");
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Pocket")), 10000);
        rowMenu(list, "Pocket", R.id.btnDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(ShadowToast.showedToast("Pocket deleted."));
        // After deletion no device playlist is left.
        assertEquals(0, JukeboxUtils.getSystemPlaylists(jukebox).size());
    }

    @Test
    public void addToPlaylistAddsTheTrackToAListedOrNewPlaylistAndRefusesARepeat() throws Exception {
        // Road holds only Song B and Phone only Song A, so Song A is new to Road but a repeat in
        // Phone.
        db.createPlaylist("Road", new ArrayList<>(db.getAllTracks().subList(1, 2)));
        JukeboxUtils.createSystemPlaylist(jukebox, new ArrayList<>(db.getAllTracks().subList(0, 1)), "Phone");
        Host.drawerEntry(jukebox, "Playlists");
        ListView list = jukebox.findViewById(R.id.listTracks);
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Phone", "Road")), 10000);
        clickRow(list, "Phone");
        // Phone's list shows the single row Song A, which the helper taps.
        Host.waitFor(() -> rowTexts(list).equals(Arrays.asList("Song A")), 10000);

        addToPlaylist(list, "Road", "");
        assertTrue(ShadowToast.showedToast("'Song A' added to playlist: Road"));
        // Road now reads pathA, then pathB.
        assertEquals(Arrays.asList(pathA, pathB), paths(db.loadPlaylist("Road")));
        addToPlaylist(list, "Road", "");
        assertTrue(ShadowToast.showedToast("'Song A' is already in playlist: Road"));

        addToPlaylist(list, "Phone", "");
        assertTrue(ShadowToast.showedToast("'Song A' is already in playlist: Phone"));
        // With no listed row chosen, the typed name Fresh makes a new device playlist holding only
        // Song A.
        addToPlaylist(list, null, "Fresh");
        assertTrue(ShadowToast.showedToast("'Song A' added to new playlist: Fresh"));
        assertEquals(Arrays.asList(pathA), paths(JukeboxUtils.loadSystemPlaylist(jukebox, "Fresh")));
    }

    // ----- helpers -----

    /** Taps the song row, then the song dialog's Add to Playlist, then a listed playlist or a typed name, then Add. */
    private void addToPlaylist(ListView list, String listed, String typed) throws Exception {
        // Tapping the song row opens the song dialog, whose Add to Playlist opens the playlist
        // picker.
        clickRow(list, "Song A");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddToPlaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogAddToPlaylist);
        ListView playlists = dialog.findViewById(R.id.listPlaylists);
        // The first two rows must be the seeded Phone and Road; any rows after them are not
        // checked.
        assertEquals(Arrays.asList("Phone", "Road"), rowTexts(playlists).subList(0, 2));
        if (listed != null) clickRow(playlists, listed);
        ((EditText) dialog.findViewById(R.id.edtNewPlaylist)).setText(typed);
        Host.idle(500);
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    private void saveAs(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogSaveAs);
        ((EditText) dialog.findViewById(R.id.edtListName)).setText(name);
        dialog.findViewById(R.id.btnOk).performClick();
        Host.idle(500);
    }

    /** Opens a Playlists row's menu (imgbtnPlaylistDialog) and presses one of its buttons. */
    private void rowMenu(ListView list, String name, int button) {
        // indexOf finds the row by its first text; the row's own menu button opens the playlist
        // dialog, which is given a second to appear.
        Host.row(list, rowTexts(list).indexOf(name)).findViewById(R.id.imgbtnPlaylistDialog).performClick();
        Host.idle(1000);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof CustomDialogPlaylistClass);
        menu.findViewById(button).performClick();
        Host.idle(500);
    }

    /** The first TextView of each row, as the list shows it. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list, so waitFor can poll before loading
        // finishes.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(Host.firstText(Host.row(list, i)));
        }
        return texts;
    }

    private static void clickRow(ListView list, String text) {
        int position = rowTexts(list).indexOf(text);
        // The failure message lists the rows that are present, for when the wanted one is missing.
        assertTrue("no row " + text + " in " + rowTexts(list), position >= 0);
        // The click goes through the ListView so its item-click listener receives the row view,
        // position and id.
        list.performItemClick(Host.row(list, position), position, list.getItemIdAtPosition(position));
        Host.idle(500);
    }

    private static List<String> paths(List<Track> tracks) {
        List<String> paths = new ArrayList<>();
        for (Track track : tracks) paths.add(track.getPath());
        return paths;
    }

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent folders, such as lists; try-with-resources closes the writer.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
