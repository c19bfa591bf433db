/*
 * Exercises the play queue under Robolectric, both through the Manage Queue screen and directly on
 * MusicService. Most tests begin with startQueue, which builds a three-track queue from Alpha and
 * opens Manage Queue. They then reach rows through row(), dialogs through ShadowDialog, and check
 * results with PlaybackBase's queue(), playing() and text() helpers. The manage and rows fields
 * are shared state that startQueue (or the test itself) must assign before row is called. The
 * remaining tests bind MusicService themselves to check restored, insert and playing positions,
 * duplicate removal, and the queue saved under "MyPrefs", which savedQueue reads back as titles.
 */
package com.tortevik.jukebox;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.tortevik.jukebox.utils.JukeboxUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage Queue (rows, drag, swipe, the queue dialog, its buttons), Smart DJ, and the queue's position rules. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends PlaybackBase {

    /**
     * The Manage Queue activity; its queueAdapter is what the touch-helper callback in the drag
     * test is built over.
     */
    ManageQueue manage;
    /**
     * The queue's RecyclerView inside manage; row() looks up holders in it, so it must be set
     * before the first row() call.
     */
    RecyclerView rows;

    /** Play All from "A One": the queue is A One, A Three, A Two (by title), then Manage Queue opens. */
    void startQueue() throws Exception {
        start();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        manage = openManageQueue();
        rows = manage.findViewById(R.id.listQueue);
    }

    /**
     * Host.idle runs first so rows are laid out before the lookup;
     * findViewHolderForAdapterPosition returns null for a position with no bound view, and callers
     * dereference the result directly.
     */
    RecyclerView.ViewHolder row(int pos) {
        Host.idle(100);
        return rows.findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void rowsAreDraggedByTheHandleAndSwipedAway() throws Exception {
        startQueue();
        assertEquals("Alpha - A One", ((TextView) row(0).itemView.findViewById(R.id.txtPlaylist)).getText().toString());
        // Built over the screen's own adapter, so calling onMove, onSwiped and clearView directly
        // changes the same queue that ItemTouchHelper would.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(manage.queueAdapter);

        // drag the playing row by its handle from the top to the bottom (the moves as ItemTouchHelper reports them)
        RecyclerView.ViewHolder dragged = row(0);
        // The playing row is moved from index 0 to 2, and the assertions show it still playing
        // there, so the playing position follows the moved row rather than staying at an index.
        dragged.itemView.findViewById(R.id.handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        callback.onMove(rows, dragged, row(1));
        callback.onMove(rows, dragged, row(2));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.idle(1000);
        assertEquals(Arrays.asList("A Three", "A Two", "A One"), queue());
        assertEquals("A One", playing());

        // swipe the playing last row away: the first plays
        RecyclerView.ViewHolder swiped = row(2);
        // The calls follow ItemTouchHelper's order: selection change, onSwiped, then clearView.
        // Removing the playing row at the last index sends playback to index 0 (A Three) and keeps
        // it playing.
        callback.onSelectedChanged(swiped, ItemTouchHelper.ACTION_STATE_SWIPE);
        callback.onSwiped(swiped, ItemTouchHelper.END);
        callback.clearView(rows, swiped);
        Host.idle(500);
        assertEquals(Arrays.asList("A Three", "A Two"), queue());
        assertEquals("A Three", playing());
        assertTrue(Host.musicService.isPlaying());
        assertEquals("A Three", text(manage, R.id.txtNpTitle));

        // Manage Queue's own bar
        click(manage, R.id.imgbtnNext);
        assertEquals("A Two", text(manage, R.id.txtNpTitle));
        click(manage, R.id.imgbtnPlay);
        assertFalse(Host.musicService.isPlaying());
        click(manage, R.id.imgbtnPrev);
        assertEquals("A Three", text(manage, R.id.txtNpTitle));
    }

    @Test
    public void theQueueDialogAndTheButtonsReorderClearAndSave() throws Exception {
        startQueue();
        // Row 2 (A Two) becomes the playing track. Move to Top on row 0 then puts A One right
        // after the playing track, giving A Three, A Two, A One with A Two still playing.
        row(2).itemView.performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnSetQueuePos);
        assertEquals("A Two", playing());
        row(0).itemView.performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnMoveToTop);
        assertEquals(Arrays.asList("A Three", "A Two", "A One"), queue());
        assertEquals("A Two", playing());

        // Shuffle keeps the playing track at the head: A Two ends at index 0 and the playing
        // position becomes 0.
        click(manage, R.id.imgBtnShuffle);
        assertEquals("A Two", Host.musicService.getQueue().get(0).getTitle());
        assertEquals(0, Host.musicService.getPlayingPos());

        // The save completes in the background, so the test waits for the "Playlist created" toast
        // before loading "Mix" and comparing its titles in queue order.
        click(manage, R.id.imgBtnSaveQueue);
        Dialog saveAs = ShadowDialog.getLatestDialog();
        ((EditText) saveAs.findViewById(R.id.edtListName)).setText("Mix");
        click(saveAs, R.id.btnOk);
        Host.waitFor(() -> "Playlist created".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(queue(), titles(JukeboxUtils.loadSystemPlaylist(Host.app(), "Mix")));

        // Clearing needs the confirmation's Yes; with the queue empty the shuffle button is
        // disabled.
        click(manage, R.id.imgBtnClearQueue);
        click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        assertEquals(0, Host.musicService.getQueueSize());
        assertFalse(manage.findViewById(R.id.imgBtnShuffle).isEnabled());
    }

    @Test
    public void moveToTopKeepsTheInsertPointOnTheLastAddedTrack() throws Exception {
        startQueue();
        // Trace: row 1 (A Three) becomes playing, and Add to Queue on A One puts it right after,
        // giving A One, A Three, A One, A Two. Move to Top then moves the first A One behind A
        // Three, so A Three is at 0. The later add lands at index 3, behind both A One rows, and
        // the toast says after 2 others. This shows the insert point stayed on the last added
        // track as it moved.
        row(1).itemView.performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnSetQueuePos);
        click(songDialog(2), R.id.btnAddToQueue);
        assertEquals(Arrays.asList("A One", "A Three", "A One", "A Two"), queue());
        row(0).itemView.performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnMoveToTop);
        assertEquals("A Three", playing());
        click(songDialog(3), R.id.btnAddToQueue);
        assertEquals("Track: A Three added. Will play after 2 other(s).", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A Three", "A One", "A One", "A Three", "A Two"), queue());
    }

    @Test
    public void scrollToTopShowsThePlayingRow() throws Exception {
        start();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        // Six Add All passes, each confirmed with Yes, make the queue long enough that scrolling
        // to position 20 moves the first visible row off 0.
        for (int i = 0; i < 6; i++) {
            shadowOf(jukebox).clickMenuItem(R.id.action_add_all);
            click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        }
        manage = openManageQueue();
        rows = manage.findViewById(R.id.listQueue);
        rows.scrollToPosition(20);
        Host.idle(500);
        LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // The 2000 ms idle gives the scroll time to finish before the first visible position is
        // read.
        click(manage, R.id.imgBtnScrollToTop);
        Host.idle(2000);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void smartDjPicksTheChosenNumberOfTheGenreAndCanClearTheQueue() throws Exception {
        start(4);
        // Alpha played most: of the 6 played artists the top fifth (1) gives the genres offered
        MyDBHandler db = new MyDBHandler(Host.app(), null, null, 1);
        // Every track is rated 5 except A Two, which gets 4. Each track gets one play and Alpha's
        // tracks get a second.
        for (Track t : db.getAllTracks()) {
            db.saveRating(t, t.getTitle().equals("A Two") ? 4 : 5);
            db.updatePlayCount(t);
            if (t.getArtist().equals("Alpha")) db.updatePlayCount(t);
        }
        // With 200 stored as the track count, the dialog opens at progress 70. Setting 25 reads
        // back 30 and 12 reads back 10, so the bar snaps to multiples of 10, and progress 95 shows
        // 500 songs.
        Host.app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("SmartDJNumOfTracks", 200).commit();
        openAlpha();
        click(songDialog(2), R.id.btnAddToQueueNext);
        manage = openManageQueue();

        shadowOf(manage).clickMenuItem(R.id.action_smartdj);
        Dialog dj = ShadowDialog.getLatestDialog();
        SeekBar bar = dj.findViewById(R.id.seekNumberOfTracks);
        assertEquals(70, bar.getProgress());
        bar.setProgress(25);
        assertEquals(30, bar.getProgress());
        bar.setProgress(95);
        assertEquals("Number of Songs to Pick: 500", text(dj, R.id.txtNumOfTracks));
        bar.setProgress(12);
        assertEquals(10, bar.getProgress());
        bar.setProgress(20);
        ((Spinner) dj.findViewById(R.id.spinGenres)).setSelection(genre(dj, "Rock"));
        Host.idle(500);
        click(dj, R.id.btnPickSongs);
        // 20 asked of 3 Rock tracks: each Rock track once, after the queue's 3, and a note of it
        assertEquals(6, Host.musicService.getQueueSize());
        assertEquals(new HashSet<>(Arrays.asList("A One", "A Two", "A Three")), new HashSet<>(queue().subList(3, 6)));
        assertTrue(text(ShadowDialog.getLatestDialog(), android.R.id.message).contains(" 3 tracks were added"));

        // The second run uses progress 10, spinner index 0 and Clear Queue checked. The picks have
        // no duplicate title, and playback starts from position 0.
        shadowOf(manage).clickMenuItem(R.id.action_smartdj);
        dj = ShadowDialog.getLatestDialog();
        ((SeekBar) dj.findViewById(R.id.seekNumberOfTracks)).setProgress(10);
        ((Spinner) dj.findViewById(R.id.spinGenres)).setSelection(0);
        click(dj, R.id.chkClearQueue);
        click(dj, R.id.btnPickSongs);
        // 10 asked of all 12 tracks, the queue cleared first
        assertEquals(10, Host.musicService.getQueueSize());
        assertEquals(10, new HashSet<>(queue()).size());
        assertEquals(0, Host.musicService.getPlayingPos());
        assertTrue(Host.musicService.isPlaying());
    }

    /**
     * Linear search of the genre spinner's items for an exact match; a genre not offered fails the
     * test with AssertionError instead of returning an index.
     */
    static int genre(Dialog dj, String genre) {
        Spinner spinner = dj.findViewById(R.id.spinGenres);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) if (genre.equals(spinner.getAdapter().getItem(i))) return i;
        throw new AssertionError(genre + " not offered");
    }

    /** A saved queue coming back, where adds go and what they report, clear, and duplicates: MusicService's own position rules. */
    @Test
    public void restoreInsertAppendClearAndDuplicatesKeepThePositions() throws Exception {
        Track a = track("a"), b = track("b"), c = track("c"), d = track("d");
        JSONArray saved = new JSONArray();
        for (Track t : Arrays.asList(a, b, c)) saved.put(t.toJSONObject());
        // The preferences are written before the service is bound, so the new service restores
        // three tracks with playing position 1 and insert position 2. waitFor covers the restore
        // finishing later.
        Host.app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("savedQueue", saved.toString())
                .putInt("playingPos", 1).putInt("insertPos", 2).commit();
        MusicService service = Host.bindMusicService();
        Host.waitFor(() -> service.getQueueSize() == 3 && service.getPlayingPos() == 1, 10000);
        assertEquals(2, service.getInsertPos());

        service.clearQueue();
        assertEquals(1, service.addTrackToQueue(a, false));   // into the emptied queue: next
        assertEquals(1, service.addTrackToQueue(b, false));   // appended: next
        assertEquals(2, service.addTrackToQueue(c, false));   // appended: after 1 other
        service.setPlayingPos(2);
        assertEquals(1, service.addTrackToQueue(d, false));   // insert point at the playing track: right after it
        assertEquals(Arrays.asList("a", "b", "c", "d"), titles(service.getQueue()));
        service.addTrackToQueue(track("e"), true);   // next
        assertEquals(Arrays.asList("a", "b", "c", "e", "d"), titles(service.getQueue()));

        // Trace: with a, b, a, b, c and c playing at 4, removing the two later copies leaves a, b,
        // c. The playing and insert positions both end at 2, c's new index.
        service.clearQueue();
        for (Track t : Arrays.asList(a, b, a, b, c)) service.addTrackToQueue(t, false);
        service.setPlayingPos(4);
        assertEquals(2, service.removeQueueDuplicates());
        assertEquals(Arrays.asList("a", "b", "c"), titles(service.getQueue()));
        assertEquals(2, service.getPlayingPos());
        assertEquals(2, service.getInsertPos());
    }

    /**
     * A minimal Track with title, artist "X" and a path built from the name, so different names
     * give different paths.
     */
    static Track track(String name) {
        Track t = new Track();
        t.setTitle(name);
        t.setArtist("X");
        t.setPath("/music/" + name + ".mp3");
        return t;
    }

    /** With the pause button disabled, the bar's play button is disabled only while a track plays. */
    @Test
    public void withPauseDisabledThePlayButtonComesBackWhenPlaybackStops() throws Exception {
        startQueue();
        Jukebox.settings.setPauseButtonEnabled(false);
        Host.idle(500);
        assertFalse(manage.findViewById(R.id.imgbtnPlay).isEnabled());
        // A 1000 ms sleep timer stops playback within the 3000 ms idle. Once stopped, the play
        // button is enabled again, and pressing it resumes.
        Host.musicService.startSleepTimer(1000);
        Host.idle(3000);
        assertFalse(Host.musicService.isPlaying());
        assertTrue(manage.findViewById(R.id.imgbtnPlay).isEnabled());
        click(manage, R.id.imgbtnPlay);
        assertTrue(Host.musicService.isPlaying());
    }

    @Test
    public void moveToTopIsSavedWithTheQueue() throws Exception {
        startQueue();
        // Waiting for the first save to match before the move means the second wait proves the
        // moved order was written, not just the earlier one.
        Host.waitFor(() -> savedQueue().equals(queue()), 10000);
        row(2).itemView.performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnMoveToTop);
        assertEquals(Arrays.asList("A One", "A Two", "A Three"), queue());
        Host.waitFor(() -> savedQueue().equals(queue()), 10000);
    }

    /** The service's queue save, run while the user keeps adding and removing a track, writes the queue it started with. */
    @Test
    public void theQueueSaveWritesTheQueueWhileItChanges() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test chooses when each task runs and
        // on which thread. Index 0 is first the restore, then the save queued after the bulk add.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MusicService service = Host.bindMusicService();
        background.remove(0).run();   // the saved queue's load: none
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 20000; i++) tracks.add(track("t" + i));
        service.addManyTracksToQueue(tracks);
        Host.idle(2000);
        Thread save = new Thread(background.remove(0));
        save.start();
        while (save.isAlive()) {
            // Each pass appends a copy and remove(20000) takes it off again, so the live list
            // keeps flipping between 20000 and 20001 tracks while the save thread runs.
            service.getQueue().add(tracks.get(0));
            service.getQueue().remove(20000);
        }
        assertEquals(20000, savedQueue().size());
    }

    /** The titles of the queue the service saved last. */
    static List<String> savedQueue() {
        try {
            // A missing key reads as "[]" and gives an empty list; a value that isn't valid JSON
            // fails the test through AssertionError.
            JSONArray saved = new JSONArray(Host.app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("savedQueue", "[]"));
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < saved.length(); i++) titles.add(saved.getJSONObject(i).getString("title"));
            return titles;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
