package com.tortevik.jukebox.asynctasks;

/**
 * Posts the usage data (UsageData.toJSONObject) JSON to webRoot + "/jukebox/usage".
 */
public class PostUsageDataTask extends PostJsonTask {

    public PostUsageDataTask() {
        super("/jukebox/usage");
    }
}
