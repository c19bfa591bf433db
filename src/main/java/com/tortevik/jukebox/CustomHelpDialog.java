/*
 * Shows a dialog with no window title, a title and text taken from string resource ids, and a
 * Close button that dismisses it. The ids are fixed in the constructor and applied in onCreate,
 * together with the Asimov font and the colors of Jukebox.theme. The public view fields are null
 * until onCreate has run.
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

/**
 * Themed dialog showing the help text (R.string.help_text) with a Close button; CustomDialogChangelog
 * shows its own title and text in it.
 */
public class CustomHelpDialog extends Dialog {

    public Activity activity;
    public Button btnClose;
    public TextView txtTitle;
    public TextView txtText;
    public LinearLayout layoutDialog;

    /**
     * String resource ids, not text; onCreate passes them to setText.
     */
    private final int titleId;
    private final int textId;

    public CustomHelpDialog(Activity activity) {
        this(activity, R.string.help_title, R.string.help_text);
    }

    /**
     * Protected so subclasses can pass their own title and text ids while reusing the layout and
     * theming.
     */
    protected CustomHelpDialog(Activity activity, int titleId, int textId) {
        super(activity);
        this.activity = activity;
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_help);

        // Loaded from the activity's assets each time the dialog is created; only the title uses
        // it.
        Typeface nintendoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Asimov.otf");
        txtTitle = (TextView) findViewById(R.id.txtHelpTitle);
        txtTitle.setTypeface(nintendoFont);
        txtTitle.setText(titleId);
        txtText = (TextView) findViewById(R.id.txtHelpText);
        txtText.setText(textId);
        btnClose = (Button) findViewById(R.id.btnHelpClose);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        // Theme colors
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        // Background and padding are set by code, so the button looks the same in every theme.
        btnClose.setBackground(JukeboxUtils.createDialogButton());
        btnClose.setPadding(20, 20, 20, 20);
        btnClose.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        // Closing only dismisses the dialog; nothing is saved or sent back to the activity.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
