/*
 * Lets the user choose how many similar artists to fetch, using a seek bar whose value is snapped
 * onto multiples of five. Each change is written straight into Jukebox.similarArtistsLimit while
 * the user drags. Because of this, Save only closes the dialog, while Cancel puts back the value
 * the dialog was opened with. The snapping listener is attached after the starting position is
 * set, so opening the dialog does not write the limit.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogSimilarArtistsSettings extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public myOnClickListener myListener;
    public Dialog dialog;
    public Button btnSave, btnCancel;
    public TextView txtTitle, txtNumOfTracks;
    public SeekBar seekNumArtists;

    /**
     * The limit at the moment the dialog was created. It is used for the first label and is
     * restored by Cancel.
     */
    int originalNumArtists;

    public LinearLayout layoutDialog;

    /**
     * numArtists should be the current limit, since Cancel writes it back as the limit.
     */
    public CustomDialogSimilarArtistsSettings(Activity activity, myOnClickListener myclick,
                                              int numArtists) {
        super(activity);
        this.activity = activity;
        this.myListener= myclick;
        this.originalNumArtists = numArtists;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_similar_artist_settings);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtNumOfTracks = (TextView) findViewById(R.id.txtNumOfTracks);
        btnSave = (Button) findViewById(R.id.btnPickSongs);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        seekNumArtists = (SeekBar) findViewById(R.id.seekNumArtists);

        txtTitle.setText("Similar Artist Settings");
        // This first label uses different wording from the one written on every change further
        // down.
        txtNumOfTracks.setText("Num of Similar Artists to get from Last.fm: " + originalNumArtists);
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtNumOfTracks.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnSave.setBackground(JukeboxUtils.createDialogButton());
        btnSave.setPadding(20, 20, 20, 20);
        btnSave.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        // This runs before the change listener is attached, so the starting value is neither
        // snapped nor written to Jukebox.similarArtistsLimit.
        seekNumArtists.setProgress(originalNumArtists);

        // Nothing to save here, because onProgressChanged has already stored each new value in
        // Jukebox.similarArtistsLimit.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes every change made while dragging by putting back the value passed to the
                // constructor.
                Jukebox.similarArtistsLimit = originalNumArtists;
                dismiss();
            }
        });

        seekNumArtists.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int numArtists;
                // Values ending in 0 or 1 and in 5 or 6 match no branch. They fall to the final
                // else and are kept as they are. For example, 11 stays 11 and 6 stays 6.
                if(progress < 5) {
                    progress = 5;
                    numArtists = 5;
                }
                else if(progress >= 7 && progress < 10) {
                    progress = 10;
                    numArtists = 10;
                }
                else if(progress >= 12 && progress < 15) {
                    progress = 15;
                    numArtists = 15;
                }
                else if(progress >= 17 && progress < 20) {
                    progress = 20;
                    numArtists = 20;
                }
                else if(progress >= 22 && progress < 25) {
                    progress = 25;
                    numArtists = 25;
                }
                else if(progress >= 27 && progress < 30) {
                    progress = 30;
                    numArtists = 30;
                }
                else if(progress >= 32 && progress < 35) {
                    progress = 35;
                    numArtists = 35;
                }
                else if(progress >= 37 && progress < 40) {
                    progress = 40;
                    numArtists = 40;
                }
                else if(progress >= 42 && progress < 45) {
                    progress = 45;
                    numArtists = 45;
                }
                else if(progress >= 47 && progress < 50) {
                    progress = 50;
                    numArtists = 50;
                }
                else if(progress >= 52 && progress < 55) {
                    progress = 55;
                    numArtists = 55;
                }
                else if(progress >= 57 && progress < 60) {
                    progress = 60;
                    numArtists = 60;
                }
                else if(progress >= 62 && progress < 65) {
                    progress = 65;
                    numArtists = 65;
                }
                else if(progress >= 67 && progress < 70) {
                    progress = 70;
                    numArtists = 70;
                }
                else if(progress >= 72 && progress < 75) {
                    progress = 75;
                    numArtists = 75;
                }
                else if(progress >= 77 && progress < 80) {
                    progress = 80;
                    numArtists = 80;
                }
                else if(progress >= 82 && progress < 85) {
                    progress = 85;
                    numArtists = 85;
                }
                else if(progress >= 87 && progress < 90) {
                    progress = 90;
                    numArtists = 90;
                }
                else if(progress >= 92 && progress < 95) {
                    progress = 95;
                    numArtists = 95;
                }
                else if(progress >= 97 && progress < 100) {
                    progress = 100;
                    numArtists = 100;
                }
                else
                    numArtists = progress;

                // The label shows the snapped count, not the raw position the user dragged to.
                txtNumOfTracks.setText("Number of Artists to fetch from Last.fm: " + numArtists);
                // Written on every change, which is why Cancel has to restore the original limit.
                Jukebox.similarArtistsLimit = numArtists;
                // Moves the thumb to the snapped value. This re-enters this method with that
                // value, and it then passes through unchanged.
                seekNumArtists.setProgress(progress);
            }

            // Only the value change matters, so the touch start and stop hooks are left empty.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddToQueue:
                activity.finish();
                break;
            case R.id.btnAddToQueueNext:
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }

    public interface myOnClickListener{
        public void onButtonClick(String buttonChoice);
    }
}
