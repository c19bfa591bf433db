/*
 * Builds the app's slide-out drawer as an expandable list: a header row and eleven option rows,
 * each with an icon from the current theme, where Browse and Settings carry child rows. The
 * hosting activity calls setUp after the layout exists; it wires an ActionBarDrawerToggle that
 * records open state in Jukebox flags, fades the toolbar while sliding, and rebuilds the list when
 * Jukebox.rebuildDrawer is set. Row clicks come back through itemClicked, which closes the drawer
 * and hands the chosen option to Jukebox through static fields. A flag in shared preferences
 * decides whether the drawer opens by itself on start.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment holding the expandable navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationExpandableAdapter.ClickListener {

    /**
     * Shared by saveToPreferences and readFromPreferences, so both use the same preferences file.
     */
    public static final String PREF_FILE_NAME = "testpref";
    public static final String KEY_USER_LEARNED_DRAWER = "user_learned_drawer";
    private RecyclerView recyclerView;
    private NavigationExpandableAdapter navAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * True once the user has opened the drawer; while it is false, setUp opens the drawer
     * automatically.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Set when the fragment is recreated, so the automatic opening happens only on a fresh start.
     */
    private boolean mFromSavedInstanceState;
    private View containerView;
    private ArrayList<String> allBrowsingOptions = new ArrayList<String>();
    RelativeLayout layoutNavDrawer;

    /**
     * Only getChildrenPlaylists reads from this handler.
     */
    MyDBHandler dbHandler;

    NavParentObject optPlaylists;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.valueOf yields true only for "true" in any letter case. With the default "true",
        // the drawer opens itself only when the stored value is something else, such as "false".
        mUserLearnedDrawer = Boolean.valueOf(readFromPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, "true"));

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

       dbHandler = new MyDBHandler(getActivity(), null, null, 1);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        layoutNavDrawer = (RelativeLayout)layout.findViewById(R.id.layoutNavDrawer);
        // Jukebox.theme must already be set when the view is created, because the background and
        // every icon below read from it.
        layoutNavDrawer.setBackgroundColor(Jukebox.theme.getPrimaryLayoutColor());

        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerlist);

        // The header row has no children and icon id 0.
        NavParentObject header = new NavParentObject("Header", true, new ArrayList<NavChildObject>(), 0);

        NavParentObject browsingOptions = new NavParentObject(getString(R.string.browse), false, getChildren(),
                Jukebox.theme.getMiBrowse());
        NavParentObject folders = new NavParentObject(getString(R.string.folders), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiFolders() );
        NavParentObject equalizer = new NavParentObject(getString(R.string.equalizer), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiEqualizer() );
        NavParentObject colorSettings = new NavParentObject(getString(R.string.color_settings), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiColors() );
        NavParentObject optSettings = new NavParentObject(getString(R.string.settings), false, getChildrenSettings(),
                Jukebox.theme.getMiSettings() );
        NavParentObject optPlaylists = new NavParentObject(getString(R.string.playlists), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiPlaylists() );
        NavParentObject optLoadPlaylist = new NavParentObject(getString(R.string.load_playlist), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiLoadfile() );
        NavParentObject optSaveQueue = new NavParentObject(getString(R.string.save_queue), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiSavequeue() );
        NavParentObject optDbUpdate = new NavParentObject(getString(R.string.database_update), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiDbupdate() );
        NavParentObject optHelp = new NavParentObject(getString(R.string.help), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiHelp() );
        NavParentObject exit = new NavParentObject(getString(R.string.exit), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiExit() );

        //all items
        List<NavParentObject> navigationItems = Arrays.asList(
                header, browsingOptions, folders, equalizer, colorSettings,
                optPlaylists, optLoadPlaylist, optSaveQueue, optDbUpdate, optSettings, optHelp, exit);


        // The list order is the display order, and the positions passed to the expand listeners
        // index into this same list.
        recyclerView.setAdapter(createNavAdapter(navigationItems));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return layout;
    }


    /**
     * fragmentId is looked up in the activity's view, so setUp has to run after the activity has
     * set its content view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar){
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                if(!mUserLearnedDrawer){
                    mUserLearnedDrawer = true;
                    // Stored as the string "true", which readFromPreferences later parses back.
                    saveToPreferences(getActivity(),KEY_USER_LEARNED_DRAWER, mUserLearnedDrawer + "");
                }
                // Opening and closing rewrite this flag and invalidate the options menu so the
                // activity can rebuild its menu for the new state.
                Jukebox.drawerOpened = true;
                getActivity().invalidateOptionsMenu();
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Jukebox.drawerOpened = false;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Fades the toolbar while the drawer slides; at offset 0.5 the alpha is 0.5. From
                // 0.7 upward it is no longer updated and keeps the last value it was given.
                if(slideOffset < 0.7){
                    toolbar.setAlpha(1 - slideOffset);
                }
                Jukebox.setToolbarColors = true;

                // The rebuild happens on the next slide, so theme or settings changes appear when
                // the user next drags the drawer. Clearing the flag limits it to one rebuild per
                // request.
                if(Jukebox.rebuildDrawer) {
                    layoutNavDrawer.setBackgroundResource(Jukebox.theme.getListViewBgColor());
                    List<NavParentObject> navigationItems = rebuildDrawerOptions();
                    recyclerView.setAdapter(createNavAdapter(navigationItems));
                    Jukebox.rebuildDrawer = false;
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }

        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Posted so that it runs after the drawer layout has been laid out, when syncState can
        // match the toggle icon to the drawer's real state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                if(!mUserLearnedDrawer){
                    if(!mFromSavedInstanceState){
                        mDrawerLayout.openDrawer(containerView);
                    }
                }
            }
        });

    }

    /**
     * Must list the same rows in the same order as onCreateView, since both feed createNavAdapter
     * and positions depend on that order.
     */
    public List<NavParentObject> rebuildDrawerOptions(){
        NavParentObject header = new NavParentObject("Header", true, new ArrayList<NavChildObject>(), 0);
        NavParentObject browsingOptions = new NavParentObject(getString(R.string.browse), false, getChildren(),
                Jukebox.theme.getMiBrowse());
        NavParentObject folders = new NavParentObject(getString(R.string.folders), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiFolders());
        NavParentObject equalizer = new NavParentObject(getString(R.string.equalizer), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiEqualizer());
        NavParentObject colorSettings = new NavParentObject(getString(R.string.color_settings), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiColors());
        NavParentObject optSettings = new NavParentObject(getString(R.string.settings), false, getChildrenSettings(),
                Jukebox.theme.getMiSettings());
        NavParentObject optPlaylists = new NavParentObject(getString(R.string.playlists), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiPlaylists());
        NavParentObject optLoadPlaylist = new NavParentObject(getString(R.string.load_playlist), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiLoadfile());
        NavParentObject optSaveQueue = new NavParentObject(getString(R.string.save_queue), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiSavequeue());
        NavParentObject optDbUpdate = new NavParentObject(getString(R.string.database_update), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiDbupdate());
        NavParentObject optHelp = new NavParentObject(getString(R.string.help), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiHelp());
        NavParentObject exit = new NavParentObject(getString(R.string.exit), false, new ArrayList<NavChildObject>(),
                Jukebox.theme.getMiExit());

        //all items
        return Arrays.asList(
                header, browsingOptions, folders, equalizer, colorSettings, optPlaylists,
                optLoadPlaylist, optSaveQueue, optDbUpdate, optSettings, optHelp, exit);
    }

    /**
     * Also replaces the navAdapter field and registers this fragment as the click target, so every
     * rebuilt adapter still reports clicks here.
     */
    public NavigationExpandableAdapter createNavAdapter(List<NavParentObject> navigationItems) {
        final List<NavParentObject> navItems = navigationItems;
        navAdapter = new NavigationExpandableAdapter(getActivity(), navigationItems);
        navAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                NavParentObject object = navItems.get(position);

            }

            @Override
            public void onListItemCollapsed(int position) {
                NavParentObject object = navItems.get(position);

            }
        });

        navAdapter.setClickListener(this);
        return navAdapter;
    }

    //these are the children of the parent objects
    public List<NavChildObject> getChildren() {
        // The label strings are the text shown in the Browse children, in this order.
        List<NavChildObject> returnList = new ArrayList<>();
        returnList.add(new NavChildObject("Artists"));
        returnList.add(new NavChildObject("Tracks"));
        returnList.add(new NavChildObject("Genres"));
        returnList.add(new NavChildObject("Years"));
        returnList.add(new NavChildObject("Ratings"));
        returnList.add(new NavChildObject("Albums"));
        returnList.add(new NavChildObject("Recently Added Tracks"));
        returnList.add(new NavChildObject("Highest Rated Artists"));
        returnList.add(new NavChildObject("Most Played Artists"));
        returnList.add(new NavChildObject("Most Played Tracks"));
        return returnList;
    }

    public List<NavChildObject> getChildrenSettings() {
        List<NavChildObject> returnList = new ArrayList<>();

        returnList.add(new NavChildObject("Sleep Timer"));
        // The label reflects partyModeEnabled only at build time; it changes only when the drawer
        // is rebuilt.
        if(Jukebox.partyModeEnabled) {
            returnList.add(new NavChildObject("Party Mode is: ON"));
        }
        else{
            returnList.add(new NavChildObject("Party Mode is: OFF"));
        }
        returnList.add(new NavChildObject("Similar Artist Settings"));
        returnList.add(new NavChildObject("Last.fm Login Credentials"));
        returnList.add(new NavChildObject("View Changelog"));

        return returnList;
    }

    /**
     * Each playlist child is flagged true so it can be told apart from plain options; with no
     * saved playlists the list is empty.
     */
    public List<NavChildObject> getChildrenPlaylists(){
        List<NavChildObject> returnList = new ArrayList<>();
        ArrayList<String> allPlaylists = dbHandler.getPlaylistNames();
        for(String playlist : allPlaylists){
            returnList.add(new NavChildObject(playlist, true));
        }
        return  returnList;
    }

    /**
     * apply saves in the background, and every value is kept as a string.
     */
    public static void saveToPreferences(Context context, String preferenceName, String preferenceValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, preferenceValue);
        editor.apply();
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultVaule){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(preferenceName, defaultVaule);
    }

    @Override
    public void itemClicked(View v, String type, int position, String browsingOption) {
        // Gravity.LEFT closes the drawer attached to the left edge.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        // These static flags hand the choice to Jukebox, which acts on it elsewhere.
        Jukebox.executeMenuOption = true;
        System.out.println("Got the click! ... " + position);

        // Compared case-sensitively; only "Playlist" sets the flag, and it is never cleared here.
        if(type.equals("Playlist"))
            Jukebox.menuPlaylistClicked = true;

        Jukebox.menuOptionClicked = browsingOption;

        // Each click is logged under the "Menu" category with the option's text.
        Jukebox.usageData.addUserAction("Menu", browsingOption); //record the user action
    }
}
