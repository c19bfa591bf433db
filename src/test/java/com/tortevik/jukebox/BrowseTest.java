/*
 * Robolectric tests that drive the Jukebox browse screen as a user would and check the text each
 * list shows. Before each test, the setup writes five tagged MP3 files into a temporary music
 * folder and starts a web server for the similar-artists file. It then launches the activity,
 * finishes its first run and waits until the startup artist list holds both artists. The helpers
 * tap strip options, drawer rows and list rows, and each call waits on the action bar title before
 * the next step reads the rows. They render every row through the list's own adapter, so the
 * assertions compare exactly what would be drawn.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browse screen: the options strip, the drawer, the drill-downs from list rows, search, Back
 * and the list restored after a restart, and the Add All count, on a library of five tracks that
 * the first run scans (play counts, ratings and playlists are written as the app writes them).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Holds the similar-artists file and the music folder, so each test scans a fresh library.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    WebServer web;
    /**
     * Replaced by restart(), together with jb and list, so helpers always reach the current
     * activity.
     */
    ActivityController<Jukebox> controller;
    Jukebox jb;
    ListView list;
    File music;

    /** rock: Alpha's three tracks (albums First, Second); jazz: Beta One and, in jazz/live, Beta Live. */
    @Before
    public void library() throws Exception {
        // One tab-separated line naming Alpha, then Beta (in the library) and Nobody Here (not in
        // it); rowsOpenWhatTheyName expects this to show Alpha's similar artists as "Similar
        // Artists (1/25)".
        File similar = tmp.newFile("similar.txt");
        Files.write(similar.toPath(), "Alpha\tBeta\tNobody Here\n".getBytes(StandardCharsets.UTF_8));
        web = new WebServer(0, null, null, similar, null).start();
        // The app reads this property to find the web server, so it must be set before the
        // activity launches.
        System.setProperty(JukeboxUtils.WEB_ROOT_PROPERTY, web.baseUrl());
        // These static flags outlive an activity, and tests assert on them, so each test starts
        // from false.
        Jukebox.drawerOpened = false;
        Jukebox.ratingChanged = false;
        music = tmp.newFolder("music");
        File rock = new File(music, "rock"), jazz = new File(music, "jazz");
        Host.mp3(rock, "a1.mp3", "Alpha One", "Alpha", "First", "2001", "Rock");
        Host.mp3(rock, "a2.mp3", "Alpha Two", "Alpha", "First", "2001", "Rock");
        Host.mp3(rock, "a3.mp3", "Alpha Three", "Alpha", "Second", "2003", "Rock");
        Host.mp3(jazz, "b1.mp3", "Beta One", "Beta", "Third", "2002", "Jazz");
        Host.mp3(new File(jazz, "live"), "b2.mp3", "Beta Live", "Beta", "Third", "2002", "Jazz");
        Host.grantStorage();
        Host.mediaStore(music);
        controller = Host.launch();
        jb = controller.get();
        Host.finishFirstRun();
        list = jb.findViewById(R.id.listTracks);
        // Two rows means the startup All Artists list shows both Alpha and Beta, and the
        // background thread has finished.
        Host.waitFor(() -> !jb.threadRunning && list.getAdapter().getCount() == 2, 10000);
    }

    @After
    public void stopWeb() {
        web.stop();
    }

    // ---- what a user does and sees ----

    /** Waits until a list has been shown under this title. */
    void shows(String title) throws InterruptedException {
        // String.valueOf turns a missing title into "null", so a null title simply keeps the wait
        // going instead of throwing.
        Host.waitFor(() -> !jb.threadRunning && title.equals(String.valueOf(jb.getSupportActionBar().getTitle())), 10000);
    }

    String subtitle() {
        return String.valueOf(jb.getSupportActionBar().getSubtitle());
    }

    /** The visible text of each row, drawn as the list draws it (a row of the same type is recycled). */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        View previous = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A recycled row is passed only between neighbours of the same view type, as a
            // ListView would. For example, the first track row after the "Albums" and "Similar
            // Artists" marker rows gets a fresh view, while the next track row reuses it. Stale
            // state left in a reused row therefore shows up in the text.
            boolean sameType = i > 0 && adapter.getItemViewType(i) == adapter.getItemViewType(i - 1);
            previous = adapter.getView(i, sameType ? previous : null, list);
            out.add(text(previous));
        }
        return out;
    }

    /**
     * Builds a row's text depth-first: a hidden view gives "", a TextView gives its text, and a
     * group joins its children's non-empty texts with " | ". An artist row whose name and count
     * views read "Alpha" and "Songs: 3" becomes "Alpha | Songs: 3". Any other view gives "".
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = text(g.getChildAt(i));
                if (t.isEmpty()) continue;
                if (sb.length() > 0) sb.append(" | ");
                sb.append(t);
            }
        }
        return sb.toString();
    }

    void tapRow(String rowText) throws InterruptedException {
        // Waits because the list may still be loading; the assert then reports the current rows if
        // the text never appeared.
        Host.waitFor(() -> rows().contains(rowText), 10000);
        int i = rows().indexOf(rowText);
        assertTrue(rowText + " in " + rows(), i >= 0);
        // Clicks with a freshly bound view, passing the row index as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    void longPressRow(int i) {
        // Binds a fresh view, with no recycled one, so the row's state comes only from the
        // adapter.
        View row = list.getAdapter().getView(i, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
        list.performItemClick(row, i, i);      // the click that follows a long press
    }

    /** Opens the options strip with the Browse tab and taps the option. */
    void strip(String option) {
        jb.findViewById(R.id.layoutTabBrowse).performClick();
        // Gives the strip time to appear before its view holders are looked up.
        Host.idle(600);
        RecyclerView strip = jb.findViewById(R.id.recyclerBrowseOptions);
        int position = Arrays.asList(jb.browseOptions).indexOf(option);
        // A view holder exists only for bound positions, so the option is scrolled into view
        // first; the index comes from jb.browseOptions, the strip's own order.
        strip.scrollToPosition(position);
        Host.idle(50);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    void back() {
        jb.onBackPressed();
    }

    /** A new Jukebox activity, as after the app was closed. */
    void restart() throws Exception {
        // Takes the old activity through its full shutdown, so the new one starts from whatever
        // state that leaves saved.
        controller.pause().stop().destroy();
        controller = Host.launch();
        jb = controller.get();
        // The old list view belongs to the destroyed activity, so it is looked up again.
        list = jb.findViewById(R.id.listTracks);
    }

    static String addAllText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the newest dialog is read, and it must be the Add All dialog.
        assertTrue(d instanceof CustomAddAllDialog);
        String text = ((TextView) d.findViewById(R.id.txtYesNoText)).getText().toString();
        // Dismissed so that a later call reads a new dialog and not this one.
        d.dismiss();
        return text;
    }

    MyDBHandler db() {
        // A new handler on the activity for each call, so reads see what earlier calls wrote.
        return new MyDBHandler(jb, null, null, 1);
    }

    Track track(String title) {
        // Matches on the exact title; a missing title fails the test with that title as the
        // message.
        for (Track t : db().getAllTracks()) if (t.getTitle().equals(title)) return t;
        throw new AssertionError(title);
    }

    /** The first folder on the music folder's path: the one top-level folder Browse Folders lists. */
    String topFolder() {
        // An absolute path starts with "/", so element 0 of the split is empty and element 1 is
        // the first folder; for "/tmp/x/music" it is "tmp".
        return music.getAbsolutePath().split("/")[1];
    }

    /** Taps folder rows from the top-level folder down to the music folder. */
    void openMusicFolder() throws InterruptedException {
        // Tapping the components from index 1 up to the last one ends on the music folder, which
        // lists jazz and rock.
        String[] dirs = music.getAbsolutePath().split("/");
        for (int i = 1; i < dirs.length; i++) {
            String name = dirs[i];
            // Prefers the row showing the folder with its song count and falls back to a row that
            // is the bare name.
            tapRow(rows().stream().filter(r -> r.startsWith(name + " | Songs: ")).findFirst().orElse(name));
            shows(name);
        }
    }

    /** Runs the drawer's slide as the screen's frames would. */
    void settleDrawer() {
        DrawerLayout drawer = jb.findViewById(R.id.drawer_layout);
        // Fifty 16 ms frames, about 800 ms, each followed by computeScroll to advance the slide.
        for (int i = 0; i < 50; i++) {
            Host.idle(16);
            drawer.computeScroll();
        }
    }

    /** Taps the toolbar's navigation button. */
    void openDrawer() {
        Toolbar toolbar = jb.findViewById(R.id.app_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton directly in the toolbar is clicked; the navigation button is one
            // of them.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settleDrawer();
    }

    /** The drawer row showing this text, scrolled into view. */
    View drawerRow(String text) {
        RecyclerView drawer = jb.findViewById(R.id.drawerlist);
        for (int p = 0; p < drawer.getAdapter().getItemCount(); p++) {
            // A position gets a view holder only once it has been scrolled in and laid out, hence
            // the scroll and short idle before each lookup.
            drawer.scrollToPosition(p);
            Host.idle(20);
            RecyclerView.ViewHolder holder = drawer.findViewHolderForAdapterPosition(p);
            // The first row whose whole text equals the given text wins.
            if (holder != null && text(holder.itemView).equals(text)) return holder.itemView;
        }
        throw new AssertionError(text + " not in the drawer");
    }

    /** Opens the drawer and taps its rows in turn. */
    void drawerItem(String... texts) {
        openDrawer();
        for (String text : texts) {
            drawerRow(text).performClick();
            // Lets each tap's slide finish before the next row is looked up.
            settleDrawer();
        }
    }

    // ---- jobs ----

    @Test
    public void eachOptionOfTheStripShowsItsList() throws Exception {
        // Gives Alpha One two plays and Beta One one, and creates a playlist of two tracks.
        MyDBHandler db = db();
        db.updatePlayCount(track("Alpha One"));
        db.updatePlayCount(track("Alpha One"));
        db.updatePlayCount(track("Beta One"));
        db.createPlaylist("Road Mix", new ArrayList<>(Arrays.asList(track("Beta One"), track("Alpha Two"))));

        // Each entry is: strip option, expected title, expected subtitle (empty for lists that are
        // not track lists), expected rows. Most Played ranks Alpha, with 2 plays, above Beta, with
        // 1, and Years run from newest to oldest.
        Object[][] expected = {
            {"Artists", "All Artists", "", Arrays.asList("Alpha | Songs: 3", "Beta | Songs: 2")},
            {"Tracks", "All Tracks", "5 Tracks", Arrays.asList("Alpha One | Alpha", "Alpha Three | Alpha", "Alpha Two | Alpha", "Beta Live | Beta", "Beta One | Beta")},
            {"Genres", "All Genres", "", Arrays.asList("Jazz | Artists: 1 | Songs:  2", "Rock | Artists: 1 | Songs:  3")},
            {"Years", "All Years", "", Arrays.asList("2003 | Songs: 1", "2002 | Songs: 2", "2001 | Songs: 2")},
            {"Folders", "Browse Folders", "", Arrays.asList(topFolder() + " | Songs: 5")},
            {"Playlists", "All Playlists", "", Arrays.asList("Road Mix | Songs: 2")},
            {"Albums", "All Albums", "", Arrays.asList("First | Alpha | Songs: 2", "Second | Alpha | Songs: 1", "Third | Beta | Songs: 2")},
            {"Most Played Artists", "Most Played Artists", "", Arrays.asList("1 | Alpha | Songs: 3 | Plays: 2", "2 | Beta | Songs: 2 | Plays: 1")},
            {"Most Played Tracks", "Most Played Tracks", "2 Tracks", Arrays.asList("1 | Alpha One | Alpha | Plays: 2", "2 | Beta One | Beta | Plays: 1")},
        };
        for (Object[] option : expected) {
            strip((String) option[0]);
            shows((String) option[1]);
            assertEquals(option[0] + " subtitle", option[2], subtitle());
            assertEquals(option[0] + " rows", option[3], rows());
        }
    }

    @Test
    public void rowsOpenWhatTheyName() throws Exception {
        // The playlist is created with Beta One first, yet its rows later come out in title order.
        db().createPlaylist("Road Mix", new ArrayList<>(Arrays.asList(track("Beta One"), track("Alpha Two"))));

        // an artist's tracks, under its albums row and its similar-artists row
        tapRow("Alpha | Songs: 3");
        shows("Alpha");
        assertEquals("3 Tracks", subtitle());
        // The similar-artists row's text depends on the finished lookup, so the rows are read only
        // after the state reaches DONE.
        Host.waitFor(() -> Jukebox.similarArtistsState.equals("DONE"), 15000);
        // Two marker rows come before the tracks, while the "3 Tracks" subtitle counts only the
        // tracks.
        assertEquals(Arrays.asList("Albums (2)", "Similar Artists (1/25)", "Alpha One | Alpha", "Alpha Three | Alpha", "Alpha Two | Alpha"), rows());
        tapRow("Albums (2)");
        shows("Alpha:");
        assertEquals(Arrays.asList("First | Songs: 2", "Second | Songs: 1"), rows());
        tapRow("First | Songs: 2");
        shows("First");
        assertEquals("2 Tracks", subtitle());
        assertEquals(Arrays.asList("Alpha One | Alpha", "Alpha Two | Alpha"), rows());

        strip("Years");
        shows("All Years");
        tapRow("2002 | Songs: 2");
        shows("2002");
        assertEquals(Arrays.asList("Beta Live | Beta", "Beta One | Beta"), rows());

        // a genre row asks whether to show its artists or its tracks
        strip("Genres");
        shows("All Genres");
        tapRow("Jazz | Artists: 1 | Songs:  2");
        // A genre tap opens a choice dialog instead of a list; the newest dialog is that choice.
        Dialog genre = ShadowDialog.getLatestDialog();
        assertEquals("Genre: Jazz", ((TextView) genre.findViewById(R.id.txtGenre)).getText().toString());
        genre.findViewById(R.id.btnShowArtists).performClick();
        shows("Jazz");
        assertEquals("1 Artists", subtitle());
        assertEquals(Arrays.asList("Beta | Songs: 2"), rows());
        // Back returns to All Genres so that the Rock row can be tapped from the same list.
        back();
        shows("All Genres");
        tapRow("Rock | Artists: 1 | Songs:  3");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShowTracks).performClick();
        shows("Rock");
        assertEquals("3 Tracks", subtitle());
        assertEquals(3, rows().size());

        strip("Playlists");
        shows("All Playlists");
        tapRow("Road Mix | Songs: 2");
        shows("Playlist: Road Mix");
        assertEquals(Arrays.asList("Alpha Two | Alpha", "Beta One | Beta"), rows());

        // a folder lists its subfolders, then its own tracks
        strip("Folders");
        shows("Browse Folders");
        openMusicFolder();
        // The music folder holds only subfolders, each with its song count.
        assertEquals(Arrays.asList("jazz | Songs: 2", "rock | Songs: 3"), rows());
        tapRow("jazz | Songs: 2");
        shows("jazz");
        // jazz shows its subfolder live first, then its own track, Beta One.
        assertEquals(Arrays.asList("live | Songs: 1", "Beta One | Beta"), rows());
        tapRow("live | Songs: 1");
        shows("live");
        assertEquals(Arrays.asList("Beta Live | Beta"), rows());
    }

    @Test
    public void backReturnsToThePreviousListAndARestartShowsTheLastOne() throws Exception {
        tapRow("Alpha | Songs: 3");
        shows("Alpha");
        tapRow("Albums (2)");
        shows("Alpha:");
        tapRow("Second | Songs: 1");
        shows("Second");
        // Each Back removes one list: Second, then the albums of Alpha, then Alpha, ending on All
        // Artists.
        back();
        shows("Alpha:");
        assertEquals(Arrays.asList("First | Songs: 2", "Second | Songs: 1"), rows());
        back();
        shows("Alpha");
        // Two marker rows plus Alpha's three tracks.
        assertEquals(5, rows().size());
        back();
        shows("All Artists");
        tapRow("Beta | Songs: 2");
        shows("Beta");

        restart();
        shows("Beta");
        assertEquals("2 Tracks", subtitle());
        // Indexes 0 and 1 are the artist view's marker rows, so 2 to 4 are Beta's two tracks.
        assertEquals(Arrays.asList("Beta Live | Beta", "Beta One | Beta"), rows().subList(2, 4));
        // the restored list is the first one: Back leaves the screen
        back();
        // With no earlier list to return to, Back sends the task to the background.
        assertTrue(shadowOf(jb).isTaskMovedToBack());
        Host.idle(1000);
        // The restored list stays on screen after the Back.
        assertEquals("Beta", jb.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void addAllCountsTheTracksOfTheList() throws Exception {
        tapRow("Alpha | Songs: 3");
        shows("Alpha");
        shadowOf(jb).clickMenuItem(R.id.action_add_all);
        // Alpha's three tracks; the marker rows are not counted.
        assertEquals("Add All Tracks (3) to Queue?", addAllText());

        // a folder's tracks include those of its subfolders
        strip("Folders");
        shows("Browse Folders");
        openMusicFolder();
        tapRow("jazz | Songs: 2");
        shows("jazz");
        shadowOf(jb).clickMenuItem(R.id.action_add_all);
        // jazz's own Beta One plus live's Beta Live, giving 2.
        assertEquals("Add All Tracks (2) to Queue?", addAllText());
    }

    @Test
    public void searchListsMatchingArtistsAndTracks() throws Exception {
        View layoutSearch = jb.findViewById(R.id.layoutSearch);
        EditText editSearch = jb.findViewById(R.id.editSearch);
        shadowOf(jb).clickMenuItem(R.id.action_search);
        // Lets the search box's show step finish before its visibility is checked.
        Host.idle(600);
        assertEquals(View.VISIBLE, layoutSearch.getVisibility());
        // two letters search nothing yet
        editSearch.append("b");
        editSearch.append("e");
        Host.idle(1000);
        // The title still reads All Artists, so no search list was built for two letters.
        assertEquals("All Artists", jb.getSupportActionBar().getTitle().toString());
        editSearch.append("t");
        shows("Search: bet");
        assertEquals(Arrays.asList("Matching Artists (1)", "Beta | Songs: 2", "Matching Songs (2)", "Beta Live | Beta", "Beta One | Beta"), rows());
        // an artist row opens its tracks, and leaving the results clears the box
        tapRow("Beta | Songs: 2");
        shows("Beta");
        Host.idle(600);
        // The box is empty after the artist list opens from the results.
        assertEquals("", editSearch.getText().toString());
        editSearch.append("zzz");
        shows("Search: zzz");
        assertEquals(Arrays.asList("No results found."), rows());
        jb.findViewById(R.id.imgbtnCloseSearch).performClick();
        Host.idle(600);
        assertEquals(View.GONE, layoutSearch.getVisibility());
    }

    @Test
    public void drawerShowsTheCountsAndReachesEachOption() throws Exception {
        MyDBHandler db = db();
        db.saveRating(track("Alpha One"), 5);
        db.saveRating(track("Alpha Two"), 4);
        db.saveRating(track("Alpha Three"), 4);

        // Five tracks counted means the drawer's header counts are final.
        Host.waitFor(() -> "5".equals(Jukebox.statTrackCnt), 10000);   // the scan's end refreshes the counts
        openDrawer();
        assertTrue(Jukebox.drawerOpened);
        // Only checks that the header row exists; drawerRow fails the test if it is absent.
        drawerRow("Jukebox | Artists: 2 | Songs: 5");      // the header
        drawerRow("Browse").performClick();                  // shows the options
        back();
        settleDrawer();
        // Back closes the drawer and clears the flag.
        assertFalse(Jukebox.drawerOpened);

        // Each entry is: drawer row, expected title, and either a row count or the exact rows.
        // Alpha's ratings 5, 4 and 4 average 13/3 = 4.33, shown as 4.3. Folders has 1 row, the
        // top-level folder.
        Object[][] expected = {
            {"Artists", "All Artists", 2},
            {"Tracks", "All Tracks", 5},
            {"Genres", "All Genres", 2},
            {"Years", "All Years", 3},
            {"Ratings", "Browse Rated Tracks", Arrays.asList("5 Star Songs", "4 Star Songs", "3 Star Songs", "2 Star Songs", "1 Star Songs")},
            {"Albums", "All Albums", 3},
            {"Recently Added Tracks", "Recently Added Tracks", 5},
            {"Highest Rated Artists", "Highest Rated Artists", Arrays.asList("4.3 | Alpha | Songs: 3 | Plays: 0")},
            {"Most Played Artists", "Most Played Artists", 0},
            {"Most Played Tracks", "Most Played Tracks", 0},
            {"Folders", "Browse Folders", 1},
            {"Playlists", "All Playlists", 0},
        };
        for (Object[] item : expected) {
            drawerItem((String) item[0]);
            assertFalse(Jukebox.drawerOpened);
            shows((String) item[1]);
            // An Integer compares only the row count; a list compares the full row texts.
            if (item[2] instanceof Integer) assertEquals(item[0] + " rows", item[2], rows().size());
            else assertEquals(item[0] + " rows", item[2], rows());
        }
    }

    @Test
    public void ratingsListTheTracksOfEachStarCount() throws Exception {
        MyDBHandler db = db();
        // One 5-star track and two 4-star tracks, from both artists.
        db.saveRating(track("Alpha One"), 5);
        db.saveRating(track("Beta One"), 4);
        db.saveRating(track("Alpha Two"), 4);
        drawerItem("Browse", "Ratings");
        shows("Browse Rated Tracks");
        tapRow("5 Star Songs");
        shows("5 Star Songs");
        assertEquals("1 Tracks", subtitle());
        assertEquals(Arrays.asList("Alpha One | Alpha"), rows());
        back();
        shows("Browse Rated Tracks");
        tapRow("4 Star Songs");
        shows("4 Star Songs");
        // The two 4-star tracks from different artists, in title order.
        assertEquals(Arrays.asList("Alpha Two | Alpha", "Beta One | Beta"), rows());
    }

    // ---- branches the jobs rest on ----

    @Test
    public void markerRowsAreNotQueuedByALongPress() throws Exception {
        tapRow("Alpha | Songs: 3");
        shows("Alpha");
        // Rows 0 and 1 are the Albums and Similar Artists markers; pressing them neither queues
        // anything nor opens another list.
        longPressRow(0);
        longPressRow(1);
        Host.idle(1000);
        assertEquals(0, Jukebox.musicSrv.getQueueSize());
        assertEquals("Alpha", jb.getSupportActionBar().getTitle().toString());
        longPressRow(2);
        // Row 2 is Alpha's first track, and a long press queues exactly it.
        assertEquals(1, Jukebox.musicSrv.getQueueSize());
    }

    @Test
    public void aSongListAskedForRightAfterAnotherListShowsTheSongs() throws Exception {
        EditText editSearch = jb.findViewById(R.id.editSearch);
        // Each of these starts another list, and Tracks is asked for at once; the Tracks list must
        // be the one left on screen.
        for (Runnable first : new Runnable[] {() -> jb.executeMenuOption("Years"), () -> jb.executeMenuOption("Genres"), () -> editSearch.setText("bet")}) {
            first.run();
            jb.executeMenuOption("Tracks");
            shows("All Tracks");
            assertEquals("5 Tracks", subtitle());
            assertEquals(5, rows().size());
        }
    }

    @Test
    public void emptyListsShowNoRows() throws Exception {
        // No plays, playlists or ratings exist in this test, so each of these lists is empty.
        strip("Most Played Tracks");
        shows("Most Played Tracks");
        assertEquals("0 Tracks", subtitle());
        assertEquals(0, rows().size());
        strip("Playlists");
        shows("All Playlists");
        assertEquals(0, rows().size());
        drawerItem("Browse", "Ratings");
        shows("Browse Rated Tracks");
        // The 1 Star entry is still listed with no rated tracks, and it opens an empty list.
        tapRow("1 Star Songs");
        shows("1 Star Songs");
        assertEquals("0 Tracks", subtitle());
        assertEquals(0, rows().size());
    }

    @Test
    public void drawerRowsKeepTheirBackgroundWhenTheHeaderRowIsReused() {
        openDrawer();
        drawerRow("Browse").performClick();
        // Browse expands the options, so reaching Settings scrolls far enough for the header's
        // view to be reused.
        drawerRow("Settings").performClick();       // scrolling down reuses the header's row
        RecyclerView drawer = jb.findViewById(R.id.drawerlist);
        int parents = 0;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView name = row.findViewById(R.id.txtParentItem);
            // Rows without a visible parent-item name, such as the header or child options, are
            // skipped.
            if (name == null || name.getVisibility() != View.VISIBLE) continue;
            parents++;
            assertNotNull(name.getText() + " background", row.getBackground());
        }
        // Makes sure at least one parent row was checked, so the loop did not pass on nothing.
        assertTrue(parents > 0);
    }

    @Test
    public void aRatingChangeRedrawsAFolderList() throws Exception {
        strip("Folders");
        shows("Browse Folders");
        openMusicFolder();
        tapRow("rock | Songs: 3");
        shows("rock");
        tapRow("Alpha One | Alpha");
        Dialog song = ShadowDialog.getLatestDialog();
        // Tapping a track opens its song dialog; the rating button there opens a second dialog,
        // which is now the newest.
        song.findViewById(R.id.imgbtnRating).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.imgbtnFiveStar).performClick();
        rating.dismiss();
        song.dismiss();
        Host.idle(1500);
        // After the redraw the flag is false again, the track is rated 5 and the rock list is
        // still shown.
        assertFalse(Jukebox.ratingChanged);
        assertEquals(5, track("Alpha One").getRating());
        assertEquals("rock", jb.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aFolderTrackWithoutTitleShowsItsOwnArtist() throws Exception {
        // as the tag editor saves it: no title, another artist
        Track edited = track("Alpha Two");
        // An empty title and a different artist, saved straight to the database.
        edited.setTitle("");
        edited.setArtist("Gamma");
        db().updateTrack(edited);
        restart();       // the folder tree is built from the database when the screen starts
        strip("Folders");
        shows("Browse Folders");
        openMusicFolder();
        tapRow("rock | Songs: 3");
        shows("rock");
        // The titleless track shows its file name and its own artist Gamma, and the rows keep file
        // order a1, a2, a3 instead of title order.
        assertEquals(Arrays.asList("Alpha One | Alpha", "a2.mp3 | Gamma", "Alpha Three | Alpha"), rows());
    }
}
