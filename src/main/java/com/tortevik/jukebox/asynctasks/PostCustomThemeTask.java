package com.tortevik.jukebox.asynctasks;

/**
 * Posts the custom theme (ThemePreset.toJSONUploadObject) JSON to webRoot + "/jukebox/theme".
 */
public class PostCustomThemeTask extends PostJsonTask {

    public PostCustomThemeTask() {
        super("/jukebox/theme");
    }
}
