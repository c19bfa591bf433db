/*
 * Shows a title-less, themed dialog that asks the user to confirm a database update, with three
 * checkboxes for keeping play counts, track edits and ratings. The constructor only stores the
 * host activity and a callback; every view is looked up and styled in onCreate, so the view fields
 * stay null until the dialog is first shown. Start reports "UpdateDb" and the three checkbox
 * states to the callback and then closes the dialog. Cancel closes it without calling the
 * callback, so the caller gets no result.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDbUpdateDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public LinearLayout layoutDbUpdate;
    public TextView txtYesNoText;
    public Button btnStart, btnCancel;
    public CheckBox chkKeepPlaycounts, chkKeepTrackEdits, chkKeepRatings;
    public myOnClickListener myListener;

    public CustomDbUpdateDialog(Activity a, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.myListener = myclick;
    }

    /**
     * Callback for the Start button: retval is always "UpdateDb" from this dialog, and each flag
     * is the checked state of its checkbox at the moment of the click.
     */
    public interface myOnClickListener{
        public void onButtonClick( String retval, boolean keepPlays, boolean keepEdits, boolean keepRatings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this has to run before
        // setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_db_update);
        txtYesNoText =  (TextView) findViewById(R.id.txtYesNoText);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        chkKeepPlaycounts = (CheckBox) findViewById(R.id.chkKeepPlaycounts);
        chkKeepTrackEdits = (CheckBox) findViewById(R.id.chkKeepTrackEdits);
        chkKeepRatings = (CheckBox) findViewById(R.id.chkKeepRatings);

        layoutDbUpdate = (LinearLayout) findViewById(R.id.layoutDbUpdate);

        layoutDbUpdate.setBackground(JukeboxUtils.createDialogDrawable (Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));

        //Styles for the layout.
        txtYesNoText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkKeepPlaycounts.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkKeepTrackEdits.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkKeepRatings.setTextColor(Jukebox.theme.getPrimaryTextColor());
        // The tint goes through the support compat helper so the checkbox colour also applies on
        // platform versions whose CheckBox has no tint setter.
        CompoundButtonCompat.setButtonTintList(chkKeepPlaycounts, JukeboxUtils.createButtonTintList());
        CompoundButtonCompat.setButtonTintList(chkKeepTrackEdits, JukeboxUtils.createButtonTintList());
        CompoundButtonCompat.setButtonTintList(chkKeepRatings, JukeboxUtils.createButtonTintList());
        btnStart.setBackground(JukeboxUtils.createDialogButton());
        btnStart.setPadding(20, 20, 20, 20);
        btnStart.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkbox states are read at click time and handed to the callback before
                // dismiss, so the caller receives them while the dialog is still open.
                myListener.onButtonClick("UpdateDb", chkKeepPlaycounts.isChecked(),
                        chkKeepTrackEdits.isChecked(), chkKeepRatings.isChecked());
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses, so myListener is never called and the caller cannot tell
                // a cancel from a back press.
                dismiss();
            }
        });

    }

    /**
     * Dismisses for any view that routes its clicks to the dialog itself.
     */
    @Override
    public void onClick(View v) {

        dismiss();
    }

}
