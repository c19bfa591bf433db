package com.tortevik.jukebox.asynctasks;

import android.os.AsyncTask;

import com.tortevik.jukebox.utils.JukeboxUtils;

import java.io.IOException;

/**
 * Posts the JSON text given to execute() to one path of the collection server. The address is
 * built when the task runs, from JukeboxUtils.webRoot(). The result is the HTTP status code, or -1
 * when the post failed.
 */
public abstract class PostJsonTask extends AsyncTask<String, Void, Integer> {
    private final String path;

    protected PostJsonTask(String path) {
        this.path = path;
    }

    @Override
    protected Integer doInBackground(String... params) {
        if (params.length == 0 || params[0] == null) {
            return -1;
        }
        String url = JukeboxUtils.webRoot() + path;
        try {
            int code = JukeboxUtils.postJson(url, params[0]);
            System.out.println("POST " + url + ": " + code);
            return code;
        } catch (IOException e) {
            System.out.println("POST " + url + " failed: " + e.getMessage());
            return -1;
        }
    }
}
