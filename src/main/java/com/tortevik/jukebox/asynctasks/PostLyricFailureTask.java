package com.tortevik.jukebox.asynctasks;

/**
 * Posts the failed lyric fetch (LyricFailure.toJSONObject) JSON to webRoot + "/jukebox/lyricfailure".
 */
public class PostLyricFailureTask extends PostJsonTask {

    public PostLyricFailureTask() {
        super("/jukebox/lyricfailure");
    }
}
