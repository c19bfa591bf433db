/*
 * Shows a small themed menu with two choices, similar artists and save-as. Each button reports a
 * fixed string to the caller's listener and then closes the dialog. The title text and all colours
 * are set in onCreate from the shared Jukebox theme and JukeboxUtils drawables.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogBrowseOptions extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public myOnClickListener myListener;
    public Dialog dialog;
    public Button btnSimilarArtists, btnSaveAs;
    public TextView txtTitle;

    public LinearLayout layoutDialog;

    /**
     * The listener is called without a null check from both buttons, so callers must supply one.
     */
    public CustomDialogBrowseOptions(Activity activity, myOnClickListener myclick) {
        super(activity);
        this.activity = activity;
        this.myListener= myclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Loads the layout first, because the findViewById calls below return views only after the
        // content view is set.
        setContentView(R.layout.custom_dialog_browse);

        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnSimilarArtists = (Button) findViewById(R.id.btnSimilarArtists);
        btnSaveAs = (Button) findViewById(R.id.btnSaveAs);

        txtTitle.setText("Browsing Options (more in Navigation Drawer)");
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        // Both buttons get the same generated drawable, padding and header text colour, so they
        // look alike whatever the theme is.
        btnSimilarArtists.setBackground(JukeboxUtils.createDialogButton());
        btnSimilarArtists.setPadding(20, 20, 20, 20);
        btnSimilarArtists.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnSaveAs.setBackground(JukeboxUtils.createDialogButton());
        btnSaveAs.setPadding(20, 20, 20, 20);
        btnSaveAs.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());

        btnSimilarArtists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller tells the buttons apart only by these exact strings, so renaming one
                // means changing the receiving listener too.
                myListener.onButtonClick("SimilarArtists");
                dismiss();
            }
        });

        btnSaveAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myListener.onButtonClick("SaveAs");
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
        public void onButtonClick(String buttonChoice);
    }

}
