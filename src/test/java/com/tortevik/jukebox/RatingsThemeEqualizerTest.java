/*
 * Robolectric tests for rating tracks, the artist rating rules, importing a ratings file, Color
 * Settings and the Equalizer screen. Before each test, start() resets the Jukebox colour statics
 * and the service's equalizer settings. It also starts a local web server whose URL is set as the
 * jukebox.webRoot property, writes six tagged mp3 files into a temporary folder, launches Jukebox,
 * and waits until the database and the list show both artists. Tests act through the private
 * helpers (clickRow, awaitRows, rate, pick, drag). They check results in the database, in views,
 * in the server's received posts, or in MusicService, and stop() shuts the server down after each
 * test.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.tortevik.jukebox.dialogs.CustomDialogThemeSettings;
import com.tortevik.jukebox.dialogs.HSVColorPickerDialog;
import com.tortevik.jukebox.objects.EqualizerSettings;
import com.tortevik.jukebox.objects.Rating;
import com.tortevik.jukebox.objects.ThemePreset;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;
import standin.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: rating tracks (song dialog stars, the star lists, Highest Rated Artists), reading a
 * ratings file back, Color Settings (presets, colour pickers, upload of a custom theme) and the
 * Equalizer screen over MusicService's effects.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingsThemeEqualizerTest {

    /**
     * Holds the per-test music folder, which JUnit deletes after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so a test can pause, stop and destroy the activity before relaunching it.
     */
    private ActivityController<Jukebox> controller;
    private Jukebox jukebox;
    private MyDBHandler db;
    /**
     * Receives the app's posts; aPickedColourIsPostedAsACustomTheme reads the "theme" bodies from
     * it.
     */
    private WebServer server;

    /** Alpha has five tracks, Beta one; scanned on first run, with the colour statics reset. */
    @Before
    public void start() throws Exception {
        // Static fields are not reset by launching a new activity, so each test starts from zeroed
        // colours, an empty playlist path and fresh equalizer settings.
        Jukebox.selectedHeaderColor = 0;
        Jukebox.selectedIconColor = 0;
        Jukebox.selectedTextColor = 0;
        Jukebox.prefsPlaylistPath = "";
        MusicService.eqSettings = new EqualizerSettings();
        server = new WebServer(0, null, null, null, null).start();
        // The URL is published before launch so the app's posts reach this server.
        System.setProperty("jukebox.webRoot", server.baseUrl());
        File music = tmp.newFolder("music");
        // Five Alpha tracks give enough ratings to reach the per-five bonus rule, and Beta's
        // single track stays below the three-rating minimum.
        Host.mp3(music, "a1.mp3", "One", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a2.mp3", "Two", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a3.mp3", "Three", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a4.mp3", "Four", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "a5.mp3", "Five", "Alpha", "First", "2001", "Rock");
        Host.mp3(music, "b1.mp3", "Solo", "Beta", "Second", "2002", "Jazz");
        Host.grantStorage();
        Host.mediaStore(music);
        controller = Host.launch();
        jukebox = controller.get();
        Host.finishFirstRun();
        db = new MyDBHandler(jukebox, null, null, 1);
        ListView list = jukebox.findViewById(R.id.listTracks);
        // Scanning finishes later, so the test waits for all six tracks in the database and then
        // for both artist rows.
        Host.waitFor(() -> db.getAllTracks().size() == 6, 20000);
        awaitRows(list, "Alpha", "Beta");
    }

    @After
    public void stop() {
        server.stop();
    }

    // ---- ratings ----

    @Test
    public void songDialogStarsRateTracksForTheStarListsAndHighestRatedArtists() throws Exception {
        ListView list = jukebox.findViewById(R.id.listTracks);
        clickRow(list, "Alpha");
        awaitRows(list, "One", "Two", "Three", "Four", "Five");
        // One and Two get four stars and Three gets five; One's row then shows the four_star
        // drawable.
        rate(list, "One", R.id.imgbtnFourStar);
        rate(list, "Two", R.id.imgbtnFourStar);
        rate(list, "Three", R.id.imgbtnFiveStar);
        ImageView stars = Host.row(list, rowTexts(list).indexOf("One")).findViewById(R.id.imgRating);
        assertEquals(R.drawable.four_star, shadowOf(stars.getDrawable()).getCreatedFromResId());

        Host.drawerEntry(jukebox, "Ratings");
        awaitRows(list, "5 Star Songs", "4 Star Songs", "3 Star Songs", "2 Star Songs", "1 Star Songs");
        clickRow(list, "4 Star Songs");
        awaitRows(list, "One", "Two");

        Host.drawerEntry(jukebox, "Highest Rated Artists");
        awaitRows(list, "Alpha");
        // Alpha's three ratings average (4 + 4 + 5) / 3 = 13/3, and three is the minimum for an
        // artist rating.
        assertEquals(13f / 3, db.getArtistRatings().get(0).getRating(), 0.001);
    }

    /** saveRating and updateArtistRatings: the average of rated tracks, a 5 added per five ratings above 3, none under three ratings. */
    @Test
    public void artistRatingsFollowTheAverageBonusAndMinimumRules() throws Exception {
        List<Track> alpha = tracksOf("Alpha");
        db.saveRating(tracksOf("Beta").get(0), 5);
        assertEquals(0f, artistRating("Beta"), 0);   // one rating: not enough
        db.saveRating(alpha.get(0), 5);
        db.saveRating(alpha.get(1), 4);
        assertEquals(0f, artistRating("Alpha"), 0);
        // The third rating reaches the minimum: 5, 4, 4 gives 13/3.
        db.saveRating(alpha.get(2), 4);
        assertEquals(13f / 3, artistRating("Alpha"), 0.001);
        db.saveRating(alpha.get(3), 4);
        db.saveRating(alpha.get(4), 3);
        assertEquals(25f / 6, artistRating("Alpha"), 0.001);   // 5,4,4,4,3 average 4, plus one 5
        assertEquals(Arrays.asList("Alpha"), names(db.getArtistRatings()));
        assertEquals(Arrays.asList("Alpha"), names(db.getArtistsByRating(4)));
        assertTrue(db.getArtistsByRating(3).isEmpty());
        db.saveRating(alpha.get(0), 1);
        db.saveRating(alpha.get(3), 3);
        assertEquals(3f, artistRating("Alpha"), 0.001);   // 1,4,4,3,3 average 3: no bonus
        db.saveRating(alpha.get(0), 0);
        assertEquals(14f / 4, artistRating("Alpha"), 0.001);   // an unrated track leaves the average

        // Trace: all five Alpha tracks rated 5 average 5 and earn one bonus 5, so (25 + 5) / 6 =
        // 5. Beta keeps a single rating and stays 0.
        ArrayList<Rating> fives = new ArrayList<>();
        for (Track track : alpha) fives.add(new Rating(track.getTitle(), "Alpha", track.getPath(), 5, 0));
        db.updateTracksFromRatings(fives);
        db.updateArtistRatings();
        assertEquals(5f, artistRating("Alpha"), 0.001);
        assertEquals(0f, artistRating("Beta"), 0);
    }

    @Test
    public void aRatingsFileRestoresRatingsAndPlayCountsWithoutACancelToast() throws Exception {
        // The file sits in the external storage root and is picked from the Load Playlist file
        // list. The middle line is not JSON, yet both other lines are restored, with the last two
        // Rating arguments becoming rating and play count.
        File file = new File(Environment.getExternalStorageDirectory(), "ratings.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write(new Rating("Two", "Alpha", "", 5, 7).toJSONObject() + "\n");
            out.write("not json\n");
            out.write(new Rating("Solo", "Beta", "", 2, 3).toJSONObject() + "\n");
        }
        Host.drawerEntry(jukebox, "Load Playlist");
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.listFiles);
        clickRow(files, "ratings.txt");
        Track two = trackTitled("Two");
        Track solo = trackTitled("Solo");
        assertEquals(5, two.getRating());
        assertEquals(7, two.getPlayCount());
        assertEquals(2, solo.getRating());
        assertEquals(3, solo.getPlayCount());
        assertFalse(ShadowToast.showedToast("Canceled."));
    }

    /** The rating list's adapter shows ratings and no rank: its track rows show each track's stars in the rank column. */
    @Test
    public void theRatingTrackListShowsEachTracksRating() throws Exception {
        db.saveRating(tracksOf("Beta").get(0), 4);
        // The adapter's rows come from searchTracks, so it is refilled with Beta's single track
        // before row 0 is built without a recycled view.
        jukebox.searchTracks.clear();
        jukebox.searchTracks.addAll(tracksOf("Beta"));
        View row = jukebox.adapterRatingTrackList.getView(0, null, jukebox.findViewById(R.id.listTracks));
        assertEquals("4", ((TextView) row.findViewById(R.id.txtRank)).getText().toString());
    }

    // ---- colour settings ----

    @Test
    public void aPresetAppliedWithOkColoursTheScreenAndSurvivesARestart() throws Exception {
        // Light plus the Mint preset is applied with OK. Before relaunching, the statics are
        // zeroed and the theme is set to dark, so only stored values can bring back Mint and
        // light.
        ThemePreset mint = preset("Mint");
        CustomDialogThemeSettings dialog = openColorSettings();
        dialog.findViewById(R.id.radioLight).performClick();
        Spinner presets = dialog.findViewById(R.id.spinThemePresets);
        presets.setSelection(Jukebox.themePresets.indexOf(mint));
        Host.idle(500);
        dialog.findViewById(R.id.btnOk).performClick();
        Host.idle(500);
        assertFalse(dialog.isShowing());
        assertColours(jukebox, "light", mint.getHeaderColor(), mint.getIconColor(), mint.getHeaderTextColor());

        controller.pause().stop().destroy();
        Jukebox.selectedHeaderColor = 0;
        Jukebox.selectedIconColor = 0;
        Jukebox.selectedTextColor = 0;
        Jukebox.theme = new Theme("dark");
        jukebox = Host.launch().get();
        assertColours(jukebox, "light", mint.getHeaderColor(), mint.getIconColor(), mint.getHeaderTextColor());
        dialog = openColorSettings();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioLight)).isChecked());
        // The OK button's text takes the preset's header text colour.
        assertEquals(mint.getHeaderTextColor(), ((Button) dialog.findViewById(R.id.btnOk)).getCurrentTextColor());
    }

    @Test
    public void aPickedColourIsPostedAsACustomTheme() throws Exception {
        CustomDialogThemeSettings dialog = openColorSettings();
        dialog.findViewById(R.id.btnColorPicker).performClick();
        // pick sets hue 0, full saturation and half value. The posted headerColor is that colour
        // as #RRGGBB with alpha masked off, the name carries the CST_ prefix, and darkTheme is
        // true because the theme was left dark.
        int picked = pick(0, 100, 50);
        Host.idle(500);
        dialog.findViewById(R.id.btnOk).performClick();
        Host.waitFor(() -> received("theme").size() == 1, 10000);
        JSONObject theme = new JSONObject(received("theme").get(0));
        assertEquals(String.format("#%06X", 0xFFFFFF & picked), theme.getString("headerColor"));
        assertTrue(theme.getString("themeName").startsWith("CST_"));
        assertTrue(theme.getBoolean("darkTheme"));
        assertColours(jukebox, "dark", picked, Jukebox.selectedIconColor, Jukebox.selectedTextColor);
    }

    @Test
    public void cancelPutsBackTheColoursThatWereThere() throws Exception {
        // The header colour is captured before the dialog opens. The picked colour shows on the
        // picker button only after the idle, and Cancel must bring the captured value back.
        int header = Jukebox.selectedHeaderColor;
        CustomDialogThemeSettings dialog = openColorSettings();
        dialog.findViewById(R.id.btnColorPicker).performClick();
        int picked = pick(200, 80, 80);
        Host.idle(1000);   // the dialog's poll repaints the picker button
        assertEquals(picked, ((ColorDrawable) dialog.findViewById(R.id.btnColorPicker).getBackground()).getColor());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals(header, Jukebox.selectedHeaderColor);
    }

    @Test
    public void aPresetSavedAsJsonLoadsBackWithItsColours() {
        // Colours are full-alpha ARGB ints and must survive the toJSONObject to readJSONString
        // round trip unchanged.
        ThemePreset saved = new ThemePreset();
        saved.setHeaderColor(0xFF37474F);
        saved.setIconColor(0xFF80CBC4);
        saved.setHeaderTextColor(0xFFECEFF1);
        ThemePreset loaded = new ThemePreset();
        loaded.readJSONString(saved.toJSONObject().toString());
        assertEquals(Arrays.asList(0xFF37474F, 0xFF80CBC4, 0xFFECEFF1),
                Arrays.asList(loaded.getHeaderColor(), loaded.getIconColor(), loaded.getHeaderTextColor()));
    }

    // ---- equalizer ----

    @Test
    public void theEqualizerScreenDrivesTheServiceEffectsAndTheSettingsComeBack() throws Exception {
        Host.drawerEntry(jukebox, "Equalizer");
        // The drawer entry starts EqualizerActivity by intent, which Robolectric records; the test
        // then builds the activity from that same intent.
        Intent intent = shadowOf(jukebox).getNextStartedActivity();
        ActivityController<EqualizerActivity> eqController = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        EqualizerActivity eq = eqController.get();
        Host.idle(500);
        CheckBox enabled = eq.findViewById(R.id.chkEqEnabled);
        assertFalse(enabled.isChecked());
        enabled.performClick();
        Host.idle(500);
        MusicService service = Host.musicService;
        assertTrue(service.isEqEnabled());
        assertTrue(service.getEq().getEnabled());
        LinearLayout bands = eq.findViewById(R.id.layoutBands);
        assertEquals(10, bands.getChildCount());   // a label and a bar per band
        assertEquals("60Hz-230Hz  +0.0 dB", ((TextView) bands.getChildAt(0)).getText().toString());
        Spinner presets = eq.findViewById(R.id.spinPresets);
        assertEquals(Arrays.asList("Custom", "Normal", "Rock"), spinnerTexts(presets));

        // Spinner index 2 (Rock) maps to service preset 1, one less than the index, because index
        // 0 is "Custom".
        presets.setSelection(2);
        Host.idle(500);
        assertEquals(1, service.getEq().getCurrentPreset());
        assertTrue(service.isPresetEnabled());

        SeekBar band0 = (SeekBar) bands.getChildAt(1);
        // Progress 2100 becomes band level 600, so a band bar's progress is its level plus 1500.
        drag(band0, 1500 + 600);   // +6 dB
        SeekBar bass = eq.findViewById(R.id.seekBassBoost);
        assertTrue(bass.isEnabled());
        drag(bass, 700);
        assertEquals(600, service.getEq().getBandLevel((short) 0));
        assertEquals(700, service.getBb().getRoundedStrength());
        // the service's tick sees the levels leave the preset, and the screen shows "Custom"
        Host.waitFor(() -> !service.isPresetEnabled() && presets.getSelectedItemPosition() == 0, 5000);
        eqController.pause().stop().destroy();

        // a new service reads the saved settings back
        MusicService.eqSettings = new EqualizerSettings();
        MusicService restarted = Host.bindMusicService();
        assertTrue(restarted.isEqEnabled());
        assertEquals(600, restarted.getEq().getBandLevel((short) 0));
        assertEquals(700, restarted.getBb().getRoundedStrength());
        EqualizerActivity again = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        Host.idle(500);
        assertTrue(((CheckBox) again.findViewById(R.id.chkEqEnabled)).isChecked());
        SeekBar band0Again = (SeekBar) ((LinearLayout) again.findViewById(R.id.layoutBands)).getChildAt(1);
        assertEquals(1500 + 600, band0Again.getProgress());

        ((CheckBox) again.findViewById(R.id.chkEqEnabled)).performClick();
        assertFalse(restarted.isEqEnabled());
        assertTrue(again.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("eqSettings", "").contains("\"eqEnabled\":false"));
    }

    // ---- helpers ----

    /** Opens a track's song dialog, taps its star button, picks a star and closes both dialogs with Back. */
    private void rate(ListView list, String title, int star) {
        // Back closes the star dialog, then the song dialog, and the idle lets the list redraw the
        // new stars.
        clickRow(list, title);
        Dialog song = ShadowDialog.getLatestDialog();
        assertTrue(song instanceof CustomDialogSongClass);
        song.findViewById(R.id.imgbtnRating).performClick();
        Dialog stars = ShadowDialog.getLatestDialog();
        assertTrue(stars instanceof CustomDialogRating);
        stars.findViewById(star).performClick();
        stars.onBackPressed();
        song.onBackPressed();
        Host.idle(1000);
    }

    /**
     * Fails if the latest dialog is not the theme settings dialog; the idle lets it finish setting
     * up first.
     */
    private CustomDialogThemeSettings openColorSettings() throws Exception {
        Host.drawerEntry(jukebox, "Color Settings");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogThemeSettings);
        Host.idle(500);
        return (CustomDialogThemeSettings) dialog;
    }

    /** Sets the open HSV picker's hue, saturation and value bars and presses OK; returns the colour. */
    private static int pick(int hue, int saturation, int value) {
        // The picker's SeekBars are set in view-tree order as hue, saturation and value, so it
        // must hold three bars in that order plus an "OK" button. The returned colour comes from
        // HSVToColor on the same inputs, with saturation and value taken as percentages.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof HSVColorPickerDialog);
        List<View> views = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), views);
        int[] progress = {hue, saturation, value};
        int bar = 0;
        Button ok = null;
        for (View view : views) {
            if (view instanceof SeekBar) ((SeekBar) view).setProgress(progress[bar++]);
            if (view instanceof Button && ((Button) view).getText().toString().equals("OK")) ok = (Button) view;
        }
        int colour = android.graphics.Color.HSVToColor(new float[] {hue, saturation / 100f, value / 100f});
        ok.performClick();
        return colour;
    }

    /**
     * Header is read as the first colour of the toolbar gradient, icon from the browse tab line,
     * text from the browse tab label, and the list background by its resource id against the
     * theme's.
     */
    private static void assertColours(Jukebox activity, String themeName, int header, int icon, int text) {
        assertEquals(themeName, Jukebox.theme.getThemeName());
        View toolbar = activity.findViewById(R.id.app_bar);
        assertEquals(header, ((GradientDrawable) toolbar.getBackground()).getColors()[0]);
        assertEquals(icon, ((ColorDrawable) activity.findViewById(R.id.tablineBrowse).getBackground()).getColor());
        assertEquals(text, ((TextView) activity.findViewById(R.id.txtTabBrowse)).getCurrentTextColor());
        assertEquals(Jukebox.theme.getListViewBgColor(), shadowOf(activity.findViewById(R.id.listTracks).getBackground()).getCreatedFromResId());
    }

    /**
     * Fires the seek listener the way a user drag would: start tracking, a progress change with
     * fromUser true, then stop tracking.
     */
    private static void drag(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private ThemePreset preset(String name) {
        // Matches presets by exact name; a missing name fails the test.
        for (ThemePreset preset : Jukebox.themePresets) if (preset.getThemeName().equals(name)) return preset;
        throw new AssertionError("no preset " + name);
    }

    private List<String> received(String kind) {
        try {
            // IOException from the server is rethrown unchecked so callers inside waitFor lambdas
            // need no throws clause.
            return server.received(kind);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Track> tracksOf(String artist) {
        List<Track> tracks = new ArrayList<>();
        for (Track track : db.getAllTracks()) if (track.getArtist().equals(artist)) tracks.add(track);
        return tracks;
    }

    private Track trackTitled(String title) {
        for (Track track : db.getAllTracks()) if (track.getTitle().equals(title)) return track;
        throw new AssertionError("no track " + title);
    }

    /**
     * Reads the artist's stored rating through getAllArtists; an artist with no entry fails the
     * test.
     */
    private float artistRating(String name) {
        for (Artist artist : db.getAllArtists()) if (artist.getArtist().equals(name)) return artist.getRating();
        throw new AssertionError("no artist " + name);
    }

    private static List<String> names(List<Artist> artists) {
        List<String> names = new ArrayList<>();
        for (Artist artist : artists) names.add(artist.getArtist());
        return names;
    }

    /** Each row's name (track title, artist or option), as the list shows it. */
    private static List<String> rowTexts(ListView list) {
        // Each row takes the first of four text views it has; a row with none gives null, which
        // awaitRows drops before comparing.
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = Host.row(list, i);
            String text = null;
            for (int id : new int[] {R.id.tracktitle, R.id.txtArtist, R.id.txtPlaylist, R.id.file_picker_text}) {
                TextView view = row.findViewById(id);
                if (text == null && view != null) text = view.getText().toString();
            }
            texts.add(text);
        }
        return texts;
    }

    /** Waits until the list's rows are the given names, in any order. */
    private static void awaitRows(ListView list, String... names) throws InterruptedException {
        // Both sides are sorted, so row order doesn't matter. On timeout the rethrown error lists
        // the rows actually shown.
        List<String> expected = new ArrayList<>(Arrays.asList(names));
        Collections.sort(expected);
        try {
            Host.waitFor(() -> {
                List<String> rows = rowTexts(list);
                rows.removeIf(java.util.Objects::isNull);
                Collections.sort(rows);
                return rows.equals(expected);
            }, 10000);
        } catch (AssertionError e) {
            throw new AssertionError("rows " + rowTexts(list) + ", expected " + expected);
        }
    }

    private static List<String> spinnerTexts(Spinner spinner) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Builds each item's view and takes its first text, which is what the spinner shows
            // for that item.
            texts.add(Host.firstText(spinner.getAdapter().getView(i, null, spinner)));
        }
        return texts;
    }

    /**
     * Depth-first, parents before children; pick relies on this order to meet the hue, saturation
     * and value bars in turn.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static void clickRow(ListView list, String text) {
        // The position comes from rowTexts and the item id from the list; the idle lets the
        // click's work run before the caller continues.
        int position = rowTexts(list).indexOf(text);
        assertTrue("no row " + text + " in " + rowTexts(list), position >= 0);
        list.performItemClick(Host.row(list, position), position, list.getItemIdAtPosition(position));
        Host.idle(500);
    }
}
