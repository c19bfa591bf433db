/*
 * Asks for a name under which to save the current queue. OK reads edtListName, passes the text to
 * the caller's listener as "SaveList" and then dismisses. Cancel only dismisses, without calling
 * the listener. The dialog holds no queue data itself, so the saving is done by the caller. Its
 * views are styled from the shared Jukebox.theme in onCreate.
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

public class CustomDialogSaveAs extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public TextView txtTitle;
    public EditText edtListName;
    public LinearLayout layoutDialog;
    public Button btnOk, btnCancel; 
    
    /**
     * Called only from the OK button, with btn set to "SaveList".
     */
    public interface myOnClickListener{
    	void onButtonClick(String btn, String listName);
    }
    
    public myOnClickListener myListener;

    public CustomDialogSaveAs(Activity a, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.myListener = myclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_saveas);
        
        txtTitle = (TextView) findViewById(R.id.txtSaveAs);  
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
    	
        txtTitle.setText("Save Queue As...");

        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	// Read at click time and passed exactly as typed, with no trimming. An empty field
            	// gives an empty name, so any check belongs in the listener.
            	String listName = edtListName.getText().toString();
                myListener.onButtonClick("SaveList", listName);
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
