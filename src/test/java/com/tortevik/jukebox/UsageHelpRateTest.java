/*
 * Checks the usage report the app posts after each start, the Help and Changelog dialogs, and when
 * the rate-this-app prompt appears. Each test starts the activity through launch, which fills the
 * controller and jukebox fields that the PlaybackBase helpers use. Usage posts go to a local
 * WebServer, whose received bodies the first test reads back.
 */
package com.tortevik.jukebox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The usage data posted after each start, Help and View Changelog, and the rate-this-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class UsageHelpRateTest extends PlaybackBase {

    /**
     * Only the usage test starts a server; stopWeb checks for null because the other tests leave
     * this unset.
     */
    WebServer web;

    @Before
    public void noOutsideHosts() {
        // Before each test, the web root points at a loopback address, so the posts of tests that
        // start no server never leave the machine.
        System.setProperty(JukeboxUtils.WEB_ROOT_PROPERTY, "http://127.0.0.1:1");
    }

    @After
    public void stopWeb() {
        if (web != null) web.stop();
    }

    void launch() {
        controller = Host.launch();
        jukebox = controller.get();
    }

    @Test
    public void usageCountedSavedAndPostedAfterEachStart() throws Exception {
        web = new WebServer(0, null, tmp.newFolder("posts"), null, null).start();
        System.setProperty(JukeboxUtils.WEB_ROOT_PROPERTY, web.baseUrl());
        launch();
        Host.waitFor(() -> received().size() == 1, 20000);
        JSONObject first = new JSONObject(received().get(0));
        // The first report is sent with a launch count of 0, and the second start reports 1, so
        // the count covers the starts before the current one.
        assertEquals(0, first.getInt("launches"));
        assertTrue(first.getString("userId").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d_\\d"));

        ((EditText) jukebox.findViewById(R.id.editSearch)).setText("alp");
        drawer("Equalizer", null);
        drawer("Browse", "Artists");
        drawer("Exit", null);
        controller.pause().stop().destroy();

        launch();
        Host.waitFor(() -> received().size() == 2, 20000);
        JSONObject second = new JSONObject(received().get(1));
        // The userId is kept across starts rather than generated again.
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertEquals(1, second.getInt("launches"));
        assertEquals(1, second.getInt("textSearches"));
        assertEquals(1, second.getInt("eqClicks"));
        JSONArray actions = second.getJSONArray("userActions");
        assertTrue(actions.toString(), actions.toString().contains("{\"action\":\"Search\",\"details\":\"FullSearch_alp\"}"));
        assertTrue(actions.toString(), actions.toString().contains("{\"action\":\"Menu\",\"details\":\"Equalizer\"}"));
    }

    /**
     * The checked exception is wrapped, so this can be called inside the waitFor lambdas.
     */
    List<String> received() {
        try {
            return web.received("usage");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void helpAndChangelogOpenShowTheirTextAndClose() throws Exception {
        launch();
        drawer("Help", null);
        shownAndClosed(R.string.help_title, R.string.help_text);
        LastFmTest.settings(jukebox, "View Changelog");
        shownAndClosed(R.string.changelog_title, R.string.changelog_text);
    }

    /**
     * Compares the latest dialog's title and body with the given string resources, then checks
     * that its close button hides it.
     */
    void shownAndClosed(int title, int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(jukebox.getString(title), ((TextView) dialog.findViewById(R.id.txtHelpTitle)).getText().toString());
        assertEquals(jukebox.getString(text), ((TextView) dialog.findViewById(R.id.txtHelpText)).getText().toString());
        click(dialog, R.id.btnHelpClose);
        assertFalse(dialog.isShowing());
    }

    /** A later start of the app: the user quits (drawer Exit) and launches it again. */
    void relaunch() {
        // Exit is chosen before the destroy, so each relaunch is a real quit followed by a fresh
        // start, which the launch count depends on.
        jukebox.executeMenuOption(jukebox.getString(R.string.exit));
        Host.idle(500);
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void ratePromptShownOnTheTenthStartAndNotAfterNoThanks() throws Exception {
        launch();
        Dialog before = ShadowDialog.getLatestDialog();
        // Eight relaunches make starts two to nine; the identity check shows that no dialog at all
        // was created in them.
        for (int start = 2; start <= 9; start++) relaunch();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // The tenth start brings the counted launches to 10, which makes the rate prompt due.
        relaunch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate this app", String.valueOf(shadowOf(prompt).getTitle()));
        // No thanks stores the opt-out, which stops every later check from showing the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The answer is kept: ten more starts (the user coming back to the app) bring no prompt.
        for (int start = 1; start <= 10; start++) {
            // These are returns to the same activity, not new launches, and the opt-out holds
            // through them.
            controller.pause().stop().restart().resume();
            Host.idle(500);
        }
        assertTrue(ShadowDialog.getLatestDialog() == prompt);
    }
}
