/*
 * Asks the user whether to turn party mode on. The description explains that the song dialog will
 * then offer only Play. Yes reports "ON" and No reports "OFF" to the caller's listener, and either
 * one then closes the dialog. The dialog does not change party mode itself: acting on the string
 * is left to the listener, and closing the dialog by other means reports nothing.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogPartyMode extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public myOnClickListener myListener;
    public Dialog dialog;
    public Button btnYes, btnNo;
    public TextView txtYesNoText;
    public TextView txtDescription;
    public LinearLayout layoutDialog;

    public String dialogText;
    public String type;

    /**
     * Only the activity and listener are used later: the activity to load the font asset, and the
     * listener for both buttons.
     */
    public CustomDialogPartyMode(Activity activity, myOnClickListener myclick) {
        super(activity);
        this.activity = activity;
        this.myListener= myclick;
        this.dialogText = dialogText;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_party_mode);

        // The typeface is read from the app's assets on every onCreate and applied only to the
        // question text.
        Typeface nintendoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Asimov.otf");
        txtYesNoText = (TextView) findViewById(R.id.txtYesNoText);
        txtYesNoText.setTypeface(nintendoFont);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        btnYes = (Button) findViewById(R.id.btnYes);
        btnNo = (Button) findViewById(R.id.btnNo);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        txtYesNoText.setText("Enable Party Mode?");
        // Fixed wording, set in code rather than taken from the layout. Changing what party mode
        // does means updating this text by hand.
        txtDescription.setText("When party mode is ON the only option in the song dialog window will be 'Play'. " +
                "This makes it not possible to add songs to playlists or clear the current queue from the Song dialog window.");
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        txtYesNoText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtDescription.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnYes.setBackground(JukeboxUtils.createDialogButton());
        btnYes.setPadding(20, 20, 20, 20);
        btnYes.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnNo.setBackground(JukeboxUtils.createDialogButton());
        btnNo.setPadding(20, 20, 20, 20);
        btnNo.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        // Both buttons call the listener before dismiss, so the caller acts while the dialog is
        // still on screen.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives one of only two values, "ON" or "OFF", and must compare
                // against these exact strings.
                myListener.onButtonClick("ON");
                dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myListener.onButtonClick("OFF");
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
        public void onButtonClick(String state);
    }
}
