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
 * Themed dialog showing the changelog (R.string.changelog_text) with a Close button.
 */
public class CustomDialogChangelog extends Dialog {

    public Activity activity;
    public Button btnClose;
    public TextView txtTitle;
    public TextView txtText;
    public LinearLayout layoutDialog;

    public CustomDialogChangelog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_changelog);

        Typeface nintendoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Asimov.otf");
        txtTitle = (TextView) findViewById(R.id.txtChangelogTitle);
        txtTitle.setTypeface(nintendoFont);
        txtText = (TextView) findViewById(R.id.txtChangelogText);
        btnClose = (Button) findViewById(R.id.btnChangelogClose);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        // Theme colors
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnClose.setBackground(JukeboxUtils.createDialogButton());
        btnClose.setPadding(20, 20, 20, 20);
        btnClose.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
