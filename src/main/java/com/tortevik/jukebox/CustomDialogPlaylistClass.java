/*
 * Shows a themed action dialog for one playlist named by the caller. onCreate stretches the window
 * to full width, titles it with the name and styles four buttons from Jukebox.theme. Each button
 * sends one command string, "SetAsQueue", "AddToQueue", "Delete" or "Rename", to the listener and
 * then closes the dialog. Only the command string is passed, and listClicked is used here only for
 * the title.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogPlaylistClass extends Dialog implements View.OnClickListener {

	public Activity c;
	public Dialog d;
	public TextView txtSong;
	public Button btnAddToQueue;
	public Button btnSetAsQueue;
	public Button btnDelete;
	public Button btnRename;
	public LinearLayout layoutDialog;
	/**
	 * Playlist name shown in the title.
	 */
	public String listClicked;

	public myOnClickListener myListener;

	public CustomDialogPlaylistClass(Activity a, String selectedList, myOnClickListener myclick) {
		super(a);
		this.c = a;
		myListener = myclick;
		listClicked = selectedList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_playlist);

		// Called after setContentView so the content is already set; the window fills the screen
		// width and is only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT);
		
		txtSong = (TextView) findViewById(R.id.txtSong);
		btnSetAsQueue = (Button) findViewById(R.id.btnSetAsQueue);
		layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
		btnAddToQueue = (Button) findViewById(R.id.btnAddToQueue);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnRename = (Button) findViewById(R.id.btnRename);

				

		txtSong.setText("Playlist: " + listClicked );

		// Background is drawn from the theme's primary layout color and icon color.
		layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));

		//set text color
		txtSong.setTextColor(Jukebox.theme.getPrimaryTextColor());
		
		
		//set button background and text color
		btnSetAsQueue.setBackground(JukeboxUtils.createDialogButton());
		btnSetAsQueue.setPadding(20, 20, 20, 20);
		btnSetAsQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());			
		btnAddToQueue.setBackground(JukeboxUtils.createDialogButton());
		btnAddToQueue.setPadding(20, 20, 20, 20);
		btnAddToQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnDelete.setBackground(JukeboxUtils.createDialogButton());
		btnDelete.setPadding(20, 20, 20, 20);
		btnDelete.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnRename.setBackground(JukeboxUtils.createDialogButton());
		btnRename.setPadding(20, 20, 20, 20);
		btnRename.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		
		// In each handler the listener runs before dismiss(), while the dialog is still showing.
		btnSetAsQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				myListener.onButtonClick("SetAsQueue");
				dismiss();
			}
		});

		btnAddToQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				myListener.onButtonClick("AddToQueue");
				dismiss();
			}
		});

		
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				myListener.onButtonClick("Delete");
				dismiss();
			}
		});
		
		btnRename.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				myListener.onButtonClick("Rename");
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any view routed here just closes the dialog.
		switch (v.getId()) {


		default:
			break;
		}
		dismiss();
	}

	/**
	 * Receives "SetAsQueue", "AddToQueue", "Delete" or "Rename" from this dialog.
	 */
	public interface myOnClickListener {
		void onButtonClick(String which);
	}

}
