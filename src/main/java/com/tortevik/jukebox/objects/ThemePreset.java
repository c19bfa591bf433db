package com.tortevik.jukebox.objects;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

// builds an object to store the current theme preset file
public class ThemePreset {

    // theme colors
    private int headerColor = 0xFFD75C5C;
    /**
     * These defaults and the one above are opaque, like values from Color.parseColor, which sets
     * alpha to 0xFF for a six-digit "#RRGGBB" code.
     */
    private int iconColor = 0xFFF4611B;
    private int headerTextColor = 0xFF090207;


    private String themeName = "default";

    private boolean darkTheme = true;


    public boolean isDarkTheme() {
        return darkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }


    public int getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(int headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            // Colors go out as "#AARRGGBB" text, which readJSONString parses back with the alpha
            // byte kept.
            obj.put("headerColor",String.format("#%08X", this.headerColor));
            obj.put("iconColor",String.format("#%08X", this.iconColor));
            obj.put("headerTextColor",String.format("#%08X", this.headerTextColor));
            obj.put("themeName",this.themeName);
            obj.put("darkTheme",this.darkTheme);

        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    // returns the object as a JSONobject for upload, with colors written as hex color codes
    // instead of integer values
    public JSONObject toJSONUploadObject() {
        JSONObject obj = new JSONObject();
        try
        {
            // The mask drops the alpha byte so exactly six uppercase hex digits remain: 0xFFD75C5C
            // becomes "#D75C5C".
            obj.put("headerColor",String.format("#%06X", (0xFFFFFF & this.headerColor)));
            obj.put("iconColor",String.format("#%06X", (0xFFFFFF & this.iconColor)));
            obj.put("headerTextColor",String.format("#%06X", (0xFFFFFF & this.headerTextColor)));
            obj.put("themeName",this.themeName);
            obj.put("darkTheme",this.darkTheme);

        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    // loads the object from JSONstring
    public void readJSONString(String jsonString) {

        try {
            JSONObject themePresetJson = new JSONObject(jsonString);
            System.out.println("JSONSTring: "+jsonString);
            // A missing color key falls back to a fixed code. Color.parseColor throws
            // IllegalArgumentException on text it cannot parse, such as a decimal int, and that is
            // not caught here.
            String strHeaderColor = themePresetJson.optString("headerColor","#123456");
            System.out.println("HeaderColor: "+strHeaderColor);
            this.headerColor = Color.parseColor(strHeaderColor);

            String  strIconColor = themePresetJson.optString("iconColor","#123456");
            this.iconColor = Color.parseColor(strIconColor);
            String  strHeaderTextColor = themePresetJson.optString("headerTextColor","#123456");
            this.headerTextColor = Color.parseColor(strHeaderTextColor);
            // Missing themeName and darkTheme fall back to the values the fields start with.
            this.themeName = themePresetJson.optString("themeName","default");
            this.darkTheme = themePresetJson.optBoolean("darkTheme",true);

        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }

}
