/*
 * Holds one action name with its details text and copies both to and from JSON under the keys
 * "action" and "details"; UsageData builds its action history from these objects.
 */
package com.tortevik.jukebox.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAction {


    private String action;
    private String details;

    public UserAction(String action,String details) {
        this.action = action;
        this.details = details;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    // returns the object as a JSONobject
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("action",this.action);
            obj.put("details",this.details);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    // loads the object from JSONstring
    public void readJSONString(String jsonString) {

        // Invalid JSON makes the constructor throw, leaving both fields unchanged.
        try {
            JSONObject userActionJson = new JSONObject(jsonString);
            // optString yields "" for an absent key, so a missing field becomes "" rather than
            // keeping its old value.
            this.action = userActionJson.optString("action");
            this.details = userActionJson.optString("details");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads an already parsed object, as UsageData does for each array element, with the same ""
     * default for missing keys.
     */
    public void readJSONObject(JSONObject jsonobj) {

        try {
            this.action = jsonobj.optString("action");
            this.details = jsonobj.optString("details");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

}
