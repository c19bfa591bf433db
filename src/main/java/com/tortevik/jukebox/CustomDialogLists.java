/*
 * Shows a dialog listing names given by the caller, either playlists or genres as chosen by
 * listType. onCreate picks the adapter for that type. Tapping a row stores the name in
 * Jukebox.dialogListname, sends "playlistSearch" or "genreSearch" to the listener and closes the
 * dialog.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class CustomDialogLists extends Dialog implements View.OnClickListener {

	public Activity c;

	public myOnClickListener myListener;

	private Button btnCancel;
	private ListView listLists;

	protected PlaylistArrayAdapter2 plAdapter;
	protected GenreListArrayAdapter gAdapter;

	/**
	 * Only "playlists" and "genres" get an adapter; any other value leaves the list without one.
	 */
	public String listType;

	public ArrayList<String> mLists = new ArrayList<String>();

	public CustomDialogLists(Activity a, myOnClickListener myclick, String lists, ArrayList<String> theList) {
		super(a);
		this.c = a;
		this.myListener = myclick;
		this.listType = lists;
		// The caller's list replaces the empty one created at declaration and backs whichever
		// adapter is chosen.
		this.mLists = theList;
	}


	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_dialog_lists);


		listLists = (ListView) findViewById(R.id.listLists);


		switch (listType) {

		case "playlists":
			plAdapter = new PlaylistArrayAdapter2(c, mLists);
			listLists.setAdapter(plAdapter);		 		  	            	
			break;
			
		case "genres":
			gAdapter = new GenreListArrayAdapter(c, mLists);
			listLists.setAdapter(gAdapter);
			break;
		default:
			break;
		}
						

		listLists.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {

				// Rows are list names, and the name is stored before the callback so the listener
				// can read it from Jukebox.dialogListname.
				String list = (String) listLists.getItemAtPosition(position);

				switch (listType) {


				case "playlists":
					Jukebox.dialogListname = list;
					myListener.onButtonClick("playlistSearch");
					break;
					
				case "genres":
					Jukebox.dialogListname = list;
					myListener.onButtonClick("genreSearch");
					break;
				default:
					break;
				}
				// The dialog closes on every tap, even when listType matched no case and nothing
				// was sent.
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

	public interface myOnClickListener {
		void onButtonClick(String which);
	}

}
