package com.tortevik.jukebox;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tortevik.jukebox.objects.Rating;
import com.tortevik.jukebox.utils.JukeboxUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Jukebox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static fields outlive a single activity instance and are shared by every Jukebox instance in
     * the process.
     */
    public static String prefsTheme = "dark";
    public static boolean rebuildDrawer = false;
    public static String m3uPlaylistSelected;
    /**
     * Built once from the initial value of prefsTheme when the class loads. Changing prefsTheme
     * later does not replace this Theme object.
     */
    public static Theme theme = new Theme(prefsTheme);
    public boolean getStats = false;
    public boolean addAllEnabled = false;
    MyDBHandler dbHandler; // Database accessor to Jukebox database
    ArrayList<SearchTerms> savedSearches = new ArrayList<SearchTerms>();
    NavigationDrawerFragment drawerFragment;
    TextView txtTabManageQueue;
    TextView txtTabBrowse;
    TextView txtTabNowPlaying;
    RelativeLayout layoutNowPlay;
    LinearLayout layoutSearch;
    LinearLayout layoutBrowse;
    View tablineNowPlaying;
    View tablineBrowse;
    View tablineManageQueue;
    LinearLayout layoutTabBrowse;
    LinearLayout layoutTabNowPlaying;
    LinearLayout layoutTabManage;
    TextView txtNpArtist;
    TextView txtNpTitle;
    EditText editSearch;
    ImageButton imgbtnNext;
    ImageButton imgbtnPrev;
    ImageButton imgbtnCloseSearch;
    ImageView imgDropDown;
    RecyclerView recyclerBrowseOptions;
    private Menu menu;
    private Toolbar toolbar;
    private Bitmap mPlaceholderBitmap;
    ListView listTracks;
    String listDescription = "";
    String sublistDescription = "";
    public static ArrayList<String> similarArtistsFromApi = null;
    public static String similarArtistsArtist = "";
    /**
     * Item 0 of the options menu is treated as the add-all action. Before the menu exists, nothing
     * changes, not even addAllEnabled.
     */
    public void setAddAllEnabled(boolean enabled) {

        if (menu != null) {
            if (enabled) {
                addAllEnabled = true;
                menu.getItem(0).setIcon(theme.getIconDrawable("addAll"));
                menu.getItem(0).setEnabled(true);
            } else {
                addAllEnabled = false;
                menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.addall_disabled, null));
                menu.getItem(0).setEnabled(false);
            }
        }
    }

    /**
     * Writes one JSON object per Track to ratings.txt in the external storage root, in the line
     * format that readRatingsFile reads back.
     */
    private void exportToFile() {

        ArrayList<Track> allTracks = dbHandler.getAllTracks();
        ArrayList<Rating> allRatings = new ArrayList<Rating>();

        for (Track track : allTracks) {
            System.out.println("Rating: " + track.getRating() + " Plays: " + track.getPlayCount());
            Rating tempRating = new Rating(track.getTitle(), track.getArtist(), track.getPath(), track.getRating(), track.getPlayCount());
            allRatings.add(tempRating);
        }

        System.out.println("Done gathering all ratings data.");

        try {
            String data = new String();
            // Opening a FileOutputStream without append replaces any earlier ratings.txt.
            File file = new File(Environment.getExternalStorageDirectory(), "ratings.txt");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            int count = 0;

            // one JSON object per line
            for (Rating rating : allRatings) {
                // JSONObject.toString() without an indent gives a single line, so each rating
                // stays on one line for the line-by-line reader.
                bw.write(rating.toJSONObject().toString());
                bw.newLine();
                System.out.println("#" + count + " of " + allRatings.size());
                count++;
            }

            System.out.println("Done processing ratings string JSON");
            System.out.println("File: " + file.getPath());
            bw.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads the file named by m3uPlaylistSelected, expecting one JSON rating per line.
     */
    private void readRatingsFile() {

        System.out.println("Reading File: " + m3uPlaylistSelected);
        File file = new File(m3uPlaylistSelected);
        FileInputStream fstream = null;

        try {
            // Open the file
            fstream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            // Read File Line By Line
            ArrayList<Rating> allRatings = new ArrayList<Rating>();
            while ((strLine = br.readLine()) != null) {
                // Print the content on the console
                System.out.println ("strLine: " + strLine);
                // Form a Rating object
                Rating tempRating = new Rating();
                JSONObject jsonRating;

                try {
                    // A line that is not valid JSON is logged and skipped. The remaining lines are
                    // still imported.
                    jsonRating = new JSONObject(strLine);
                    tempRating.readJSONObject(jsonRating);
                    allRatings.add(tempRating);
                } catch (JSONException e) {
                    System.out.println("Exception: " + strLine);
                }
            }

            System.out.println("All Ratings: " + allRatings.size());
            // The database is updated only after the whole file has been read. Any exception while
            // opening or reading is printed, and nothing is applied.
            dbHandler.updateTracksFromRatings(allRatings);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when addToSavedSearches is false. A node is attached only when one is given.
     */
    private void saveLastSearch(String searchString, String genre, String searchType, boolean addToSavedSearches, MusicNode node) {
        if (addToSavedSearches) {
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The descriptions come from the activity fields, not from parameters. Callers must
            // set listDescription and sublistDescription before calling, or the previous list's
            // text is saved.
            String descriptionToSave = listDescription;
            String sublistDescriptionToSave = sublistDescription;
            String searchTypeToSave = searchType;
            // A folder click is persisted as the folder browse screen with a fixed description.
            // The in-memory SearchTerms below still keeps the original searchType and
            // descriptions.
            if (searchType.equals("FolderClicked")) {
                searchTypeToSave = "BrowseFolders";
                descriptionToSave = "Browse Folders";
            }

            StringBuilder simArtists = new StringBuilder();
            // similarArtistsFromApi must be non-null whenever a search is saved, or this loop
            // throws. Each entry is followed by a tab, so ["A", "B"] is stored as "A\tB\t",
            // trailing tab included.
            for (String simArtist : similarArtistsFromApi) {
                simArtists.append(simArtist).append("\t");
            }
            editor.putString("similarArtists", simArtists.toString());
            editor.putString("similarArtistsArtist", similarArtistsArtist);
            editor.putString("searchString", searchString);
            editor.putString("genre", genre);
            editor.putString("searchType", searchTypeToSave);
            editor.putString("listDescription", descriptionToSave);
            editor.putString("sublistDescription", sublistDescriptionToSave);
            editor.apply();

            // remember the scroll position of the current list before adding the new search
            if (savedSearches.size() > 0) {
                // Saves the scroll state of the list still on screen onto the newest saved search
                // before the new one is pushed. Going back can then restore both the row and the
                // pixel offset.
                savedSearches.get(savedSearches.size() - 1).setIndex(listTracks.getFirstVisiblePosition());

                View v = listTracks.getChildAt(0);
                // Pixel offset of the first visible row inside the padding. For example, a child
                // top of -30 with a top padding of 8 gives -38. An empty list has no child 0, so
                // the offset is 0.
                int i = (v == null) ? 0 : (v.getTop() - listTracks.getPaddingTop());
                savedSearches.get(savedSearches.size() - 1).setTop(i);
            }

            SearchTerms newSearch = new SearchTerms(searchType, genre, searchString, listDescription, sublistDescription, similarArtistsFromApi);
            if (node != null) {
                newSearch.setNode(node);
            }
            savedSearches.add(newSearch);
        }
    }

    // invalidates the adapter data and rebuilds section indexer to reflect reordered lists
    public void rebuildSectionIndexer(String type) {

        // The type must name the adapter currently set on listTracks, or the cast throws
        // ClassCastException. An unknown type matches no case and changes nothing.
        switch(type) {
            case "FOLDERS":
                FolderListArrayAdapter flAdapter = (FolderListArrayAdapter) listTracks.getAdapter();
                flAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "YEARS":
                YearListArrayAdapter ylAdapter = (YearListArrayAdapter) listTracks.getAdapter();
                ylAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "ARTISTALBUMS":
                ArtistAlbumListArrayAdapter aalAdapter = (ArtistAlbumListArrayAdapter) listTracks.getAdapter();
                aalAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "GENRES":
                Genre2ListArrayAdapter glAdapter = (Genre2ListArrayAdapter) listTracks.getAdapter();
                glAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "ALBUMS":
                AlbumListArrayAdapter alAdapter = (AlbumListArrayAdapter) listTracks.getAdapter();
                alAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "PLAYLISTS":
                PlaylistListArrayAdapter plAdapter = (PlaylistListArrayAdapter) listTracks.getAdapter();
                plAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            // ARTISTRATINGS and POPULARARTISTS share the same adapter class, as do POPULARTRACKS
            // and PLAYLISTTRACKS.
            case "ARTISTRATINGS":
                ArtistListArrayAdapter arlAdapter = (ArtistListArrayAdapter) listTracks.getAdapter();
                arlAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "POPULARARTISTS":
                ArtistListArrayAdapter palAdapter = (ArtistListArrayAdapter) listTracks.getAdapter();
                palAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "POPULARTRACKS":
                TrackListArrayAdapter ptlAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                ptlAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "SEARCHRESULTS":
                SearchResultArrayAdapter srAdapter = (SearchResultArrayAdapter) listTracks.getAdapter();
                srAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
            case "PLAYLISTTRACKS":
                System.out.println("I'm here... trying to clear");
                TrackListArrayAdapter pltAdapter = (TrackListArrayAdapter) listTracks.getAdapter();
                pltAdapter.invalidateData();
                listTracks.setFastScrollEnabled(true);
                break;
        }
    }


    private void setIconDrawables() {
        Drawable addAll = ResourcesCompat.getDrawable(getResources(), R.drawable.addall, null);
        addAll.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("addAll", addAll);

        Drawable magnify = ResourcesCompat.getDrawable(getResources(), R.drawable.magnify, null);
        magnify.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("magnify", magnify);

        Drawable tinyplay = ResourcesCompat.getDrawable(getResources(), R.drawable.tinyplay, null);
        tinyplay.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinyplay", tinyplay);

        Drawable tinynext = ResourcesCompat.getDrawable(getResources(), R.drawable.tinynext, null);
        tinynext.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinynext", tinynext);

        Drawable tinyprev = ResourcesCompat.getDrawable(getResources(), R.drawable.tinyprev, null);
        tinyprev.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinyprev", tinyprev);

        Drawable tinypause = ResourcesCompat.getDrawable(getResources(), R.drawable.tinypause, null);
        tinypause.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("tinypause", tinypause);

        Drawable dropdown = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null);
        dropdown.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("dropdown", dropdown);

        // Loading the same resource again shares its constant state with the plain dropdown
        // drawable, so a new drawable is built from that state and mutated. Without mutate(), the
        // 0.6-alpha filter here would also tint the untouched dropdown icon.
        Drawable dropdownClone = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null).getConstantState().newDrawable().mutate();
        dropdownClone.setColorFilter(JukeboxUtils.adjustAlpha(theme.getIconColor(),0.6f), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("dropdowntouched", dropdownClone);

        Drawable play = ResourcesCompat.getDrawable(getResources(), R.drawable.play_button, null);
        play.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("play", play);

        Drawable playPrev = ResourcesCompat.getDrawable(getResources(), R.drawable.playprev_button, null);
        playPrev.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("playPrev", playPrev);

        Drawable playNext = ResourcesCompat.getDrawable(getResources(), R.drawable.playnext_button, null);
        playNext.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("playNext", playNext);

        Drawable pause = ResourcesCompat.getDrawable(getResources(), R.drawable.pause_button, null);
        pause.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("pause", pause);

        Drawable chevronUp = ResourcesCompat.getDrawable(getResources(), R.drawable.chevron_double_up, null);
        chevronUp.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("chevronUp", chevronUp);

        Drawable chevronDown = ResourcesCompat.getDrawable(getResources(), R.drawable.chevron_double_down, null);
        chevronDown.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("chevronDown", chevronDown);

        Drawable npShuffle = ResourcesCompat.getDrawable(getResources(), R.drawable.np_shuffle, null);
        npShuffle.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("npShuffle", npShuffle);

        Drawable trackEditor = ResourcesCompat.getDrawable(getResources(), R.drawable.track_editor, null);
        trackEditor.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("trackEditor", trackEditor);

        Drawable smartpick = ResourcesCompat.getDrawable(getResources(), R.drawable.smartpick, null);
        smartpick.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("smartpick", smartpick);

        Drawable savebutton = ResourcesCompat.getDrawable(getResources(), R.drawable.savebutton, null);
        savebutton.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("savebutton", savebutton);

        Drawable shufflebutton = ResourcesCompat.getDrawable(getResources(), R.drawable.shufflebutton, null);
        shufflebutton.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("shufflebutton", shufflebutton);

        Drawable clearqueue = ResourcesCompat.getDrawable(getResources(), R.drawable.clearqueue, null);
        clearqueue.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("clearqueue", clearqueue);

        Drawable scrolltotop = ResourcesCompat.getDrawable(getResources(), R.drawable.scroll_to_top, null);
        scrolltotop.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("scrolltotop", scrolltotop);

        Drawable notificationExit = ResourcesCompat.getDrawable(getResources(), R.drawable.notification_exit, null);
        notificationExit.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("notificationExit", notificationExit);

        Drawable searchBox = ResourcesCompat.getDrawable(getResources(), R.drawable.editbg, null);
        searchBox.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_IN);
        theme.addDrawable("searchBox", searchBox);

        // overflow icon is picked by theme instead of tinted
        if (prefsTheme.equals("dark")) {
            Drawable playlistDialog = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_white, null);
            theme.addDrawable("playlistDialog", playlistDialog);
        } else {
            Drawable playlistDialog = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black, null);
            theme.addDrawable("playlistDialog", playlistDialog);
        }

    }

    private void setLayoutThemeColors() {

        // Must run first, because every getIconDrawable lookup below reads drawables that
        // setIconDrawables registers on the theme.
        setIconDrawables();

        // button colors
        int buttonHeaderColor = theme.getHeaderColor();

        // layout colors
        String layoutColor = theme.getLayoutColor();
        System.out.println("Layout Color: " + layoutColor);

        System.out.println("Setting background...");

        listTracks.setBackgroundResource(theme.getListViewBgColor());
        layoutNowPlay.setBackground(theme.getHeaderDrawable());
        layoutSearch.setBackground(theme.getHeaderDrawable());
        layoutBrowse.setBackground(theme.getHeaderDrawable());
        toolbar.setBackground(theme.getHeaderDrawable());
        toolbar.setTitleTextColor(theme.getHeaderPrimaryTextColor());
        // Secondary header text, the subtitle and the artist line, uses 70% alpha of the primary
        // text color.
        toolbar.setSubtitleTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(),0.7f));
        txtNpArtist.setTextColor(JukeboxUtils.adjustAlpha(theme.getHeaderPrimaryTextColor(),0.7f));
        txtNpTitle.setTextColor(theme.getHeaderPrimaryTextColor());

        listTracks.setDivider(new ColorDrawable(theme.getListViewDividerColor()));
        // Divider height is in pixels.
        listTracks.setDividerHeight(2);

        layoutTabManage.setBackground(theme.getAltHeaderDrawable());
        layoutTabBrowse.setBackground(theme.getAltHeaderDrawable());
        layoutTabNowPlaying.setBackground(theme.getAltHeaderDrawable());

        tablineManageQueue.setBackgroundColor(theme.getIconColor());
        tablineNowPlaying.setBackgroundColor(theme.getIconColor());
        tablineBrowse.setBackgroundColor(theme.getIconColor());

        txtTabBrowse.setTextColor(theme.getHeaderPrimaryTextColor());
        txtTabManageQueue.setTextColor(theme.getHeaderPrimaryTextColor());
        txtTabNowPlaying.setTextColor(theme.getHeaderPrimaryTextColor());

        recyclerBrowseOptions.setBackgroundColor(theme.getHeaderColor());

        // Cleared so a bitmap built under the previous theme colors is not reused.
        mPlaceholderBitmap = null;
        // Set before drawerFragment.setUp, so the flag is already on when the drawer is set up
        // with the new colors.
        Jukebox.rebuildDrawer = true;
        getStats = true;
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        imgbtnNext.setImageDrawable(theme.getIconDrawable("tinynext"));
        imgbtnPrev.setImageDrawable(theme.getIconDrawable("tinyprev"));

        editSearch.setBackground(theme.getIconDrawable("searchBox"));
        imgbtnCloseSearch.setImageDrawable(theme.getIconDrawable("notificationExit"));
        imgDropDown.setImageDrawable(theme.getIconDrawable("dropdown"));

    }

}
