/*
 * Robolectric tests drive the Now Playing screen against a MusicService playing three generated
 * MP3 files, each given three minutes of media info. playAQueue writes and tags the files, starts
 * a local web server for lyrics pages and failure reports, points the app at it through system
 * properties, launches Jukebox, finishes the first run and queues the tracks. openNowPlaying taps
 * Jukebox's now-playing bar and builds the NowPlaying activity from the intent it sends. Tests
 * then check the details, art, seek bar, lyrics, rating, track editor and the taps that open lists
 * back in Jukebox. The server is stopped after each test.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import standin.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Now Playing, opened from Jukebox's now-playing bar while MusicService plays a queue of three
 * tracks: "It's Late (Live)" (with a picture), "Paper Moon" (with a lyrics tag), both by
 * "Red & Blue", then "Lost Song" by "Grey". Lyrics pages and the failure reports go to the
 * stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private WebServer web;
    private File lyricsDir, cover, moon;
    private ActivityController<Jukebox> jukeboxController;
    private Jukebox jukebox;
    private MyDBHandler db;

    @Before
    public void playAQueue() throws Exception {
        // Static flags carry over between tests, so they are reset first.
        Jukebox.showLyrics = false;
        NowPlaying.trackEdited = false;
        lyricsDir = tmp.newFolder("lyrics");
        // Serves lyrics pages from lyricsDir and keeps the bodies posted to it for received() to
        // read.
        web = new WebServer(0, lyricsDir, tmp.newFolder("posts"), null, null).start();
        // Both the lyrics root and the web root point at this server; test 3 later changes the
        // lyrics root.
        System.setProperty("jukebox.lyricsRoot", web.baseUrl());
        System.setProperty("jukebox.webRoot", web.baseUrl());

        File music = tmp.newFolder("music");
        // The 7 by 5 PNG put in the tag is the size showsThePlayingTracksDetailsArtAndControls
        // checks on screen.
        cover = retag(Host.mp3(music, "cover.tmp", "It's Late (Live)", "Red & Blue", "Night Songs", "1999", "Rock"), "cover.mp3", png(7, 5), null);
        // The lyrics tag text is what the lyrics tab shows for Paper Moon.
        moon = retag(Host.mp3(music, "moon.tmp", "Paper Moon", "Red & Blue", "Night Songs", "1999", "Rock"), "moon.mp3", null, "Moon of paper");
        File lost = Host.mp3(music, "lost.mp3", "Lost Song", "Grey", "Other Days", "2005", "Jazz");
        Host.grantStorage();
        Host.mediaStore(music);
        for (File f : new File[] {cover, moon, lost}) {   // three minutes each, so playback can be watched
            // 180000 ms is the 3:00 total duration; the second argument, 0, is the preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }

        jukeboxController = Host.launch();
        jukebox = jukeboxController.get();
        Host.finishFirstRun();
        db = new MyDBHandler(jukebox, null, null, 1);
        // Waits until the first-run scan has stored all three files.
        Host.waitFor(() -> db.getAllTracks().size() == 3, 10000);

        // Queued as the song dialog's "add to queue" does: the first track added starts playing.
        for (String title : new String[] {"It's Late (Live)", "Paper Moon", "Lost Song"}) {
            Host.musicService.addTrackToQueue(track(title), false);
            // Only the first track added starts playback; the other two are just queued.
            if (Host.musicService.getQueueSize() == 1) Host.musicService.playSong();
        }
    }

    @After
    public void stopWeb() {
        web.stop();
    }

    @Test
    public void showsThePlayingTracksDetailsArtAndControls() throws Exception {
        NowPlaying np = openNowPlaying().get();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - It's Late (Live)"), 10000);
        assertEquals("Red & Blue", text(np, R.id.txtArtist));
        assertEquals("Night Songs", text(np, R.id.txtAlbum));
        assertEquals("1999", text(np, R.id.txtYear));
        assertEquals("Rock", text(np, R.id.txtGenre));
        // 180000 ms is 3 minutes and 0 seconds.
        assertEquals("3:00", text(np, R.id.txtTotalDuration));
        Bitmap art = ((BitmapDrawable) np.findViewById(R.id.imgAlbumArt).getBackground()).getBitmap();
        assertEquals(7, art.getWidth());
        assertEquals(5, art.getHeight());

        // The bar follows playback, and dragging it to the middle moves playback there.
        SeekBar bar = np.findViewById(R.id.seekBar);
        // Waits for playback to move the bar before dragging it.
        Host.waitFor(() -> bar.getProgress() > 0, 15000);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 50 on the bar maps to half of 180000 ms, so playback must reach 90000 ms.
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        Host.waitFor(() -> Host.musicService.getPosn() >= 90000, 5000);
        // 90000 ms is 1:30, so the current time reads 1:3x.
        Host.waitFor(() -> text(np, R.id.txtCurrentDuration).startsWith("1:3"), 5000);

        np.findViewById(R.id.imgbtnPlayPause).performClick();
        // The first click pauses and the second resumes.
        assertFalse(Host.musicService.isPlaying());
        np.findViewById(R.id.imgbtnPlayPause).performClick();
        assertTrue(Host.musicService.isPlaying());

        // The next track has no picture: the placeholder is shown.
        np.findViewById(R.id.imgbtnPlaynext).performClick();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - Paper Moon"), 10000);
        Bitmap placeholder = BitmapFactory.decodeResource(np.getResources(), Jukebox.theme.getAaPlaceholder());
        Bitmap shown = ((BitmapDrawable) np.findViewById(R.id.imgAlbumArt).getBackground()).getBitmap();
        assertEquals(placeholder.getWidth(), shown.getWidth());
        // Sizes are compared because the placeholder is decoded afresh and is not the same Bitmap.
        assertEquals(placeholder.getHeight(), shown.getHeight());
        assertEquals(View.GONE, np.findViewById(R.id.imgLyricsAlbumArt).getVisibility());
        np.findViewById(R.id.imgbtnPlayprev).performClick();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - It's Late (Live)"), 10000);
        // A track with art after one without shows its art on the lyrics tab again.
        assertEquals(View.VISIBLE, np.findViewById(R.id.imgLyricsAlbumArt).getVisibility());
        assertEquals(7, ((BitmapDrawable) ((ImageView) np.findViewById(R.id.imgLyricsAlbumArt)).getDrawable()).getBitmap().getWidth());

        np.findViewById(R.id.imgbtnNpShuffle).performClick();
        assertTrue(ShadowToast.showedToast("Queue Shuffled"));
        // Shuffling keeps the playing track at position 0.
        assertEquals(0, Host.musicService.getPlayingPos());
        assertEquals("It's Late (Live)", Host.musicService.getQueue().get(0).getTitle());

        SlidingUpPanelLayout panel = np.findViewById(R.id.sliding_layout);
        np.findViewById(R.id.btnExpand).performClick();
        slidesTo(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        np.findViewById(R.id.imgbtnCollapse).performClick();
        // The expand button opens the panel and the collapse button hides it; each state is
        // reached only after the slide runs.
        slidesTo(panel, SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Test
    public void lyricsComeFromTheWebPageTheTagAndThenTheSavedCopy() throws Exception {
        // The page name is the one the app looks up for "Red & Blue" and "It's Late (Live)": lower
        // case, "&" as "and", punctuation dropped, words joined by hyphens.
        File page = new File(lyricsDir, "red-and-blue-its-late-live.txt");
        Files.write(page.toPath(), "Late again\nthe lights are low\n".getBytes(StandardCharsets.UTF_8));
        NowPlaying np = openNowPlaying().get();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - It's Late (Live)"), 10000);

        np.findViewById(R.id.layoutTabLyrics).performClick();
        Host.waitFor(() -> text(np, R.id.txtLyrics).contains("the lights are low"), 15000);
        assertTrue(text(np, R.id.txtLyrics).startsWith("Late again"));
        // The fetched text is also stored in the database under the file's path.
        assertTrue(db.getLyrics(cover.getAbsolutePath()).contains("the lights are low"));

        np.findViewById(R.id.imgbtnPlaynext).performClick();
        // Paper Moon's text comes from its tag, not the web.
        Host.waitFor(() -> text(np, R.id.txtLyrics).equals("Moon of paper"), 15000);

        // The page is gone now; the copy saved in the database is shown.
        assertTrue(page.delete());
        np.findViewById(R.id.imgbtnPlayprev).performClick();
        // With the page gone, the text can only come from the copy saved at the first fetch.
        Host.waitFor(() -> text(np, R.id.txtLyrics).contains("the lights are low"), 15000);
    }

    @Test
    public void aFailedLyricsFetchShowsTheErrorAndReportsIt() throws Exception {
        NowPlaying np = openNowPlaying().get();
        np.findViewById(R.id.imgbtnPlaynext).performClick();
        np.findViewById(R.id.imgbtnPlaynext).performClick();
        // Two clicks skip to the third track, which has no page on the server.
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Grey - Lost Song"), 10000);

        // The stand-in has no page for this track.
        np.findViewById(R.id.layoutTabLyrics).performClick();
        Host.waitFor(() -> text(np, R.id.txtLyrics).contains("Unable to load lyrics"), 15000);
        Host.waitFor(() -> received().size() == 1, 10000);
        JSONObject report = received().get(0);
        assertEquals("Grey", report.getString("artistName"));
        assertEquals("Lost Song", report.getString("title"));
        // The report names the URL that failed: the server base plus "/grey-lost-song-lyrics".
        assertEquals(web.baseUrl() + "/grey-lost-song-lyrics", report.getString("failURL"));
        assertEquals(Jukebox.usageData.getUserId(), report.getString("userId"));

        // A page that has no lyrics in it is a failure too.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            byte[] body = "<html><body><div class=\"song\">Lyrics will be added soon</div></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        try {
            System.setProperty("jukebox.lyricsRoot", "http://127.0.0.1:" + site.getAddress().getPort());
            np.findViewById(R.id.layoutTabLyrics).performClick();
            // Clicking the tab clears the text at once, before the fetch ends.
            assertEquals("", text(np, R.id.txtLyrics));
            Host.waitFor(() -> received().size() == 2, 15000);
            assertTrue(received().get(1).getString("failURL").startsWith("http://127.0.0.1:" + site.getAddress().getPort() + "/"));
            Host.waitFor(() -> text(np, R.id.txtLyrics).contains("Unable to load lyrics"), 5000);
        } finally {
            // Stopped with no delay, in finally, so a failed assert does not leave the port open.
            site.stop(0);
        }
    }

    @Test
    public void tappingArtistAlbumYearOrGenreOpensItsListInJukebox() throws Exception {
        List<String> tracks = new ArrayList<>();
        tracks.add("It's Late (Live)");
        tracks.add("Paper Moon");
        // Each row holds the view to tap, the text it must show, and the rows the list in Jukebox
        // must then show.
        Object[][] taps = {
                {R.id.txtArtist, "Red & Blue", tracks},
                {R.id.txtAlbum, "Night Songs", tracks},
                {R.id.txtYear, "1999", tracks},
                {R.id.txtGenre, "Rock", java.util.Collections.singletonList("Red & Blue")}};
        for (Object[] tap : taps) {
            ActivityController<NowPlaying> controller = openNowPlaying();
            NowPlaying np = controller.get();
            int id = (Integer) tap[0];
            String value = (String) tap[1];
            Host.waitFor(() -> text(np, id).equals(value), 10000);
            np.findViewById(id).performClick();
            // The tap must close Now Playing.
            assertTrue(np.isFinishing());
            controller.pause().stop().destroy();
            // Now Playing is torn down and Jukebox brought back, as when returning to it.
            jukeboxController.restart().resume();
            Host.waitFor(() -> value.equals(String.valueOf(jukebox.getSupportActionBar().getTitle())), 10000);
            // The tapped value is the assert message, naming the row that failed.
            assertEquals(value, tap[2], rows(jukebox.findViewById(R.id.listTracks)));
        }
    }

    @Test
    public void theRatingItemSavesTheStarsGiven() throws Exception {
        NowPlaying np = openNowPlaying().get();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - It's Late (Live)"), 10000);
        shadowOf(np).clickMenuItem(R.id.action_ratetrack);
        Dialog stars = ShadowDialog.getLatestDialog();
        assertTrue(stars instanceof CustomDialogRating);
        stars.findViewById(R.id.imgbtnFourStar).performClick();
        // Cancelling closes the star dialog after the tap.
        stars.cancel();
        // The rating is read back from the database, not from the dialog.
        assertEquals(4, track("It's Late (Live)").getRating());
    }

    @Test
    public void theTrackEditorSavesTheNewTagsAndRecountsBothArtists() throws Exception {
        NowPlaying np = openNowPlaying().get();
        np.findViewById(R.id.imgbtnPlaynext).performClick();
        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Red & Blue - Paper Moon"), 10000);

        np.findViewById(R.id.imgbtnTrackEditor).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof CustomDialogTrackEditor);
        ((EditText) editor.findViewById(R.id.edtTitle)).setText("Paper Sun");
        ((EditText) editor.findViewById(R.id.edtArtist)).setText("Grey");
        ((EditText) editor.findViewById(R.id.edtAlbum)).setText("Other Days");
        ((EditText) editor.findViewById(R.id.edtYear)).setText("2005");
        ((EditText) editor.findViewById(R.id.edtGenre)).setText("Jazz");
        editor.findViewById(R.id.btnSave).performClick();

        Host.waitFor(() -> text(np, R.id.txtSongTitle).equals("Grey - Paper Sun"), 10000);
        assertTrue(ShadowToast.showedToast("Track edited."));
        // The screen shows all four new fields after saving.
        assertEquals("Grey Other Days 2005 Jazz", text(np, R.id.txtArtist) + " " + text(np, R.id.txtAlbum) + " "
                + text(np, R.id.txtYear) + " " + text(np, R.id.txtGenre));
        Track saved = track("Paper Sun");
        assertEquals(moon.getAbsolutePath(), saved.getPath());
        assertEquals("Grey Other Days 2005 Jazz", saved.getArtist() + " " + saved.getAlbum() + " " + saved.getYear() + " " + saved.getGenre());
        for (Artist artist : db.getAllArtists()) {
            // Grey now has Lost Song and Paper Sun (2), and Red & Blue keeps only It's Late (Live)
            // (1), so both artists were recounted.
            assertEquals(artist.getArtist(), artist.getArtist().equals("Grey") ? 2 : 1, artist.getTrackCount());
        }
    }

    @Test
    public void aTagTheLibraryCannotWriteBelowKitKatLeavesTheFileAndIsNotReportedAsSaved() throws Exception {
        // an ID3v2.2 tag, whose year frame mp3agic reads but cannot write back, and an ID3v1 tag
        Mp3File plain = new Mp3File(Host.mp3(tmp.newFolder("old"), "plain.mp3", "Old", "Grey", "Other Days", "2005", "Jazz"));
        // The file keeps only an empty ID3v1 tag.
        plain.removeId3v2Tag();
        plain.setId3v1Tag(new ID3v1Tag());
        File old = tmp.newFile("old.mp3");
        plain.save(old.getAbsolutePath());
        byte[] frames = {'T', 'T', '2', 0, 0, 4, 0, 'O', 'l', 'd', 'T', 'Y', 'E', 0, 0, 5, 0, '2', '0', '0', '5', 0, 0, 0, 0};
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The header and frames come before the saved file's bytes; tagged keeps the whole result
        // to compare after saving.
        tagged.write(new byte[] {'I', 'D', '3', 2, 0, 0, 0, 0, 0, (byte) frames.length});
        tagged.write(frames);
        tagged.write(Files.readAllBytes(old.toPath()));
        Files.write(old.toPath(), tagged.toByteArray());
        Track track = track("Lost Song");
        // The editor gets a stored track pointed at this file.
        track.setPath(old.getAbsolutePath());

        CustomDialogTrackEditor editor = new CustomDialogTrackEditor(jukebox, track, db);
        editor.show();
        editor.edtTitle.setText("Older");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 18 for the save click and restored in finally, so later tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            editor.btnSave.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The file's bytes must be exactly as written before the save.
        assertTrue(Arrays.equals(tagged.toByteArray(), Files.readAllBytes(old.toPath())));
        // The message is also the assert text, so a failure shows what was reported.
        assertFalse(NowPlaying.trackEditorResultMessage, NowPlaying.trackEditorResultMessage.contains("File tag updated"));
    }

    // ---- helpers ----

    /** Taps the now-playing bar and starts the Now Playing screen it asks for; Jukebox goes to the background. */
    private ActivityController<NowPlaying> openNowPlaying() throws Exception {
        // The tap asks for the NowPlaying activity; Robolectric only records the intent.
        jukebox.layoutNowPlay.performClick();
        Intent intent = shadowOf(jukebox).getNextStartedActivity();
        assertEquals(NowPlaying.class.getName(), intent.getComponent().getClassName());
        // Jukebox is paused and stopped, as when another screen covers it.
        jukeboxController.pause().stop();
        // setup() runs create, start and resume.
        ActivityController<NowPlaying> controller = Robolectric.buildActivity(NowPlaying.class, intent).setup();
        NowPlaying np = controller.get();
        // Both the bound music service and the current track must be set before the screen can be
        // checked.
        Host.waitFor(() -> np.npMusicSrv != null && np.currentTrack != null, 10000);
        return controller;
    }

    /** Runs the panel's slide animation (the frames the host would draw) until it rests in the state. */
    private static void slidesTo(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) throws Exception {
        Host.waitFor(() -> {
            // Each check advances the slide by one step, as a drawn frame would.
            panel.computeScroll();
            return panel.getPanelState() == state;
        }, 5000);
    }

    private Track track(String title) {
        // Reads the tracks afresh from the database on each call.
        for (Track t : db.getAllTracks()) if (t.getTitle().equals(title)) return t;
        throw new AssertionError("no track " + title);
    }

    private List<JSONObject> received() {
        List<JSONObject> out = new ArrayList<>();
        try {
            // Each body posted to the failure path is parsed as JSON; checked exceptions are
            // wrapped so the method can run inside waitFor lambdas.
            for (String body : web.received("lyricfailure")) out.add(new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    private static String text(NowPlaying np, int id) {
        return ((TextView) np.findViewById(id)).getText().toString();
    }

    /** The list's track titles (the file rows only) or artist names. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only rows whose path ends in .mp3 count, which skips marker rows such as JBP-ALBUMS.
            if (row instanceof Track && ((Track) row).getPath().endsWith(".mp3")) out.add(((Track) row).getTitle());
            else if (row instanceof Artist) out.add(((Artist) row).getArtist());
        }
        return out;
    }

    /** Saves the file's tag with a picture and/or lyrics under a new name. */
    private static File retag(File src, String name, byte[] picture, String lyrics) throws Exception {
        Mp3File mp3 = new Mp3File(src.getAbsolutePath());
        ID3v2 tag = mp3.getId3v2Tag();
        if (picture != null) tag.setAlbumImage(picture, "image/png");
        if (lyrics != null) tag.setLyrics(lyrics);
        File out = new File(src.getParentFile(), name);
        // mp3agic's save will not write over its own source file, so the tag goes to a new name
        // and the source is deleted.
        mp3.save(out.getAbsolutePath());
        assertTrue(src.delete());
        return out;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size is enough, since only the width and height are
        // checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
