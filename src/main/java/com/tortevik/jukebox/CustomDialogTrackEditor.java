/*
 * Shows a dialog for editing one track's title, artist, album, year and genre, starting from the
 * values stored on the Track. The constructor only stores the activity, track and database
 * handler, and onCreate builds, themes and fills the views. When saved with changes, the new tag
 * is first written into the MP3 file, but only below KitKat and only when the file has both ID3v1
 * and ID3v2 tags. The edited Track is then updated in memory and in the database, and the artist
 * entries are adjusted. The outcome is passed to NowPlaying through two static fields before the
 * dialog dismisses itself.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

public class CustomDialogTrackEditor extends Dialog implements
    android.view.View.OnClickListener {

    /**
     * Owning activity; the dialog-level onClick finishes it for the add-to-queue id.
     */
    public Activity c;
    public Dialog d;
    public myOnClickListener myListener;
    public Button btnSave;
    public Button btnClose;
    public Track trackToEdit;
    public EditText edtTitle;
    public EditText edtArtist;
    public EditText edtAlbum;
    public EditText edtYear;
    public EditText edtGenre;
    public LinearLayout layoutDialog;
    public TextView txtTrackEditor;
    public TextView txtDialogTitle;
    public TextView txtTitle;
    public TextView txtArtist;
    public TextView txtAlbum;
    public TextView txtYear;
    public TextView txtGenre;
    /**
     * Database handler supplied by the caller; the save handler uses it for the track row and for
     * artist bookkeeping.
     */
    MyDBHandler dbHandler;


    public interface myOnClickListener {
        public void onButtonClick(String answer, String artistName);
    }

    /**
     * Only stores references. The track must be non-null by the time the dialog is shown, because
     * onCreate reads its path and tag values.
     */
    public CustomDialogTrackEditor(Activity a, Track t, MyDBHandler db) {
        super(a);
        this.c = a;
        this.trackToEdit = t;
        this.dbHandler = db;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        setContentView(R.layout.custom_dialog_trackeditor);

        // Set after the content view so the dialog spans the full screen width while its height
        // follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnClose = (Button) findViewById(R.id.btnClose);
        edtTitle = (EditText) findViewById(R.id.edtTitle);
        edtArtist = (EditText) findViewById(R.id.edtArtist);
        edtAlbum = (EditText) findViewById(R.id.edtAlbum);
        edtYear = (EditText) findViewById(R.id.edtYear);
        edtGenre = (EditText) findViewById(R.id.edtGenre);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        txtTrackEditor = (TextView) findViewById(R.id.txtTrackEditor);
        txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtArtist = (TextView) findViewById(R.id.txtArtist);
        txtAlbum = (TextView) findViewById(R.id.txtAlbum);
        txtYear = (TextView) findViewById(R.id.txtYear);
        txtGenre = (TextView) findViewById(R.id.txtGenre);

        // Theme colors
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(
            Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));
        btnSave.setBackground(JukeboxUtils.createDialogButton());
        // setPadding takes raw pixels, so the visible padding varies with screen density.
        btnSave.setPadding(20, 20, 20, 20);
        btnSave.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnClose.setBackground(JukeboxUtils.createDialogButton());
        btnClose.setPadding(20, 20, 20, 20);
        btnClose.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        txtTrackEditor.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtDialogTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtAlbum.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtYear.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtGenre.setTextColor(Jukebox.theme.getPrimaryTextColor());

        // The header shows the file path, which is also where the save handler writes the retagged
        // file.
        txtTrackEditor.setText(trackToEdit.getPath());
        edtTitle.setText(trackToEdit.getTitle());
        edtArtist.setText(trackToEdit.getArtist());
        edtAlbum.setText(trackToEdit.getAlbum());
        edtYear.setText(trackToEdit.getYear());
        edtGenre.setText(trackToEdit.getGenre());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 1: Save the tag to the file (below KitKat)
                 * 2: Save the track to the database
                 * 3: Change the artist entry if required
                 */
                String resultMessage = new String();
                // Each field is read once. The values are compared with the Track's current
                // values, and the same values are later written to the Track.
                String newTitle = edtTitle.getText().toString();
                String newArtist = edtArtist.getText().toString();
                String newAlbum = edtAlbum.getText().toString();
                String newYear = edtYear.getText().toString();
                String newGenre = edtGenre.getText().toString();

                // Captured before setArtist below overwrites it; the old name is needed afterwards
                // to recount or delete the previous artist entry.
                String oldArtist = trackToEdit.getArtist();

                System.out.println("Save button pushed.");
                // Uses exact String.equals, so a case or whitespace change counts as an edit. For
                // example "Abba " against "Abba" takes the update branch.
                if (newTitle.equals(trackToEdit.getTitle())
                        && newArtist.equals(trackToEdit.getArtist())
                        && newAlbum.equals(trackToEdit.getAlbum())
                        && newYear.equals(trackToEdit.getYear())
                        && newGenre.equals(trackToEdit.getGenre())) {
                    // nothing to update - no changes
                    resultMessage += " No changes.";
                } else {
                    /* Set the new tag data */
                    try {
                        // This message is set before any file work. A caught exception below is
                        // printed, and the database update still runs.
                        resultMessage = "Track edited.";
                        Mp3File mp3file = new Mp3File(trackToEdit.getPath(), false);
                        // If either tag type is missing, the file is left untouched. The database
                        // update below still runs and the message stays "Track edited.".
                        if (mp3file.hasId3v2Tag() && mp3file.hasId3v1Tag()) {
                            ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                            id3v2Tag.setArtist(edtArtist.getText().toString());
                            id3v2Tag.setTitle(edtTitle.getText().toString());
                            id3v2Tag.setAlbum(edtAlbum.getText().toString());
                            new ID3v1Genres();
                            // The free-text genre is turned into a numeric ID3v1 genre and stored
                            // on the ID3v2 tag. Year is not put into the file tag, so a year edit
                            // reaches only the database.
                            int genre = ID3v1Genres.matchGenreDescription(edtGenre.getText().toString());
                            id3v2Tag.setGenre(genre);
                            System.out.println("Genre: " +
                                edtGenre.getText().toString() + " = Int: " + genre);
                            // The file is rewritten only below API 19. On later versions the edit
                            // lives only in the database.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                /* WRITE THE FILE FIRST */
                                mp3file.setId3v2Tag(id3v2Tag);

                                try {
                                    // Writes to a sibling file so the original stays in place
                                    // until a complete new copy exists.
                                    mp3file.save(trackToEdit.getPath() + ".retag");
                                } catch (NotSupportedException e) {
                                    e.printStackTrace();
                                    // mp3agic creates the copy before it packs the tag, so the
                                    // partial copy is removed here.
                                    new File(trackToEdit.getPath() + ".retag").delete();
                                }
                                // replace the original with the retagged file if it was written
                                File orgFile = new File(trackToEdit.getPath());
                                File reTagFile = new File(trackToEdit.getPath() + ".retag");
                                // The copy is swapped in only if it survived the save. For example
                                // /music/a.mp3.retag replaces /music/a.mp3: the original is
                                // deleted and the retag file takes its name.
                                if (reTagFile.exists()) {
                                    // switch files
                                    orgFile.delete(); // delete original file
                                    reTagFile.renameTo(orgFile); // rename retag file to
                                    // original file name
                                    resultMessage += " File tag updated.";
                                }
                            } else {
                                // The note is appended after the "Track edited." set above, so the
                                // user sees both lines.
                                resultMessage += "\n KitKat or higher: Changes saved to database. No change to file.";
                            }
                        } //end if
                    } catch (IOException e) {
                        // Each catch only prints the exception. Control then falls through to the
                        // Track and database update, so a file that cannot be read or parsed still
                        // gets its new values stored.
                        e.printStackTrace();
                    } catch (UnsupportedTagException e) {
                        e.printStackTrace();
                    } catch (InvalidDataException e) {
                        e.printStackTrace();
                    }
                    // Mutates the shared Track instance, so any other holder of this reference
                    // sees the edited values.
                    trackToEdit.setTitle(newTitle);
                    trackToEdit.setArtist(newArtist);
                    trackToEdit.setAlbum(newAlbum);
                    trackToEdit.setYear(newYear);
                    trackToEdit.setGenre(newGenre);
                    /* Update the database */
                    dbHandler.updateTrack(trackToEdit);
                    /* If the artist name has changed, delete the original artist entry when it has
                     * no tracks left (else recount it) and update the entry for the new artist.
                     * */
                    if (!newArtist.equals(oldArtist)) {
                        // Queried after updateTrack, so the count reflects the saved change. For
                        // example, an old artist with one track drops to zero and is deleted. One
                        // with three tracks is recounted through updateArtist.
                        if (dbHandler.getArtistTrackCount(oldArtist) == 0) {
                            // There are no other tracks on the original artist so delete
                            // the prior entry
                            dbHandler.deleteArtist(oldArtist);
                        } else {
                            dbHandler.updateArtist(oldArtist);
                        }
                        /* Now add an entry for the new, changed artist */
                        dbHandler.updateArtist(newArtist);
                    }
                }
                // trackEdited is set on every save press, including the no-changes case. The
                // message then reads " No changes.".
                NowPlaying.trackEditorResultMessage = resultMessage;
                NowPlaying.trackEdited = true;
                dismiss();
            }
        });
        // Closing dismisses without touching the track, the database or the NowPlaying fields.
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Handles the queue button ids rather than save or close. Every id, matched or not, ends at
     * the dismiss call after the switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddToQueue:
                c.finish();

                break;
            case R.id.btnAddToQueueNext:
                dismiss();
            default:
                break;
        }
        dismiss();
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageAvailable() {
        //Indicates whether external storage is available
        String state = Environment.getExternalStorageState();
        // True only for a read-write mount; a read-only mount yields false here and is covered by
        // isExternalStorageReadOnly.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        } else {
            return false;
        }
    }
}
