package com.tortevik.jukebox;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import com.tortevik.jukebox.asynctasks.PostCustomThemeTask;
import com.tortevik.jukebox.objects.ThemePreset;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Jukebox extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback{

    MyDBHandler dbHandler;



    class AsyncSaveQueue extends AsyncTask<String, String, String> {

        ArrayList<Track> tempQueue = new ArrayList<>();
        String playlistName = "queue";
        long timeElapsed;
        Context context;
        MyDBHandler dbHandler;


        /**
         * Replaces the default name "queue" for every instance made through this constructor.
         */
        protected AsyncSaveQueue(String playlistName, MyDBHandler dbHandler){
            this.playlistName = playlistName;
            this.dbHandler = dbHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so the queue is read before the
            // database work starts.
            tempQueue = musicSrv.getQueue();


        }




        @Override
        protected String doInBackground(String... s) {


            try {
                // Deleting before creating replaces the playlist instead of adding to it. If the
                // create fails after the delete, the exception is only printed and the playlist
                // stays deleted.
                dbHandler.deletePlaylist(playlistName);

                long lStartTime = System.nanoTime();
                dbHandler.createPlaylist(playlistName, tempQueue);
                long lEndTime = System.nanoTime();
                // Timing covers only the create step, in nanoseconds.
                timeElapsed = lEndTime - lStartTime;

            }
            catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }



    public class ThreadSearch extends Thread {
        String searchString;
        String selectedGenre;
        String searchType;


        public ThreadSearch(String searchString, String selectedGenre, String searchType){
            this.searchString = searchString;
            this.selectedGenre = selectedGenre;
            this.searchType = searchType;

        }

        @Override
        public void run() {

            ArrayList<SearchResult> tempSearchResults = new ArrayList<SearchResult>();
            ArrayList<Track> tempTracks = new ArrayList<Track>();
            ArrayList<Artist> tempArtists = new ArrayList<Artist>();
            ArrayList<Year> tempYears = new ArrayList<Year>();
            ArrayList<Album> tempAlbums = new ArrayList<Album>();
            ArrayList<Genre> tempGenres = new ArrayList<Genre>();
            ArrayList<Playlist> tempPlaylists = new ArrayList<Playlist>();
            ArrayList<String> tempBrowsingOptions = new ArrayList<String>();
            ArrayList<String> tempFolderNodes = new ArrayList<String>();
            ArrayList<FolderResult> tempFolderResults = new ArrayList<FolderResult>();


            switch(searchType){

                case "Song":
                    tempTracks = dbHandler.search(searchString,selectedGenre);
                    showArtists = false;
                    break;

                case "FullSearch":
                    tempSearchResults = dbHandler.fullSearch(searchString);
                    showArtists = false;
                    showSearchResults = true;
                    break;

                case "Artist":
                    tempArtists = dbHandler.searchArtists(searchString,selectedGenre);
                    showArtists = true;
                    break;

                case "BrowseAlbums":
                    tempAlbums = dbHandler.getAlbums();
                    showArtists = false;
                    showAlbums = true;
                    break;

                case "ArtistAlbums":
                    tempAlbums = dbHandler.getArtistAlbums(searchString);
                    showArtists = false;
                    showArtistAlbums = true;
                    break;


                case "AlbumTracks":
                    tempTracks = dbHandler.getAlbumTracks(searchString);
                    showArtists = false;
                    break;

                case "BrowseYears":
                    tempYears = dbHandler.getYears();
                    showArtists = false;
                    showYears = true;
                    break;

                case "YearTracks":
                    tempTracks = dbHandler.getYearTracks(searchString);
                    showArtists = false;
                    break;

                case "BrowseGenres":
                    tempGenres = dbHandler.getGenres();
                    showArtists = false;
                    showGenres = true;
                    break;

                case "GenreTracks":
                    tempTracks = dbHandler.getGenreTracks(selectedGenre);
                    showArtists = false;
                    break;

                case "BrowsePlaylists":
                    tempPlaylists = dbHandler.getPlaylists();
                    // Playlists from the app database come first, followed by system playlists.
                    tempPlaylists.addAll(JukeboxUtils.getSystemPlaylists(getApplicationContext()));
                    showPlaylists = true;
                    showArtists = false;
                    break;

                case "PlaylistTracks":
                    if(selectedPlaylist != null) {
                        // Only type "app" comes from the database. Any other type is read as a
                        // system playlist.
                        if (selectedPlaylist.getType().equals("app")) {
                            tempTracks = dbHandler.loadPlaylist(searchString);

                        } else {
                            tempTracks = JukeboxUtils.loadSystemPlaylist(getApplicationContext(), searchString);
                        }
                    }
                    else{
                        tempTracks = dbHandler.loadPlaylist(searchString);
                        if(tempTracks.size()==0){
                            tempTracks = JukeboxUtils.loadSystemPlaylist(getApplicationContext(), searchString);
                        }

                    }

                    showArtists = false;
                    break;

                case "PopularSongs":
                    tempTracks = dbHandler.getPopularTracks();
                    showArtists = false;
                    break;

                case "PopularArtists":
                    tempArtists = dbHandler.getPopularArtists();
                    showArtists = true;
                    break;

                case "AllArtists":
                    tempArtists = dbHandler.getAllArtists();
                    showArtists = true;
                    break;

                case "RecentlyAdded":
                    tempTracks = dbHandler.getRecentlyAdded();
                    showArtists = false;
                    break;

                case "ArtistTracks":
                    tempTracks = dbHandler.getArtistTracks(searchString);
                    showArtists = false;
                    // Opening an artist's tracks resets the similar-artists lookup state.
                    similarArtistsState = "IDLE";
                    break;

                case "BrowseRatings":
                    tempBrowsingOptions = getRatingOptions();
                    showBrowsingOptions = true;
                    showArtists = false;
                    break;


                case "BrowseFolders":
                    // Needs BuildTopLevelNodes to have filled the list first. If the list is
                    // empty, no flag changes and the results go wherever the current flags point.
                    if(topLevelNodes.size() != 0){
                        for(MusicNode node : topLevelNodes){
                            FolderResult nodeResult = new FolderResult();
                            nodeResult.setType("Folder");
                            nodeResult.setNode(node);
                            tempFolderResults.add(nodeResult);
                        }
                        // Selects the root holder so the view starts at the top level.
                        nodeClicked = topLevelNodeHolder;
                        showNodes = true;
                        showArtists = false;
                    }
                    else{
                        System.out.println("Top Level Nodes not created.");
                    }



                    break;

                case "FolderClicked":
                    showNodes = true;
                    showArtists = false;
                    // Subfolders are listed before the tracks of the clicked folder.
                    for(MusicNode node : nodeClicked.getChildNodes()){
                        FolderResult nodeResult = new FolderResult();
                        nodeResult.setType("Folder");
                        nodeResult.setNode(node);
                        tempFolderResults.add(nodeResult);
                    }
                    for(Track track : nodeClicked.getTracklist()){
                        FolderResult trackResult = new FolderResult();
                        trackResult.setType("Track");
                        trackResult.setTrack(track);
                        tempFolderResults.add(trackResult);
                    }
                    break;

                case "GenreArtist":
                    tempArtists = dbHandler.searchArtists(searchString,selectedGenre);
                    showArtists = true;
                    break;

                case "GenreSong":
                    tempTracks = dbHandler.search(searchString,selectedGenre);
                    showArtists = false;
                    break;

                case "ArtistRatings":
                    tempArtists = dbHandler.getArtistRatings();
                    showArtists = true;
                    break;

                case "StarTracks":
                    // A searchString that is not a whole number throws NumberFormatException here,
                    // and nothing in this thread catches it.
                    tempTracks = dbHandler.getTrackRatings(Integer.valueOf(searchString));
                    showArtists = false;
                    break;

                case "SimilarArtists":
                    tempArtists = dbHandler.getSimilarArtists(similarArtistsFromApi);
                    showArtists = true;
                    break;

                default:
                    break;
            }

            // Interruption is checked only after the query returns, so a cancelled search still
            // runs to the end. Its results are then dropped and the shared lists keep their old
            // contents.
            if(Thread.currentThread().isInterrupted()){
                searchComplete = false;
            }
            else{

                searchComplete = true;

                // Only the first raised flag gets the results, in this order. Tracks are the
                // fallback when no flag is raised. Only showArtists is ever cleared in this
                // method, and the other flags are only ever raised here.
                if(showArtists){
                    searchArtistsTemp.clear();
                    searchArtistsTemp.addAll(tempArtists);
                }
                else if(showSearchResults){
                    searchResultsTemp.clear();
                    searchResultsTemp.addAll(tempSearchResults);
                }
                else if(showYears){
                    searchYearsTemp.clear();
                    searchYearsTemp.addAll(tempYears);
                }
                else if(showAlbums){
                    searchAlbumsTemp.clear();
                    searchAlbumsTemp.addAll(tempAlbums);
                }
                else if(showArtistAlbums){
                    searchAlbumsTemp.clear();
                    searchAlbumsTemp.addAll(tempAlbums);
                }
                else if(showGenres){

                    searchGenresTemp.clear();
                    searchGenresTemp.addAll(tempGenres);
                }
                else if(showPlaylists){
                    searchPlaylistsTemp.clear();
                    searchPlaylistsTemp.addAll(tempPlaylists);
                }
                else if(showNodes){
                    searchFolderResultsTemp.clear();
                    searchFolderResultsTemp.addAll(tempFolderResults);
                }
                else if(showBrowsingOptions){
                    searchBrowsingOptionsTemp.clear();
                    searchBrowsingOptionsTemp.addAll(tempBrowsingOptions);
                }

                else{
                    searchTracksTemp.clear();
                    searchTracksTemp.addAll(tempTracks);
                }

            }
        }

        public void printSearchResults(){
            String currentType;
            for(SearchResult result : searchResultsTemp){
                currentType = result.getType();

                System.out.println("Type: " + currentType);
            }
        }

    }


    public class BuildTopLevelNodes extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {

            //get tracks from db

            if(topLevelNodes.size() == 0) {

                List<Track> allTracks = dbHandler.getAllTracksPathSorted();


                for(Track track : allTracks){


                    String path = track.getPath();
                    File file = new File(path);
                    // Splitting on the quoted separator turns "/storage/music/Artist/song.mp3"
                    // into "", "storage", "music", "Artist", "song.mp3". The empty part and the
                    // file name are skipped, so the nodes storage, music and Artist each gain one
                    // track, and the track is listed under Artist.
                    String[] dirs =  path.split(java.util.regex.Pattern.quote(File.separator));
                    boolean topLevel = true;
                    boolean found = false;
                    MusicNode parentNode = new MusicNode("test");

                    for(String dir : dirs){
                        if(!dir.equals(file.getName()) && !dir.equals("")) {
                            if (topLevel) {
                                for (MusicNode tlNode : topLevelNodes) {
                                    if (tlNode.getNodeName().equals(dir)) {
                                        tlNode.setTrackCount(tlNode.getTrackCount() + 1);
                                        parentNode = tlNode;
                                        found = true;
                                    }
                                }
                                topLevel = false;
                                if (!found) {
                                    MusicNode newNode = new MusicNode(dir);
                                    topLevelNodes.add(newNode);

                                    newNode.setTrackCount(newNode.getTrackCount() + 1);
                                    parentNode = newNode;
                                }
                            } else {
                                for (MusicNode child : parentNode.getChildNodes()) {
                                    if (child.getNodeName().equals(dir)) {
                                        child.setTrackCount(child.getTrackCount() + 1);
                                        parentNode = child;
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    MusicNode newNode = new MusicNode(dir);
                                    newNode.setTrackCount(newNode.getTrackCount() + 1);
                                    parentNode.getChildNodes().add(newNode);
                                    parentNode = newNode;
                                }
                            }
                            // Cleared after every folder so the next level searches its own
                            // children. Sibling names stay unique because a node is only created
                            // when no sibling with that name exists.
                            found = false;
                        }
                    }

                    // The track goes only into the deepest folder on its path. The folders above
                    // count it but do not list it.
                    parentNode.getTracklist().add(track);



                }
            }
                ArrayList<MusicNode> tlhNodes = new ArrayList<MusicNode>();
                for(MusicNode node : topLevelNodes){
                    FolderResult nodeResult = new FolderResult();
                    nodeResult.setType("Folder");
                    nodeResult.setNode(node);
                    tlhNodes.add(node);
                }

                // The holder gets a new list holding the same node objects, so later changes to a
                // node show through both.
                topLevelNodeHolder.setChildNodes(tlhNodes);



            return null;
        }
    }




    boolean searchComplete;
    boolean showArtists = true;
    boolean showSearchResults;
    boolean showYears;
    boolean showAlbums;
    boolean showArtistAlbums;
    boolean showGenres;
    boolean showPlaylists;
    boolean showNodes;
    boolean showBrowsingOptions;
    MusicNode nodeClicked = new MusicNode("");
    List<MusicNode> topLevelNodes = new ArrayList<>();
    MusicNode topLevelNodeHolder = new MusicNode("root");

    public static String clickedPlaylistName = "";

    public static boolean showPlaylistDialog = false;

    public Playlist selectedPlaylist;



    String selectedGenre = new String();
    ArrayList<Artist> searchArtists = new ArrayList<Artist>();

    ArrayList<Track> searchTracksTemp = new ArrayList<Track>();
    ArrayList<Artist> searchArtistsTemp = new ArrayList<Artist>();

    ArrayList<Year> searchYearsTemp = new ArrayList<Year>();

    ArrayList<Album> searchAlbumsTemp = new ArrayList<Album>();

    ArrayList<Genre> searchGenresTemp = new ArrayList<Genre>();

    ArrayList<Playlist> searchPlaylistsTemp = new ArrayList<Playlist>();

    ArrayList<Playlist> searchPlaylists = new ArrayList<Playlist>();

    ArrayList<SearchResult> searchResultsTemp = new ArrayList<SearchResult>();

    ArrayList<FolderResult> searchFolderResultsTemp = new ArrayList<FolderResult>();

    ArrayList<String> searchBrowsingOptionsTemp = new ArrayList<String>();
    public static ArrayList<String> similarArtistsFromApi;
    public static String similarArtistsState = "IDLE";


    String searchType = "ARTIST";

    CustomDialogPlaylistClass.myOnClickListener playlistDialogListener;


    public static Theme theme = new Theme(prefsTheme);
    public static ArrayList<ThemePreset> themePresets = new ArrayList<>();



    public void readRawThemes(){
        themePresets = new ArrayList<>();
        String output = JukeboxUtils.readRawTextFile(this, R.raw.themejson);
        try {
            Scanner scanner = new Scanner(output);
            // Each line must hold one full JSON object. A blank or malformed line throws
            // JSONException and stops reading, but presets already parsed are kept.
            while(scanner.hasNextLine()){
                String line = scanner.nextLine();
                JSONObject obj = new JSONObject(line);
                ThemePreset tempPreset = new ThemePreset();
                tempPreset.readJSONString(obj.toString());
                themePresets.add(tempPreset);
            }
            scanner.close();

            System.out.println("TP Size: " + themePresets.size());
            for(ThemePreset preset: themePresets){

            }


        } catch (JSONException e) {
            System.out.println("JSON error: " + e.toString());
        }

        // Sorting happens before the "none" entry is added. Inserting it at index 0 afterwards
        // keeps it first whatever the other names are.
        if(themePresets.size() >0){
            sortThemePresetsList();
        }

        ThemePreset noneSelected = new ThemePreset();
        noneSelected.setThemeName("none");
        themePresets.add(0, noneSelected);
    }



    public void sortThemePresetsList(){
        Collections.sort(themePresets, new Comparator<ThemePreset>() {
            @Override
            public int compare(ThemePreset theme1, ThemePreset theme2) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones. A null theme name would throw here.
                return theme1.getThemeName().compareTo(theme2.getThemeName());
            }
        });
    }



    public void sortPlaylists(){
        Collections.sort(searchPlaylists, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist lhs, Playlist rhs) {
                // Same case-sensitive ordering, by playlist name.
                return lhs.getPlaylist().compareTo(rhs.getPlaylist());
            }
        });

    }

    public void showPlaylistDialog(){
        CustomDialogPlaylistClass playlistDialog = new CustomDialogPlaylistClass(this, clickedPlaylistName,playlistDialogListener);
        playlistDialog.show();
    }


    public static MusicService musicSrv;



    private void uploadCustomTheme(){
        ThemePreset customPreset = new ThemePreset();
        // Only a theme named exactly "dark" marks the preset as dark. Every other name counts as
        // light.
        if(theme.getThemeName().equals("dark")){
            customPreset.setDarkTheme(true);
        }
        else{
            customPreset.setDarkTheme(false);
        }
        customPreset.setHeaderColor(theme.getHeaderColor());
        customPreset.setHeaderTextColor(theme.getHeaderPrimaryTextColor());
        customPreset.setIconColor(theme.getIconColor());
        // The "CST_" prefix sets uploaded custom themes apart from other preset names.
        customPreset.setThemeName("CST_" + getRandomUsername());

        JSONObject customThemeJSON = customPreset.toJSONUploadObject();
        PostCustomThemeTask asyncTask = new PostCustomThemeTask();
        // The upload runs on a background task, so this method returns before the post finishes.
        asyncTask.execute(customThemeJSON.toString());

    }




}
