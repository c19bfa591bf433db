/*
 * Shows a themed confirmation dialog with a caller-supplied message and reports the choice through
 * myOnClickListener before dismissing. The type string, matched case-sensitively, picks what Yes
 * sends. "AddAll" sends "YesAddAll", while "exit", "ClearQueue" and "DeletePlaylist" send "YES".
 * Any other type sends nothing. No always sends "NO".
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomYesNoDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public myOnClickListener myListener;
    public Button btnYes;
    public Button btnNo;
    public String dialogText;
    public LinearLayout layoutDialog;
    public TextView txtYesNoText;
    /**
     * Must be non-null, because the Yes handler calls type.equals and would throw a
     * NullPointerException.
     */
    public String type;

    public interface myOnClickListener {
        public void onButtonClick(String answer);
    }

    /**
     * The listener must be non-null, since both button handlers call it directly.
     */
    public CustomYesNoDialog(Activity a, String dialogText, myOnClickListener myclick, String type) {
        super(a);
        this.c = a;
        this.myListener = myclick;
        this.dialogText = dialogText;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_yesno);
        // Loaded from the app's assets each time the dialog is created; only the message text uses
        // this face.
        Typeface fontAwesome = Typeface
                .createFromAsset(c.getAssets(), "fonts/Asimov.otf");

        txtYesNoText = (TextView) findViewById(R.id.txtYesNoText);
        txtYesNoText.setTypeface(fontAwesome);
        btnYes = (Button) findViewById(R.id.btnYes);
        btnNo = (Button) findViewById(R.id.btnNo);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        txtYesNoText.setText(dialogText);

        // Theme colors
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(
            Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));
        txtYesNoText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnYes.setBackground(JukeboxUtils.createDialogButton());
        btnYes.setPadding(20, 20, 20, 20);
        btnYes.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnNo.setBackground(JukeboxUtils.createDialogButton());
        btnNo.setPadding(20, 20, 20, 20);
        btnNo.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: type "AddAll" delivers "YesAddAll". A type such as "Delete" matches no
                // branch, so Yes only dismisses and the listener is not called.
                if (type.equals("exit"))
                    myListener.onButtonClick("YES");
                else if (type.equals("AddAll"))
                    myListener.onButtonClick("YesAddAll");
                else if (type.equals("ClearQueue"))
                    myListener.onButtonClick("YES");
                else if (type.equals("DeletePlaylist"))
                    myListener.onButtonClick("YES");
                // Dismissed after the callback, so the listener runs while the dialog is still
                // showing.
                dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myListener.onButtonClick("NO");
                dismiss();
            }
        });

    }

    /**
     * Handles the queue button ids rather than yes or no. Every id ends at the dismiss call after
     * the switch.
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
}
