/*
 * Edits the scrobbling account and switches scrobbling on or off. The constructor stores the
 * current username, password and enabled flag. onCreate shows the flag as text and fills both
 * fields with the stored values. OK sends "EnableScrobbling" and Cancel sends "DisableScrobbling",
 * each with the current field contents, so both buttons reach the listener and the caller decides
 * what to store. Views are styled from the shared Jukebox.theme.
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

public class CustomDialogScrobbleSettings extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public TextView txtEnabled, txtTitle, txtUsername, txtPassword;
    public LinearLayout layoutDialog;
    public EditText edtUsername, edtPassword;
    public Button btnOk, btnCancel; 
    
    /**
     * Used only as the initial field values. Edits made in the dialog are not copied back here;
     * they reach the caller through the callback.
     */
    public String username, password;
    /**
     * Drives only the status text, which is set once in onCreate and is not updated when a button
     * is pressed.
     */
    public boolean isEnabled;
    
    public interface myOnClickListener {
    	void onButtonClick(String btn, String username, String password);
    }
    
    public myOnClickListener myListener;

    public CustomDialogScrobbleSettings(Activity a, myOnClickListener myclick, String username, String password, boolean isEnabled) {
        super(a);
        
        this.c = a;
        this.myListener = myclick;
        this.username = username;
        this.password = password;
        this.isEnabled = isEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_scrobble_settings);
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);  
        txtEnabled = (TextView) findViewById(R.id.txtEnabled);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        txtUsername = (TextView) findViewById(R.id.txtUsername);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
       
    	layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));
    	txtEnabled.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	txtPassword.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	txtUsername.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
    	
    	btnOk.setBackground(JukeboxUtils.createDialogButton());
    	btnOk.setPadding(20, 20, 20, 20);
    	btnOk.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

    	if (isEnabled) {
    		txtEnabled.setText("Scrobbling is: Enabled");
    	} else {
    		txtEnabled.setText("Scrobbling is: Disabled");
    	}
        edtUsername.setText(this.username);
        edtPassword.setText(this.password);

        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // The fields are read at click time, so the listener gets the edited text rather
                // than the constructor values. Empty fields arrive as empty strings.
                myListener.onButtonClick("EnableScrobbling", edtUsername.getText().toString(), edtPassword.getText().toString());
            	dismiss();
            }
        });
        
        // Cancel does more than close the dialog: it reports "DisableScrobbling" to the listener
        // with the same field contents that OK would send.
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	myListener.onButtonClick("DisableScrobbling", edtUsername.getText().toString(), edtPassword.getText().toString());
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
