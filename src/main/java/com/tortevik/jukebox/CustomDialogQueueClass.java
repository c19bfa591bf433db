/*
 * Shows a small untitled dialog for one queued track, offering two actions: setting its queue
 * position or moving it to the top. The constructor only stores the activity, the track and the
 * callback. Views are looked up and styled from the shared Jukebox.theme in onCreate, so that
 * theme must be set before the dialog is shown. Each button reports a fixed action string to the
 * caller's listener and then dismisses the dialog, so the queue change itself is left to the
 * caller.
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

public class CustomDialogQueueClass extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button btnSetQueuePosition, btnMoveToTop;
    public TextView txtSong;
    public LinearLayout layoutDialog;
    
    /**
     * Read only in onCreate, to build the "Artist - Title" label, so it must be non-null by the
     * time the dialog is shown.
     */
    public Track songClicked;
    
    /**
     * Tells the caller which button was pressed. The string is either "setQueuePosition" or
     * "moveToTop", so a handler must match these exact spellings.
     */
    public interface myOnClickListener{
    	void onButtonClick(String btn);
    }
    
    public myOnClickListener myListener;

    public CustomDialogQueueClass(Activity a, Track clickedSong, myOnClickListener myclick) {
        super(a);
        
        this.c = a;
        this.songClicked = clickedSong;
        this.myListener = myclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_queue);
        
        txtSong = (TextView) findViewById(R.id.txtSong);  
        btnSetQueuePosition = (Button) findViewById(R.id.btnSetQueuePos);
        btnMoveToTop = (Button) findViewById(R.id.btnMoveToTop);
        
        layoutDialog= (LinearLayout) findViewById(R.id.layoutDialog);
        
    	txtSong.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));   	
    	
    	btnSetQueuePosition.setBackground(JukeboxUtils.createDialogButton());
    	btnSetQueuePosition.setPadding(20, 20, 20, 20);
    	btnSetQueuePosition.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    	btnMoveToTop.setBackground(JukeboxUtils.createDialogButton());
    	btnMoveToTop.setPadding(20, 20, 20, 20);
    	btnMoveToTop.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    	
        txtSong.setText(songClicked.getArtist() + " - " + songClicked.getTitle());

        // The listener is invoked before dismiss(), so the caller's handler runs while the dialog
        // is still showing.
        btnSetQueuePosition.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
            	System.out.println("HEre...In dialog,, SQP");
                myListener.onButtonClick("setQueuePosition");
            	dismiss();
            }
        });        
        
        btnMoveToTop.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
            	myListener.onButtonClick("moveToTop");
            	dismiss();
            }
        });         
    }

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
