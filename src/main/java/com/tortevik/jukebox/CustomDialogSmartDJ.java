/*
 * Lets the user tune Smart DJ settings (a genre, a track count, an accuracy level and a
 * clear-queue flag) and writes each change straight into static fields of ManageQueue. The
 * seek-bar listeners snap raw progress to fixed stops and convert the stop into a track count or
 * an accuracy level. Pick Songs stores the checkbox state, calls the caller's listener with
 * "PickSongs" and closes; Cancel only closes, so values already written stay. Widget fields are
 * null until show() has run onCreate.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;

public class CustomDialogSmartDJ extends Dialog implements
		android.view.View.OnClickListener {

	public interface myOnClickListener {
		void onButtonClick(String data);
	}

	/**
	 * Host activity: the context for the genre adapter, and the activity that onClick finishes on
	 * btnAddToQueue.
	 */
	public Activity c;
	public Dialog d;
	public TextView txtTitle;
	public TextView txtNumOfTracks;
	public TextView txtAccuracy;
	public TextView txtGenreLabel;
	public SeekBar seekNumberOfTracks;
	public SeekBar seekAccuracy;
	public Spinner spinGenres;
	MyDBHandler dbHandler;
	public LinearLayout layoutDialog;
	public Button btnPickSongs, btnCancel;
	public CheckBox chkClearQueue;
	public myOnClickListener myListener;
	/**
	 * Copied from the constructor only to place the bars and the label; moving the bars does not
	 * update them.
	 */
	int startPosition, startAccuracy;
	boolean clearQueue;

	/**
	 * startAccuracy is expected to be 1 to 4. startPosition is a track count (10 to 50, or 100 to
	 * 500); counts of 100 and more sit on the bar at 60 to 100.
	 */
	public CustomDialogSmartDJ(Activity activity, myOnClickListener myclick,
			int startAccuracy, int startPosition, boolean clearQueue, MyDBHandler dbHandler) {
		super(activity);
		this.c = activity;
		this.myListener = myclick;
	    this.startPosition = startPosition;
		System.out.println("Start Accuracy: " + startAccuracy);
		this.startAccuracy = startAccuracy;
		this.clearQueue = clearQueue;
		this.dbHandler = dbHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_smartdj);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtNumOfTracks = (TextView) findViewById(R.id.txtNumOfTracks);
		txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);
		txtGenreLabel = (TextView) findViewById(R.id.txtGenreLabel);
		btnPickSongs = (Button) findViewById(R.id.btnPickSongs);
		chkClearQueue = (CheckBox) findViewById(R.id.chkClearQueue);
		chkClearQueue.setChecked(clearQueue);
		spinGenres = (Spinner) findViewById(R.id.spinGenres);
		layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		seekNumberOfTracks = (SeekBar) findViewById(R.id.seekNumberOfTracks);
		seekAccuracy = (SeekBar) findViewById(R.id.seekAccuracy);
		txtTitle.setText("Smart DJ");
		txtNumOfTracks.setText("Number of Songs to Pick: " + startPosition);

		// Style the layout/buttons/etc.
		layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(
				Jukebox.theme.getPrimaryLayoutColor(),
				Jukebox.theme.getIconColor()));
		txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtAccuracy.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtNumOfTracks.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtGenreLabel.setTextColor(Jukebox.theme.getPrimaryTextColor());
		chkClearQueue.setTextColor(Jukebox.theme.getPrimaryTextColor());

		CompoundButtonCompat.setButtonTintList(chkClearQueue,
				JukeboxUtils.createButtonTintList());

		btnPickSongs.setBackground(JukeboxUtils.createDialogButton());
		btnPickSongs.setPadding(20, 20,
				20, 20);
		btnPickSongs.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnCancel
				.setBackground(JukeboxUtils.createDialogButton());
		btnCancel.setPadding(
				20, 20, 20, 20);
		btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		// Setup Genres Spinner

		final ArrayList<String> genreList = new ArrayList<String>();
		// "All Genres" takes position 0, ahead of the database genres, so spinner positions match
		// genreList indices.
		genreList.add("All Genres");
		genreList.addAll(dbHandler.getPopularGenres());
		ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(c,
				R.layout.spinner_item, genreList);

		genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinGenres.setAdapter(genreAdapter);
		// Restores the genre held in ManageQueue.spGenre by matching its text against the list.
		spinGenres.setSelection(genreList.indexOf(ManageQueue.spGenre));
		spinGenres.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Written at once to ManageQueue.spGenre, so the choice stays even if the dialog
				// is cancelled.
				ManageQueue.spGenre = genreList.get(position);
				System.out.println("Genre: " + ManageQueue.spGenre);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Set the current accuracy level
		txtAccuracy.setText("Accuracy Level: " + startAccuracy);
		// Uses the same 0/33/66/100 stops as the accuracy listener; a level outside 1 to 4 leaves
		// the bar at its layout default. That listener is not attached yet, so
		// ManageQueue.accuracyLevel is not written here.
		switch (startAccuracy) {

		case 1:
			seekAccuracy.setProgress(0);
			break;
		case 2:
			seekAccuracy.setProgress(33);
			break;
		case 3:
			seekAccuracy.setProgress(66);
			break;
		case 4:
			seekAccuracy.setProgress(100);
			break;

		}

		// And the current number of tracks

		seekNumberOfTracks.setProgress(startPosition > 50 ? 50 + startPosition / 10 : startPosition);
		
		// Set up the listeners
		
		btnPickSongs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// If the checkbox is checked, put true in clear playlist
				if (chkClearQueue.isChecked()) {

					// The checkbox is read only here, so toggling it has no effect unless songs
					// are picked.
					ManageQueue.spClearQueue = true;
				} else {
					ManageQueue.spClearQueue = false;
				}

				// The bars, the spinner and the flag have all written ManageQueue by now, so the
				// receiver reads the choices there.
				myListener.onButtonClick("PickSongs");
				dismiss();
			}

		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closes without undoing anything: values the bars and the spinner already wrote
				// to ManageQueue remain.
				dismiss();
			}

		});

		// Counts up to 50 map to themselves; larger counts become 50 plus a tenth, e.g. 300 gives
		// 80 and 500 gives 100. This is set before the listener is attached, so it neither snaps
		// the value nor writes ManageQueue.numberOfTracks.
		seekNumberOfTracks.setProgress(startPosition > 50 ? 50 + startPosition / 10 : startPosition);
		seekNumberOfTracks
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Snaps to the nearest multiple of 10, e.g. 42 becomes 40, 73 becomes 70
						// and 25 becomes 30; anything below 15 becomes 10.
						if (progress < 15) {
							progress = 10;
						} else if (progress >= 15 && progress < 25) {
							progress = 20;
						} else if (progress >= 25 && progress < 35) {
							progress = 30;
						} else if (progress >= 35 && progress < 45) {
							progress = 40;
						} else if (progress >= 45 && progress < 55) {
							progress = 50;
						} else if (progress >= 55 && progress < 65) {
							progress = 60;
						} else if (progress >= 65 && progress < 75) {
							progress = 70;
						} else if (progress >= 75 && progress < 85) {
							progress = 80;
						} else if (progress >= 85 && progress < 95) {
							progress = 90;
						} else if (progress >= 95)
							progress = 100;

						// Up to 50 the snapped stop is the count itself, e.g. a raw 33 gives 30
						// tracks.
						int numTracks = progress;
						// Above 50 the bar uses a coarser scale, where 60, 70, 80, 90 and 100 mean
						// 100, 200, 300, 400 and 500 tracks.
						if (numTracks > 50) {
							switch (progress) {
							case 60:
								numTracks = 100;
								break;
							case 70:
								numTracks = 200;
								break;
							case 80:
								numTracks = 300;
								break;
							case 90:
								numTracks = 400;
								break;
							case 100:
								numTracks = 500;
								break;
							default:
								numTracks = 100;
								break;
							}
						}

						txtNumOfTracks.setText("Number of Songs to Pick: "
								+ numTracks);
						// Written on every change, so ManageQueue holds the count for wherever the
						// bar was last left.
						ManageQueue.numberOfTracks = numTracks;
						// Moves the thumb to the stop; re-entry with that value snaps to itself,
						// e.g. 42 gives 40, then 40 again.
						seekNumberOfTracks.setProgress(progress);
					}

				});

		seekAccuracy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Below 15 goes to the first stop; the chain below then sees 0 and matches none of
				// its cases.
				if (progress < 15) {
					progress = 0;
					ManageQueue.accuracyLevel = 1;
				}

				// Bounds 15, 48 and 81 sit about halfway between the stops, e.g. a raw 60 gives 66
				// and level 3, and a raw 85 gives 100 and level 4.
				if (progress >= 15 && progress < 48) {
					progress = 33;
					ManageQueue.accuracyLevel = 2;
				} else if (progress >= 48 && progress < 81) {
					progress = 66;
					ManageQueue.accuracyLevel = 3;
				} else if (progress >= 81) {
					progress = 100;
					ManageQueue.accuracyLevel = 4;
				}

				seekAccuracy.setProgress(progress);
				txtAccuracy.setText("Accuracy Level: "
						+ (ManageQueue.accuracyLevel));
			}

		});

	}

	/**
	 * Dispatches on the view's id: btnAddToQueue also finishes the host activity, and every path,
	 * matched or not, ends in the dismiss below.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnAddToQueue: {
			c.finish();
			break;
		}
		case R.id.btnAddToQueueNext: {
			dismiss();
			break;
		}
		}
		dismiss();
	}
}
