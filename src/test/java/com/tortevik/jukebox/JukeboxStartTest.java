package com.tortevik.jukebox;

import android.app.Dialog;
import android.widget.ListView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JukeboxStartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstRunScansThenListsAllArtists() throws Exception {
        File music = tmp.newFolder("music");
        Host.mp3(music, "a.mp3", "Song A", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "b.mp3", "Song B", "Beta", "Second", "2002", "Jazz");
        Host.grantStorage();
        Host.mediaStore(music);
        Jukebox jukebox = Host.launch().get();
        Dialog firstRun = ShadowDialog.getLatestDialog();
        assertTrue(firstRun instanceof CustomDialogFirstRun);
        Host.waitFor(() -> firstRun.findViewById(R.id.btnDone).isEnabled(), 20000);
        firstRun.findViewById(R.id.btnDone).performClick();
        ListView list = jukebox.findViewById(R.id.listTracks);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals("All Artists", jukebox.getSupportActionBar().getTitle().toString());
    }
}
