/*
 * Shows an artist's name in a themed, title-less dialog with a single button that asks for all of
 * that artist's material to be added. onCreate looks up and styles the views and fills in the name
 * from the Artist passed to the constructor. The button sends "addAll" to the callback and then
 * closes the dialog. The callback is the only result; closing the dialog any other way reports
 * nothing.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogArtistClass extends Dialog implements
        android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public LinearLayout layoutDialog;
    public TextView txtArtist;
    public Button btnArtistAddAll;
    public myOnClickListener myListener;
    public Artist artistClicked;

    /**
     * The artist is kept until onCreate, where getArtist() supplies the displayed name, so it must
     * be set before show().
     */
    public CustomDialogArtistClass(Activity a, Artist artist, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.artistClicked = artist;
        this.myListener = myclick;
    }

    public interface myOnClickListener{
        public void onButtonClick( String retval );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_artist);
        txtArtist = (TextView) findViewById(R.id.txtDialogArtist);
        btnArtistAddAll = (Button) findViewById(R.id.btnArtistAddAll);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        //Styles for the layout.
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        txtArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnArtistAddAll.setBackground(JukeboxUtils.createDialogButton());
        btnArtistAddAll.setPadding(20, 20, 20, 20);
        btnArtistAddAll.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        // Set after styling; only the name is shown, and no other field of the artist is read.
        txtArtist.setText(artistClicked.getArtist());

        btnArtistAddAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so the caller acts while the dialog is still
                // attached.
                myListener.onButtonClick("addAll");
                dismiss();
            }
        });
    }

    /**
     * For btnAddToQueue the host activity is finished too; every id ends at the final dismiss.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddToQueue:
                c.finish();
                break;
            case R.id.btnAddToQueueNext:
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }
}
