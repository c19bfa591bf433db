/*
 * Shows one track's album art, title, artist and star rating in a dialog, with buttons that hand a
 * command string to the caller's listener and then close. Party mode chooses which of two button
 * rows is visible, and app settings disable the queue, play-next and playlist buttons. The album
 * and artist buttons first store the name in static fields of Jukebox, so the caller reads it
 * there when the command arrives. The rating button opens a CustomDialogRating whose callback
 * redraws the star icon as a preview and, on save, updates the track and the database.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogSongClass extends Dialog implements
		android.view.View.OnClickListener {

	/**
	 * Receives one of "addToQueue", "playAll", "albumSearch", "artistSearch" or "addToPlaylist".
	 */
	public interface myOnClickListener {
		void onButtonClick(String data);
	}

	public Activity c;
	public Dialog d;
	public TextView txtTitle;
	public TextView txtArtist;
	public TextView txtSong;
	public ImageView imgArt;
	public ImageButton imgbtnRating;
	public LinearLayout layoutDialog, layoutFullButtons, layoutPartyModeButtons, layoutViewArtist,
			layoutViewAlbum;
	public Button btnAddToQueue, btnPartyAddToQueue, btnAddToQueueNext,
			btnArtistSearch, btnAlbumSearch, btnAddToPlaylist;
	public myOnClickListener myListener;
	/**
	 * Art passed in by the caller; when null, the theme placeholder is shown instead.
	 */
	Bitmap bmpAlbumart;
	/**
	 * When true, onCreate hides the matching view row and leaves its label unset.
	 */
	public boolean viewingArtist, viewingAlbum;
	public Track songClicked;
	MyDBHandler dbHandler;
	/**
	 * Built at the end of onCreate and handed to each rating dialog opened from the star button.
	 */
	CustomDialogRating.myOnClickListener ratingDialogListener;

	public CustomDialogSongClass(Activity activity, Track songClicked,
			myOnClickListener myclick, boolean viewingArtist,
			boolean viewingAlbum, Bitmap bmpAlbumart, MyDBHandler dbHandler) {
		super(activity);
		this.c = activity;
		this.songClicked = songClicked;
		this.myListener = myclick;
		this.viewingArtist = viewingArtist;
		this.viewingAlbum = viewingAlbum;
		this.bmpAlbumart = bmpAlbumart;
		this.dbHandler = dbHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_song);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtArtist = (TextView) findViewById(R.id.txtArtist);


		imgArt = (ImageView) findViewById(R.id.imgArt);
		btnAddToQueue = (Button) findViewById(R.id.btnAddToQueue);
		btnPartyAddToQueue = (Button) findViewById(R.id.btnPartyAddToQueue);
		btnAddToQueueNext = (Button) findViewById(R.id.btnAddToQueueNext);
		btnAlbumSearch = (Button) findViewById(R.id.btnAlbumSearch);
		btnArtistSearch = (Button) findViewById(R.id.btnArtistSearch);
		btnAddToPlaylist = (Button) findViewById(R.id.btnAddToPlaylist);
		layoutViewArtist = (LinearLayout) findViewById(R.id.layoutViewArtist);
		layoutViewAlbum = (LinearLayout) findViewById(R.id.layoutViewAlbum);
		layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
		layoutFullButtons = (LinearLayout) findViewById(R.id.layoutFullButtons);
		layoutPartyModeButtons = (LinearLayout) findViewById(R.id.layoutPartyModeButtons);
		System.out.println("PME: " + Jukebox.partyModeEnabled);
		// Only one row shows, but the buttons in both rows are still styled and wired below.
		if (Jukebox.partyModeEnabled == false){
			layoutPartyModeButtons.setVisibility(View.GONE);
			layoutFullButtons.setVisibility(View.VISIBLE);
		}
		else{
			layoutFullButtons.setVisibility(View.GONE);
			layoutPartyModeButtons.setVisibility(View.VISIBLE);
		}

		// Style the layout/buttons/etc.
		layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(
				Jukebox.theme.getPrimaryLayoutColor(),
				Jukebox.theme.getIconColor()));
		txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnAddToQueueNext.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnAddToPlaylist.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnAlbumSearch.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnArtistSearch.setTextColor(Jukebox.theme.getPrimaryTextColor());

		btnAddToQueue
				.setBackground(JukeboxUtils.createDialogButton());
		btnAddToQueue.setPadding(
				20, 20, 20, 20);
		btnAddToQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnPartyAddToQueue
		.setBackground(JukeboxUtils.createDialogButton());
btnPartyAddToQueue.setPadding(
		20, 20, 20, 20);
btnPartyAddToQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

		btnAddToQueueNext
				.setBackground(JukeboxUtils.createDialogButton());
		btnAddToQueueNext.setPadding(
				20, 20, 20, 20);
		btnAddToQueueNext.setTextColor(Jukebox.theme
				.getHeaderPrimaryTextColor());
		btnAlbumSearch
				.setBackground(JukeboxUtils.createDialogButton());
		btnAlbumSearch.setPadding(
				20, 20, 20, 20);
		btnAlbumSearch.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnArtistSearch
				.setBackground(JukeboxUtils.createDialogButton());
		btnArtistSearch.setPadding(
				20, 20, 20, 20);
		btnArtistSearch
				.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		btnAddToPlaylist
				.setBackground(JukeboxUtils.createDialogButton());
		btnAddToPlaylist.setPadding(
				20, 20, 20, 20);
		btnAddToPlaylist
				.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
		// Must be found before setRatingIcon runs further down, because that method draws into it.
		imgbtnRating = (ImageButton) findViewById(R.id.imgbtnRating);

		if (viewingArtist) {
			layoutViewArtist.setVisibility(View.GONE);
		} else {
			layoutViewArtist.setVisibility(View.VISIBLE);
			btnArtistSearch.setText("View Artist: "
					+ songClicked.getArtist());
		}
		if (viewingAlbum) {
			layoutViewAlbum.setVisibility(View.GONE);
		} else {
			layoutViewAlbum.setVisibility(View.VISIBLE);
			btnAlbumSearch.setText("View Album: " + songClicked.getAlbum());
		}

		// Null art falls back to the theme's placeholder image, decoded from resources.
		if (bmpAlbumart != null) {
			imgArt.setImageBitmap(bmpAlbumart);
		} else {
			imgArt.setImageBitmap(BitmapFactory
					.decodeResource(getContext().getResources(), Jukebox.theme.getAaPlaceholder()));
		}
		txtTitle.setText(songClicked.getTitle());
		txtArtist.setText(songClicked.getArtist());
		setRatingIcon(songClicked.getRating());

		btnAddToQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myListener.onButtonClick("addToQueue");
				dismiss();
			}

		});
		// A disabled button receives no clicks, so the listener above stays idle; its text shadow
		// is cleared as well.
		if (Jukebox.settings.isAddToQueueEnabled() == false) {
			btnAddToQueue.setEnabled(false);
			btnAddToQueue.setShadowLayer(0, 0, 0, 0);
		}
		btnPartyAddToQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the same command as the full-row button, so the caller handles both alike.
				myListener.onButtonClick("addToQueue");
				dismiss();
			}

		});
		if (Jukebox.settings.isAddToQueueEnabled() == false) {
			btnPartyAddToQueue.setEnabled(false);
			btnPartyAddToQueue.setShadowLayer(0, 0, 0, 0);
		}
		btnAddToQueueNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The play-next button sends "playAll" to the caller.
				myListener.onButtonClick("playAll");
				dismiss();
			}

		});
		if (Jukebox.settings.isPlayNextEnabled() == false) {
			btnAddToQueueNext.setEnabled(false);
			btnAddToQueueNext.setShadowLayer(0, 0, 0, 0);
		}
		btnAlbumSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stored before the callback so the caller can read the album name from Jukebox
				// when it handles "albumSearch".
				Jukebox.dialogAlbumSearch = songClicked.getAlbum();
				myListener.onButtonClick("albumSearch");
				dismiss();
			}

		});

		btnArtistSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Jukebox.dialogArtistSearch = songClicked.getArtist();
				myListener.onButtonClick("artistSearch");
				dismiss();
			}

		});

		btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myListener.onButtonClick("addToPlaylist");
				dismiss();
			}

		});

		imgbtnRating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ratingDialogListener is read at click time, not when this listener is built; it
				// is assigned later in onCreate, which completes before any click can arrive, so
				// the rating dialog receives it.
				CustomDialogRating cdd = new CustomDialogRating(c,
						songClicked, ratingDialogListener);
				cdd.show();
			}
		});
		
		if (Jukebox.settings.isAddToPlaylistEnabled() == false) {
			btnAddToPlaylist.setEnabled(false);
			btnAddToPlaylist.setShadowLayer(0, 0, 0, 0);
		}

		ratingDialogListener = new CustomDialogRating.myOnClickListener() {
			@Override
			public void onButtonClick(String command, int rating) {

				// "SetRating" only redraws the icon; "SaveRating" also stores the value; any other
				// command is ignored.
				switch (command) {
				case "SetRating":

					setRatingIcon(rating);
					break;
				case "SaveRating":

					// The database write happens only while Jukebox.musicSrv is set, but the
					// in-memory track and the Jukebox.ratingChanged flag are updated either way.
					if (Jukebox.musicSrv != null) {

						System.out.println("This is where we save the rating.");
						dbHandler.saveRating(songClicked, rating);
						
					}
					System.out.println("Saving Rating for "
							+ songClicked.getTitle() + ": " + rating);
					songClicked.setRating(rating);
					Jukebox.ratingChanged = true;
					break;
				}
			}
		};

	}

	/**
	 * Picks the star drawable for ratings 0 to 5; any other value leaves the current image in
	 * place. It draws into imgbtnRating, so it works only after onCreate has found that button.
	 */
	public void setRatingIcon(int rating) {
		switch (rating) {
		case 0:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.zero_star, null));
			break;
		case 1:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.one_star, null));
			break;
		case 2:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.two_star, null));
			break;
		case 3:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.three_star, null));
			break;
		case 4:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.four_star, null));
			break;
		case 5:
			imgbtnRating.setImageDrawable(ResourcesCompat.getDrawable(
					c.getResources(), R.drawable.five_star, null));
			break;
		}
	}

	/**
	 * Looks up a bitmap in the shared Jukebox.memoryCache by key and returns whatever the cache
	 * gives.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return Jukebox.memoryCache.get(key);
	}

	/**
	 * btnAddToQueue also finishes the host activity; every path, including unmatched ids, reaches
	 * the dismiss below.
	 */
	@Override
	public void onClick(View v) {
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
}
