/*
 * Shows a themed confirmation dialog for adding all similar songs, with three check boxes for
 * shuffle, clearing the queue and including the current artist. The boxes start from the choices
 * kept in static fields on Jukebox. They are written back there only when Yes is pressed. On Yes,
 * the shuffle and clear boxes are folded into one option string, and the include box is passed as
 * a separate flag. The caller's listener gets both before the dialog closes.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomAddAllSimilarDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public myOnClickListener myListener;
    public Dialog dialog;
    public Button btnYes, btnCancel;
    public CheckBox chkShuffle, chkClearQueue, chkIncludeArtist;
    public TextView txtYesNo;
    public LinearLayout layoutDialog;

    public String dialogText;
    public String artistName;

    /**
     * The artist name is used only to build the include-artist label. The listener must be
     * non-null, because the Yes handler calls it without a check.
     */
    public CustomAddAllSimilarDialog(Activity activity, String artist, myOnClickListener myclick) {
        super(activity);
        this.activity = activity;
        this.myListener= myclick;
        this.dialogText = dialogText;
        this.artistName = artist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title bar has to happen before setContentView, since Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_addall_similar);

        Typeface nintendoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Asimov.otf");
        btnYes = (Button) findViewById(R.id.btnYes);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        chkShuffle = (CheckBox) findViewById(R.id.chkShuffle);
        chkClearQueue = (CheckBox) findViewById(R.id.chkClearQueue);
        chkIncludeArtist = (CheckBox) findViewById(R.id.chkIncludeArtist);
        txtYesNo = (TextView) findViewById(R.id.txtYesNoText);
        txtYesNo.setTextColor(Jukebox.theme.getPrimaryTextColor());
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        btnYes.setBackground(ResourcesCompat.getDrawable(activity.getResources(), Jukebox.theme.getDialogButton(), null));
        btnCancel.setBackground(ResourcesCompat.getDrawable(activity.getResources(), Jukebox.theme.getDialogButton(), null));
        btnYes.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnCancel.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkShuffle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkClearQueue.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkIncludeArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());

        // Plain string concatenation, so a null artist shows as "Include songs by null?".
        chkIncludeArtist.setText("Include songs by " + artistName + "?");
        // Each check box gets its own tint list from JukeboxUtils rather than sharing one
        // instance.
        CompoundButtonCompat.setButtonTintList(chkClearQueue, JukeboxUtils.createButtonTintList());
        CompoundButtonCompat.setButtonTintList(chkShuffle, JukeboxUtils.createButtonTintList());
        CompoundButtonCompat.setButtonTintList(chkIncludeArtist, JukeboxUtils.createButtonTintList());

        //initialize checkbox settings from the last chosen options
        chkIncludeArtist.setChecked(Jukebox.includeArtistSimilar);
        chkClearQueue.setChecked(Jukebox.clearSimilar);
        chkShuffle.setChecked(Jukebox.shuffleSimilar);

        // setBackground replaces the theme drawable assigned above, so this generated button
        // drawable is the one shown. The header text colour likewise overrides the primary colour
        // set earlier.
        btnYes.setBackground(JukeboxUtils.createDialogButton());
        btnYes.setPadding(20, 20, 20, 20);
        btnYes.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedOption;
                // The two boxes give one of four strings. For example, shuffle checked and clear
                // unchecked gives "ShuffleNoClear". Both checked gives "ShuffleClear".
                if(chkShuffle.isChecked()) {
                    if(chkClearQueue.isChecked())
                        selectedOption = "ShuffleClear";
                    else
                        selectedOption = "ShuffleNoClear";
                }
                else{
                    if(chkClearQueue.isChecked())
                        selectedOption = "NoShuffleClear";
                    else
                        selectedOption = "NoShuffleNoClear";
                }

                // Stores the current boxes as the defaults for the next time this dialog opens.
                // Cancel skips this, so those defaults stay unchanged.
                Jukebox.clearSimilar = chkClearQueue.isChecked();
                Jukebox.includeArtistSimilar = chkIncludeArtist.isChecked();
                Jukebox.shuffleSimilar = chkShuffle.isChecked();

                // The include-artist choice is not part of the option string and travels as the
                // second argument. The listener runs before dismiss, while the dialog is still
                // showing.
                myListener.onButtonClick(selectedOption, chkIncludeArtist.isChecked());
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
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
        void onButtonClick(String buttonChoice, Boolean includeSelected);
    }
}
