/*
 * Runs the first-launch library scan behind a dialog that shows rotating tips and progress.
 * onCreate starts DbUpdateService with the firstRun and keepPlaycounts extras, then posts
 * timerRunnable, which re-posts itself every 500 ms until onStop removes it. Each tick reads
 * static Jukebox fields set elsewhere: while dbUpdateInProgress is set it rotates frMessages,
 * copies debugInfo and the file counts, and once tracksUpdated turns true it swaps the progress
 * layout for the continue layout and enables btnDone. btnDone sets Jukebox.firstRunDone and closes
 * the dialog.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomDialogFirstRun extends Dialog implements
android.view.View.OnClickListener {

	public Activity c;
	public Dialog d;
	public Button btnDone;

	public LinearLayout layoutProgress;
	public LinearLayout layoutContinue;

	public TextView txtInfo;
	public TextView txtInfo2;
	ProgressBar progDbUpdate;

	/**
	 * Shown in array order, wrapping back to the first entry after the last.
	 */
	String[] frMessages = 	{"Welcome to Jukebox Music Player.\n\nAn easy to use Android music player.\n\nYour device is now being scanned for music...", 
		"Thank you for choosing this app. Hopefully you find it to be a useful tool for controlling your music library.",
		"Some key features:\n\n•Custom themes\n\n•SmartDJ\n•Last.fm Scrobbling\n•Folder browsing\n•Browsing Years/Genres/Ratings\n•Search function",
		"\n•Rate your music\n•Equalizer\n•Lyrics automatically download from internet",
		"When you add new music to your device perform a Database Update. You will see newly added music in Recently Added Tracks",
		"Playlists are created by saving the queue as a playlist. Add whatever music you want to your queue, then save the queue and give it a name.",
		"You can also import playlists that have been created on other computers/devices.",
		"Clicking the 'Now Playing Bar' will take you to the Now Playing screen",
		"Clicking 'Manage Queue' from the Navigation Menu will take you to the Manage Queue page where the queue is managed and other useful functions are performed.",
		"Smart DJ is accessible from the Manage Queue screen. This function will queue up music from your library based on your listening habits.",
		"The more you rate tracks and the more music you listen to, the more accurate SmartDJ will be in picking music to your tastes.",
		"You can also have SmartDJ pick music from a specific genre.",
		"Hopefully you enjoy this app and find it useful.", 
		"Your feedback is always welcome: feedback@mail.example",
		"If you experience a crash please send me the report. I like to know about them so they can be fixed. So please send me any if you happen to experience a crash.",
		"If you're still reading this you must have a large music library...",
		"That's great because that's what Jukebox Music Player was designed to handle.",
		"Thanks for your patience during this initial scan."};


	/**
	 * Position in frMessages of the message written at the next rotation.
	 */
	int index = 0;
	/**
	 * Ticks counted since the last message change.
	 */
	int halfSeconds = 0;

	private Intent dbIntent;
	public int  timerCounter = 0;
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so each tick
	 * runs on that thread and may touch the views.
	 */
	Handler timerHandler = new Handler();

	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {


			if (Jukebox.dbUpdateInProgress) {

				// Rotate to the next message every 14 ticks
				if (halfSeconds == 13) {
					txtInfo.setText(frMessages[index]);
					if (index == frMessages.length-1)
						index = 0;
					else
						index++;
					halfSeconds = 0;
				}
				else
					halfSeconds++;


				txtInfo2.setText(Jukebox.debugInfo);

				// The bar is only updated while track files are being processed; its maximum is
				// reset on every tick.
				if (Jukebox.tracksUpdating) {
					progDbUpdate.setMax(Jukebox.totalFiles);
					progDbUpdate.setProgress(Jukebox.fileCount);
				}

				if (Jukebox.tracksUpdated) {

					layoutProgress.setVisibility(View.GONE);
					layoutContinue.setVisibility(View.VISIBLE);
					// Clearing the flag makes this block run once per completed scan;
					// rebuildDrawer is left for other code to act on.
					Jukebox.tracksUpdated = false;
					Jukebox.rebuildDrawer = true;
					btnDone.setEnabled(true);
				}
			}


			// Re-posted outside the check so polling continues before the service sets
			// dbUpdateInProgress and after it clears it.
			timerHandler.postDelayed(this, 500);
		}
	};


	public CustomDialogFirstRun(Activity a) {
		super(a);
		this.c = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_firstrun);

		txtInfo = (TextView) findViewById(R.id.txtInfo);
		txtInfo.setText(frMessages[index]);

		txtInfo2 = (TextView) findViewById(R.id.txtInfo2);

		btnDone = (Button) findViewById(R.id.btnDone);
		// Stays disabled until the timer sees tracksUpdated.
		btnDone.setEnabled(false);
		
		layoutContinue = (LinearLayout) findViewById(R.id.layoutContinue);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		progDbUpdate = (ProgressBar) findViewById(R.id.progDbUpdate);

		dbIntent = new Intent(c.getApplicationContext(), DbUpdateService.class);
		dbIntent.putExtra("keepPlaycounts", true);  //this is first run so playcount is 0 anyway, but just go ahead and make sure we don't delete any
		dbIntent.putExtra("firstRun", true);
		c.startService(dbIntent);

		
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Jukebox.firstRunDone = true;
				dismiss();

			}
		});

		// Zero delay so the first tick runs as soon as the main thread is free.
		timerHandler.postDelayed(timerRunnable, 0);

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



	@Override
	protected void onStop() {
		super.onStop();
		// Without this the runnable would keep re-posting itself after the dialog is gone.
		timerHandler.removeCallbacks(timerRunnable);
	}



}
