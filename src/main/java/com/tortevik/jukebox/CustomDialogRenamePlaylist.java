/*
 * Asks for a new name for an existing playlist. The old name is passed in at construction and
 * shown in the title. When OK is pressed, it is handed back unchanged together with the text typed
 * into edtListName, as a "RenameList" callback, and the caller does the rename. Cancel only
 * dismisses, so the listener hears nothing. Styling comes from the shared Jukebox.theme in
 * onCreate.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogRenamePlaylist extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public TextView txtTitle;
    public EditText edtListName;
    public LinearLayout layoutDialog;
    public Button btnOk, btnCancel; 
    
    /**
     * Echoed back as the old name in the callback so the caller can find the list to rename. The
     * dialog never changes it.
     */
    public String clickedPlaylistName;
    
    public interface myOnClickListener{
    	void onButtonClick(String btn, String oldName, String newName);
    }
    
    public myOnClickListener myListener;

    public CustomDialogRenamePlaylist(Activity a, String playlistName, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.myListener = myclick;
        this.clickedPlaylistName = playlistName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_rename);
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);  
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        edtListName = (EditText) findViewById(R.id.edtListName);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
       
    	layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor())); 
    	txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	
    	btnOk.setBackground(JukeboxUtils.createDialogButton());
    	btnOk.setPadding(20, 20, 20, 20);
    	btnOk.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
    	
        txtTitle.setText("Enter New Name for Playlist: " + this.clickedPlaylistName);

        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	// The text is sent exactly as typed, with no trimming or empty check, so an empty
            	// field reaches the caller as an empty string.
            	String newListName = edtListName.getText().toString();
                myListener.onButtonClick("RenameList", clickedPlaylistName, newListName);
            	dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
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
