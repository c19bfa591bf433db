/*
 * Launches Jukebox under Robolectric the way its host does and prints the main screen as text for
 * a person to read, not to assert. When the jukebox.musicDir property is set, that folder serves
 * as the media store. If the first-run dialog is showing, the test waits for the database update
 * to finish, prints the dialog and closes it. It then prints the action bar title and subtitle,
 * each track row, the three tabs and the now-playing bar, all flattened by texts.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, run the way its host runs it (see the README):
 * mvn -B -q test -Dtest=Start -Djukebox.musicDir=FOLDER
 * Robolectric launches Jukebox from the launcher intent; Host grants the storage permission,
 * serves the folder's music as the media store and runs the app's services. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void mainScreen() throws Exception {
        Host.grantStorage();
        String music = System.getProperty("jukebox.musicDir");
        if (music != null) Host.mediaStore(new File(music));
        Jukebox jukebox = Host.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first-run dialog appears only on a fresh install, so this branch is skipped when
        // some other dialog, or none, is latest.
        if (dialog instanceof CustomDialogFirstRun && dialog.isShowing()) {
            View done = dialog.findViewById(R.id.btnDone);
            // Done becomes enabled and the completion toast appears only after the update; a large
            // folder can take long, hence the 60-second limit.
            Host.waitFor(() -> done.isEnabled() && ShadowToast.showedToast("Database Update complete!"), 60000);
            System.out.println("== First-run dialog: " + texts(dialog.getWindow().getDecorView()));
            done.performClick();
            Host.idle(2000);
        }
        ListView list = jukebox.findViewById(R.id.listTracks);
        System.out.println("== " + jukebox.getSupportActionBar().getTitle() + " | " + jukebox.getSupportActionBar().getSubtitle());
        // The adapter is checked on each pass because it may be null; getView with a null
        // convertView builds every row fresh.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("   " + texts(list.getAdapter().getView(i, null, list)));
        }
        System.out.println("== Tabs: " + texts(jukebox.findViewById(R.id.layoutTabBrowse)) + " | "
                + texts(jukebox.findViewById(R.id.layoutTabNowPlaying)) + " | " + texts(jukebox.findViewById(R.id.layoutTabManageQueue)));
        System.out.println("== Now playing bar: " + texts(jukebox.findViewById(R.id.np_bar)));
    }

    /**
     * A TextView gives its text whatever its own visibility; a group that is not VISIBLE gives an
     * empty string, and a visible one joins its children's non-empty texts with " / ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (view.getVisibility() == View.VISIBLE && !text.isEmpty()) out.append(out.length() > 0 ? " / " : "").append(text);
            }
        }
        return out.toString();
    }
}
