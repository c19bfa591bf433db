/*
 * Holds equalizer state as on/off flags, integer level arrays, band labels and several int
 * settings, and converts it to a JSON object and back. toJSONObject writes each int array as the
 * text Arrays.toString produces, such as "[3, -2, 0]", and readJSONString turns that text back
 * into an array through fromString. Band labels travel as a real JSON array instead. The key names
 * in the two methods must match, or a written object will not load its values again.
 */
package com.tortevik.jukebox.objects;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// builds an object to store the current eq settings
public class EqualizerSettings {

    private boolean eqEnabled = false;
    private boolean bbEnabled = false;
    private boolean presetEnabled = false;
    /**
     * Starts as an empty list rather than null, so serializing a fresh object writes an empty JSON
     * array for the labels.
     */
    private ArrayList<String> bandLabels = new ArrayList<String>();
    /**
     * The three level arrays start empty, so Arrays.toString gives "[]" and a fresh object
     * round-trips to empty arrays again; nothing in this class ties their lengths to numOfBands.
     */
    private int[] levels = {};
    private int[] presetLevels = {};
    private int[] customLevels = {};
    private int numOfBands = 0;
    private int preset = 0;
    private int bbLevel = 0;
    private int customPreset = 0;





    public EqualizerSettings() {
        this.customPreset = 0;
    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    public void setEqEnabled(boolean eqEnabled) {
        this.eqEnabled = eqEnabled;
    }

    public boolean isBbEnabled() {
        return bbEnabled;
    }

    public void setBbEnabled(boolean bbEnabled) {
        this.bbEnabled = bbEnabled;
    }

    public boolean isPresetEnabled() {
        return presetEnabled;
    }

    public void setPresetEnabled(boolean presetEnabled) {
        this.presetEnabled = presetEnabled;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    /**
     * Returns the stored array itself, so changing its elements changes these settings; the level
     * setters likewise keep the caller's array rather than a copy.
     */
    public int[] getLevels() {
        return levels;
    }

    public void setLevels(int[] levels) {
        this.levels = levels;
    }

    public int getNumOfBands() {
        return numOfBands;
    }

    public void setNumOfBands(int numOfBands) {
        this.numOfBands = numOfBands;
    }

    public int getBbLevel() {
        return bbLevel;
    }

    public void setBbLevel(int bbLevel) {
        this.bbLevel = bbLevel;
    }

    public int[] getPresetLevels() {
        return presetLevels;
    }

    public void setPresetLevels(int[] presetLevels) {
        this.presetLevels = presetLevels;
    }

    public int[] getCustomLevels() {
        return customLevels;
    }

    public void setCustomLevels(int[] customLevels) {
        this.customLevels = customLevels;
    }

    public int getCustomPreset() {
        return customPreset;
    }

    public void setCustomPreset(int customPreset) {
        this.customPreset = customPreset;
    }

    public ArrayList<String> getBandLabels() {
        return bandLabels;
    }

    public void setBandLabels(ArrayList<String> bandLabels) {
        this.bandLabels = bandLabels;
    }



    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("eqEnabled",this.eqEnabled);
            obj.put("bbEnabled",this.bbEnabled);
            obj.put("presetEnabled",this.presetEnabled);
            obj.put("preset",this.preset);
            // Stored as a string, not a JSON array, so any other reader of this object sees text
            // like "[0, 300]" under this key.
            obj.put("levels",Arrays.toString(this.levels));
            obj.put("presetLevels",Arrays.toString(this.presetLevels));
            obj.put("customLevels",Arrays.toString(this.customLevels));
            obj.put("numOfBands",this.numOfBands);
            obj.put("bbLevel",this.bbLevel);
            obj.put("customPreset",this.customPreset);
            obj.put("bandLabels",new JSONArray(this.bandLabels));
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    // loads the object from JSONstring
    public void readJSONString(String jsonString) {

        try {
            // If the text is not a valid JSON object, the constructor throws here and every field
            // keeps its old value.
            JSONObject eqSettingsJson = new JSONObject(jsonString);
            // Missing keys fall back to false for flags and 0 for numbers, so a read overwrites
            // every field rather than keeping earlier values.
            this.eqEnabled = eqSettingsJson.optBoolean("eqEnabled");
            this.bbEnabled = eqSettingsJson.optBoolean("bbEnabled");
            this.presetEnabled = eqSettingsJson.optBoolean("presetEnabled");
            this.preset = eqSettingsJson.optInt("preset");
            // A missing key gives "", which fromString turns into an empty array.
            this.levels = fromString(eqSettingsJson.optString("levels",""));
            this.presetLevels = fromString(eqSettingsJson.optString("presetLevels",""));
            this.customLevels = fromString(eqSettingsJson.optString("customLevels",""));
            this.numOfBands = eqSettingsJson.optInt("numOfBands");
            this.bbLevel = eqSettingsJson.optInt("bbLevel");
            this.customPreset = eqSettingsJson.optInt("customPreset");
            JSONArray bandLabelsJSON = eqSettingsJson.optJSONArray("bandLabels");

            // convert json array into an ArrayList
            ArrayList<String> tempBandLabels = new ArrayList<>();
            // With no "bandLabels" array, the labels become an empty list; either way the old list
            // is replaced only after the loop finishes.
            if (bandLabelsJSON != null) {
                for (int i=0;i<bandLabelsJSON.length();i++){
                    // The cast expects each array element to be a JSON string.
                    tempBandLabels.add((String)bandLabelsJSON.get(i));
                }
            }
            this.bandLabels = tempBandLabels;

        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }

    // converts json string value into integer array
    private static int[] fromString(String string) {
        int[] is;
        // Two characters or fewer yields an empty array; this covers "[]", the text of an empty
        // array.
        if (string.length() > 2) {
            // Strips the brackets and splits on comma plus space, the separator Arrays.toString
            // uses: "[3, -2, 0]" becomes "3, -2, 0" and then the pieces "3", "-2" and "0".
            String[] strings = string.replace("[","").replace("]","").split(", ");
            is = new int[strings.length];
            for (int i = 0; i < is.length; i++) {
                // Integer.parseInt accepts a leading minus, so negative levels read back as
                // written.
                is[i] = Integer.parseInt(strings[i]);
            }
        }
        else is = new int[0];
        return is;
    }

}
