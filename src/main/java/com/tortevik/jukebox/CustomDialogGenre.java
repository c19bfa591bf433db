/*
 * Shows a themed dialog for one Genre, offering to list its artists or its tracks. onCreate fills
 * the title and button labels from the Genre's name and counts and styles the layout from
 * Jukebox.theme. Each button stores the genre name in its own static Jukebox field, sends
 * "ShowArtists" or "ShowTracks" to the listener and closes the dialog.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogGenre extends Dialog implements View.OnClickListener {

	public Activity c;
	public Dialog d;
	public TextView txtGenre;
	public Button btnShowArtists;
	public Button btnShowTracks;
	public LinearLayout layoutDialog;
	public Genre genreClicked;

	public myOnClickListener myListener;

	/**
	 * Only stores the arguments; the genre is read when onCreate builds the views.
	 */
	public CustomDialogGenre(Activity a, Genre category, myOnClickListener myclick) {
		super(a);
		this.c = a;
		genreClicked = category;
		myListener = myclick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_genre);
		
		txtGenre = (TextView) findViewById(R.id.txtGenre);
		btnShowArtists = (Button) findViewById(R.id.btnShowArtists);
		
		btnShowTracks = (Button) findViewById(R.id.btnShowTracks);
		
		layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
		
		
		txtGenre.setText("Genre: " + genreClicked.getGenre());
		
				
		// Background is drawn from the theme's primary layout color and icon color.
		layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));			
		
		//set button text and background
		btnShowTracks.setBackground(ResourcesCompat.getDrawable(c.getResources(), Jukebox.theme.getDialogButton(), null));
		btnShowArtists.setBackground(ResourcesCompat.getDrawable(c.getResources(), Jukebox.theme.getDialogButton(), null));	
		btnShowTracks.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnShowArtists.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtGenre.setTextColor(Jukebox.theme.getPrimaryTextColor());
		
		
		
		// These replace the backgrounds and text colors set just above, so the buttons end up with
		// the createDialogButton background and the header text color.
		btnShowArtists.setBackground(JukeboxUtils.createDialogButton());
		// setPadding takes pixels, so the padding is 20 px on each side whatever the screen
		// density.
		btnShowArtists.setPadding(20, 20, 20, 20);
		btnShowArtists.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());	
		btnShowTracks.setBackground(JukeboxUtils.createDialogButton());
		btnShowTracks.setPadding(20, 20, 20, 20);
		btnShowTracks.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		
		
		
		
		// The newline puts the count on a second line, for example "View Artists" above "(12)";
		// artists use getCount and tracks use getTrackCount.
		btnShowArtists.setText("View Artists \n(" + genreClicked.getCount() + ")");
		btnShowTracks.setText("View Tracks \n(" + genreClicked.getTrackCount() + ")");		
			
		btnShowArtists.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stored before the callback so the listener can read the genre from
				// Jukebox.dialogGenreArtistsSearch.
				Jukebox.dialogGenreArtistsSearch = genreClicked.getGenre();
			
				myListener.onButtonClick("ShowArtists");
				dismiss();
			}
		});
		
		btnShowTracks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tracks use a separate field, Jukebox.dialogGenreTracksSearch.
				Jukebox.dialogGenreTracksSearch = genreClicked.getGenre();
			
				myListener.onButtonClick("ShowTracks");
				dismiss();
			}
		});

		

	}

	@Override
	public void onClick(View v) {
		// Every path ends in dismiss(); the btnAddToQueue case also finishes the owning activity.
		switch (v.getId()) {
		case R.id.btnAddToQueue:

			c.finish();
			break;
		case R.id.btnAddToQueueNext:
			dismiss();
			break;

		}
		dismiss();

	}

	/**
	 * Receives "ShowArtists" or "ShowTracks" from this dialog.
	 */
	public interface myOnClickListener {
		void onButtonClick(String which);
	}

}
