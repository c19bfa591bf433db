/*
 * Offers two ways to save the queue: keep it as it is, or choose a new name. Each button sends a
 * fixed string, "SaveQueue" or "SaveAs", to the caller's listener and then dismisses. The dialog
 * saves nothing itself and holds no state beyond its views, which are styled from the shared
 * Jukebox.theme in onCreate.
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

public class CustomDialogSaveClass extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button btnSaveQueue, btnSaveAs;
    public TextView txtTitle;
    public LinearLayout layoutDialog;
    
    /**
     * The listener receives only the button's action string, so it must already hold whatever
     * queue data it needs.
     */
    public interface myOnClickListener{
    	void onButtonClick(String btn);
    }
    
    public myOnClickListener myListener;

    public CustomDialogSaveClass(Activity a, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.myListener = myclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_save);
        
        layoutDialog= (LinearLayout) findViewById(R.id.layoutDialog);
        txtTitle = (TextView) findViewById(R.id.txtTitle);  
        btnSaveQueue = (Button) findViewById(R.id.btnSaveQueue);
        btnSaveAs = (Button) findViewById(R.id.btnSaveAs);
    
        txtTitle.setText("Save Queue:");
    	layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));   	
    	
    	btnSaveQueue.setBackground(JukeboxUtils.createDialogButton());
    	btnSaveQueue.setPadding(20, 20, 20, 20);
    	btnSaveQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    	btnSaveAs.setBackground(JukeboxUtils.createDialogButton());
    	btnSaveAs.setPadding(20, 20, 20, 20);
    	btnSaveAs.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    	
    	txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());

        // The listener is called before dismiss(), so the caller can open a follow-up dialog from
        // its handler while this one is still showing.
        btnSaveQueue.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	myListener.onButtonClick("SaveQueue");
            	dismiss();
            }
        });        
        
        btnSaveAs.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	myListener.onButtonClick("SaveAs");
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
