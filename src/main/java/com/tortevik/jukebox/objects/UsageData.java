/*
 * Collects usage counters, a few text fields and a list of recent UserAction entries, and converts
 * them to and from JSON. Callers set the counters through setters, since the class does no
 * counting itself. addUserAction keeps the action list as a rolling window of recent entries.
 * toJSONObject writes every field plus the actions as an array built by UserAction.toJSONObject,
 * and readJSONString replaces every field from such text, rebuilding each action through
 * UserAction.readJSONObject. Key strings must stay identical in the two methods, because a key
 * spelled differently in one reads back as its default.
 */
package com.tortevik.jukebox.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageData {

    /**
     * Text fields start as "" in the constructor, except appVersion, which starts as "0.0".
     */
    private String userId;
    /**
     * Counters are plain ints that callers set; nothing here bounds them or checks that they are
     * non-negative.
     */
    private int launches;
    private String lastLaunch;
    private int numTracks;
    private int numArtists;
    private int numAlbums;
    private int numPlays;
    private int textSearches;
    private int manageQueueCreates;
    private int nowPlayingCreates;
    private int settingsClicks;
    private int numRatings;
    private int smartDjClicks;
    private int eqClicks;
    private int lyricsRequests;
    private int lyricsTableSize;
    private int rateAppShown;
    private String themePreset;
    private int similarArtistsErrors;
    private int similarArtistsSearch;
    private int similarArtistsSuccess;
    private int numPlaylists;
    private String appVersion;
    /**
     * Holds the oldest action at index 0 and the newest at the end, and the JSON output keeps this
     * order.
     */
    private ArrayList<UserAction> userActionsList;

    /**
     * Gives every field a non-null value, so toJSONObject on a fresh object writes "" and 0 values
     * and an empty "userActions" array.
     */
    public UsageData() {
        userId = "";
        launches = 0;
        lastLaunch = "";
        numTracks = 0;
        numArtists = 0;
        numAlbums = 0;
        numPlays = 0;
        textSearches = 0;
        manageQueueCreates = 0;
        nowPlayingCreates = 0;
        settingsClicks = 0;
        numRatings = 0;
        smartDjClicks = 0;
        eqClicks = 0;
        lyricsRequests = 0;
        lyricsTableSize = 0;
        rateAppShown = 0;
        themePreset = "";
        similarArtistsErrors = 0;
        similarArtistsSearch = 0;
        similarArtistsSuccess = 0;
        numPlaylists = 0;
        appVersion = "0.0";
        userActionsList = new ArrayList<>();
    }

    // adds a specific user action to a list
    public void addUserAction(String action,String details){
        // Once the list holds 20 entries, the entry at index 0 is dropped before the new one is
        // appended. A list built only through this method therefore stays oldest first and never
        // exceeds 20; the 21st call, for example, removes the first action and leaves 20.
        if (userActionsList.size() == 20) { // remove oldest action and add new one
            userActionsList.remove(0);
            userActionsList.add(new UserAction(action,details));
        }
        else { // just add new one
            // Below 20 entries nothing is removed, so the list grows by one.
            userActionsList.add(new UserAction(action,details));
        }
    }

    // outputs the actions to console
    public void printUserActions() {
        // Numbering starts at 1 for the oldest action and rises in list order.
        int actionNumber = 0;
        for (UserAction ua: this.userActionsList) {
            actionNumber++;
            System.out.println("Action #"+actionNumber+" "+ua.getAction()+" Details: "+ua.getDetails());
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getLaunches() {
        return launches;
    }

    public void setLaunches(int launches) {
        this.launches = launches;
    }

    public String getLastLaunch() {
        return lastLaunch;
    }

    public void setLastLaunch(String lastLaunch) {
        this.lastLaunch = lastLaunch;
    }

    public int getNumTracks() {
        return numTracks;
    }

    public void setNumTracks(int numTracks) {
        this.numTracks = numTracks;
    }

    public int getNumAlbums() {
        return numAlbums;
    }

    public void setNumAlbums(int numAlbums) {
        this.numAlbums = numAlbums;
    }

    public int getNumArtists() {
        return numArtists;
    }

    public void setNumArtists(int numArtists) {
        this.numArtists = numArtists;
    }

    public int getNumPlays() {
        return numPlays;
    }

    public void setNumPlays(int numPlays) {
        this.numPlays = numPlays;
    }

    public int getTextSearches() {
        return textSearches;
    }

    public void setTextSearches(int textSearches) {
        this.textSearches = textSearches;
    }

    public int getManageQueueCreates() {
        return manageQueueCreates;
    }

    public void setManageQueueCreates(int manageQueueCreates) {
        this.manageQueueCreates = manageQueueCreates;
    }

    public int getNowPlayingCreates() {
        return nowPlayingCreates;
    }

    public void setNowPlayingCreates(int nowPlayingCreates) {
        this.nowPlayingCreates = nowPlayingCreates;
    }

    public int getSettingsClicks() {
        return settingsClicks;
    }

    public void setSettingsClicks(int settingsClicks) {
        this.settingsClicks = settingsClicks;
    }

    public int getNumRatings() {
        return numRatings;
    }

    public void setNumRatings(int numRatings) {
        this.numRatings = numRatings;
    }

    public int getSmartDjClicks() {
        return smartDjClicks;
    }

    public void setSmartDjClicks(int smartDjClicks) {
        this.smartDjClicks = smartDjClicks;
    }

    public int getEqClicks() {
        return eqClicks;
    }

    public void setEqClicks(int eqClicks) {
        this.eqClicks = eqClicks;
    }

    public int getLyricsRequests() {
        return lyricsRequests;
    }

    public void setLyricsRequests(int lyricsRequests) {
        this.lyricsRequests = lyricsRequests;
    }

    public int getLyricsTableSize() {
        return lyricsTableSize;
    }

    public void setLyricsTableSize(int lyricsTableSize) {
        this.lyricsTableSize = lyricsTableSize;
    }

    public int getRateAppShown() {
        return rateAppShown;
    }

    public void setRateAppShown(int rateAppShown) {
        this.rateAppShown = rateAppShown;
    }

    public String getThemePreset() {
        return themePreset;
    }

    public void setThemePreset(String themePreset) {
        this.themePreset = themePreset;
    }

    public int getSimilarArtistsSearch() {
        return similarArtistsSearch;
    }

    public void setSimilarArtistsSearch(int similarArtistsSearch) {
        this.similarArtistsSearch = similarArtistsSearch;
    }

    public int getSimilarArtistsErrors() {
        return similarArtistsErrors;
    }

    public void setSimilarArtistsErrors(int similarArtistsErrors) {
        this.similarArtistsErrors = similarArtistsErrors;
    }

    public int getSimilarArtistsSuccess() {
        return similarArtistsSuccess;
    }

    public void setSimilarArtistsSuccess(int similarArtistsSuccess) {
        this.similarArtistsSuccess = similarArtistsSuccess;
    }

    public int getNumPlaylists() {
        return numPlaylists;
    }

    public void setNumPlaylists(int numPlaylists) {
        this.numPlaylists = numPlaylists;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            // Each key equals its field name, and readJSONString reads the same keys back;
            // renaming a key in only one method makes that value read as "" or 0.
            obj.put("userId",this.userId);
            obj.put("launches",this.launches);
            obj.put("lastLaunch",this.lastLaunch);
            obj.put("numTracks",this.numTracks);
            obj.put("numAlbums",this.numAlbums);
            obj.put("numArtists",this.numArtists);
            obj.put("numPlays",this.numPlays);
            obj.put("textSearches",this.textSearches);
            obj.put("manageQueueCreates",this.manageQueueCreates);
            obj.put("nowPlayingCreates",this.nowPlayingCreates);
            obj.put("numRatings",this.numRatings);
            obj.put("smartDjClicks",this.smartDjClicks);
            obj.put("settingsClicks",this.settingsClicks);
            obj.put("eqClicks",this.eqClicks);
            obj.put("lyricsRequests",this.lyricsRequests);
            obj.put("lyricsTableSize",this.lyricsTableSize);
            obj.put("rateAppShown",this.rateAppShown);
            obj.put("themePreset",this.themePreset);
            obj.put("similarArtistsSearch",this.similarArtistsSearch);
            obj.put("similarArtistsErrors",this.similarArtistsErrors);
            obj.put("similarArtistsSuccess",this.similarArtistsSuccess);
            obj.put("numPlaylists",this.numPlaylists);
            obj.put("appVersion",this.appVersion);

            // Actions become a JSON array of objects with "action" and "details" keys, in list
            // order, so the oldest-first order survives a round trip.
            JSONArray userActionsArray = new JSONArray();
            for (UserAction action: this.userActionsList) {
                JSONObject actionJson = action.toJSONObject();
                userActionsArray.put(actionJson);
            }

            obj.put("userActions",userActionsArray);
        }
        catch(JSONException e) {
            // On a JSONException the keys already put stay in the returned object and the later
            // ones are absent.
            e.printStackTrace();
        }

        return obj;
    }

    // loads the object from JSONstring
    public void readJSONString(String jsonString) {

        try {
            // Invalid JSON throws here before any field changes, so the object keeps its previous
            // state.
            JSONObject usageStatsJson = new JSONObject(jsonString);
            // optString and optInt return "" and 0 for absent keys, so every field is overwritten.
            // Reading "{}" sets the counters to 0 and the text fields to "", including appVersion,
            // which becomes "" rather than the constructor's "0.0".
            this.userId = usageStatsJson.optString("userId");
            this.launches = usageStatsJson.optInt("launches");
            this.lastLaunch = usageStatsJson.optString("lastLaunch");
            this.numTracks = usageStatsJson.optInt("numTracks");
            this.numAlbums = usageStatsJson.optInt("numAlbums");
            this.numArtists = usageStatsJson.optInt("numArtists");
            // This read order differs from the write order, which is harmless because JSON object
            // fields are looked up by key.
            this.numPlaylists = usageStatsJson.optInt("numPlaylists");
            this.numPlays = usageStatsJson.optInt("numPlays");
            this.textSearches = usageStatsJson.optInt("textSearches");
            this.manageQueueCreates = usageStatsJson.optInt("manageQueueCreates");
            this.nowPlayingCreates = usageStatsJson.optInt("nowPlayingCreates");
            this.smartDjClicks = usageStatsJson.optInt("smartDjClicks");
            this.settingsClicks = usageStatsJson.optInt("settingsClicks");
            this.numRatings = usageStatsJson.optInt("numRatings");
            this.eqClicks = usageStatsJson.optInt("eqClicks");
            this.lyricsRequests = usageStatsJson.optInt("lyricsRequests");
            this.lyricsTableSize = usageStatsJson.optInt("lyricsTableSize");
            this.rateAppShown = usageStatsJson.optInt("rateAppShown");
            this.themePreset = usageStatsJson.optString("themePreset");
            this.similarArtistsSearch = usageStatsJson.optInt("similarArtistsSearch");
            this.similarArtistsErrors = usageStatsJson.optInt("similarArtistsErrors");
            this.similarArtistsSuccess = usageStatsJson.optInt("similarArtistsSuccess");
            this.appVersion = usageStatsJson.optString("appVersion");

            // The new list is filled separately and swapped in at the end, so an error inside the
            // loop leaves the old action list in place.
            ArrayList<UserAction> tempUserActions =  new ArrayList<>();
            JSONArray userActionsJson = usageStatsJson.optJSONArray("userActions");

            if (userActionsJson != null) {
                for (int i=0;i<userActionsJson.length();i++) {
                   // getJSONObject throws a JSONException when an element is not an object. The
                   // catch below then ends the read with the scalar fields already replaced but
                   // the action list unchanged.
                   JSONObject action = userActionsJson.getJSONObject(i);
                   // The empty strings are placeholders; readJSONObject then sets both fields from
                   // the element.
                   UserAction tempUserAction = new UserAction("","");
                   tempUserAction.readJSONObject(action);
                   tempUserActions.add(tempUserAction);
                }
            }

            // A missing "userActions" key leaves an empty list at this point.
            this.userActionsList = tempUserActions;
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }
}
