package com.tortevik.jukebox;

import android.app.Activity;

/**
 * Themed dialog showing the changelog (R.string.changelog_text) with a Close button.
 */
public class CustomDialogChangelog extends CustomHelpDialog {

    public CustomDialogChangelog(Activity activity) {
        super(activity, R.string.changelog_title, R.string.changelog_text);
    }
}
