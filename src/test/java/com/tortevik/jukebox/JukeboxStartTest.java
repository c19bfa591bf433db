/*
 * Checks how Jukebox starts under Robolectric, using Host to stand in for the device. With storage
 * granted and two tagged MP3s in the media store, the first start shows the first-run dialog,
 * scans, and lists both artists, and a second start lists them again without a new dialog. Without
 * storage, launch requests the permission first and shows the first-run dialog only after the
 * grant arrives.
 */
package com.tortevik.jukebox;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.ListView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JukeboxStartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstRunScansThenListsAllArtistsAndALaterStartOpensOnThem() throws Exception {
        File music = tmp.newFolder("music");
        // Two files with different artists, so the artist list ends with exactly 2 rows.
        Host.mp3(music, "a.mp3", "Song A", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "b.mp3", "Song B", "Beta", "Second", "2002", "Jazz");
        Host.grantStorage();
        // Must come before launch: the first-run scan reads the media-store provider registered
        // here over this folder.
        Host.mediaStore(music);
        Jukebox jukebox = Host.launch().get();
        Dialog firstRun = ShadowDialog.getLatestDialog();
        assertTrue(firstRun instanceof CustomDialogFirstRun);
        Host.finishFirstRun();
        ListView list = jukebox.findViewById(R.id.listTracks);
        // The list fills after the dialog closes; waitFor keeps ticking the looper and running
        // started services until both artists show.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals("All Artists", jukebox.getSupportActionBar().getTitle().toString());

        // A second start that showed another first-run dialog would raise this count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Same Application, so Host.launch keeps the MusicService bound by the first start.
        Jukebox later = Host.launch().get();
        ListView laterList = later.findViewById(R.id.listTracks);
        Host.waitFor(() -> laterList.getAdapter() != null && laterList.getAdapter().getCount() == 2, 10000);
        assertEquals("All Artists", later.getSupportActionBar().getTitle().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutStorageItAsksThenShowsTheFirstRunDialog() {
        // No grantStorage call here, so the start requests READ_EXTERNAL_STORAGE instead of
        // showing a dialog.
        Jukebox jukebox = Host.launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(jukebox).getLastRequestedPermission().requestedPermissions[0]);
        Host.grantStorage();
        // The test grants the permission, then delivers the result callback itself with request
        // code 0.
        jukebox.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogFirstRun);
    }
}
