/*
 * Shows a dialog for browsing folders and picking a playlist or text file. onCreate loads the
 * layout, chooses the start folder and fills mFiles through refreshFilesList. refreshFilesList
 * lists mDirectory through ExtensionFilenameFilter, drops hidden entries, sorts with
 * FileComparator and tells FilePickerListAdapter to redraw. Tapping a folder, pressing the Back
 * button or the system back key changes mDirectory and lists it again. Tapping a file stores its
 * absolute path in Jukebox.m3uPlaylistSelected, sends a command string to the myOnClickListener
 * passed to the constructor and closes the dialog.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomDialogFilePicker extends Dialog implements View.OnClickListener {

	private Button btnCancel;
	private Button btnBack;
	private ListView listFiles;
	public String startingDirectory;
	public static final String
	EXTRA_FILE_PATH = "file_path",
	EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files",
	EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	/**
	 * When false, refreshFilesList skips every entry whose isHidden() is true, folders included.
	 */
	protected boolean mShowHiddenFiles = false;
	/**
	 * Folder currently shown; list taps, the Back button and the back key replace it before each
	 * refreshFilesList call.
	 */
	protected File mDirectory;
	/**
	 * The adapter is built on this same list instance, so refreshFilesList clears and refills it
	 * in place and then notifies; assigning a new list here would leave the adapter showing the
	 * old one.
	 */
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;

	/**
	 * Name suffixes a file must end with to be listed; ExtensionFilenameFilter accepts every file
	 * when this is null or empty.
	 */
	protected String[] acceptedFileExtensions;

	public Activity c;
	public myOnClickListener myListener;

	/**
	 * Only stores the arguments; views are built in onCreate, which calls equals on filePath, so
	 * it must not be null.
	 */
	public CustomDialogFilePicker(Activity a, String filePath, myOnClickListener myclick) {
		super(a);
		this.c = a;
		this.myListener = myclick;
		this.startingDirectory = filePath;
	}


	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.file_picker_empty_view);

		// Initialize the buttons

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnBack = (Button)findViewById(R.id.btnBack);
		listFiles = (ListView) findViewById(R.id.listFiles);
		// The empty view appears whenever the adapter has no rows, for example in a folder with no
		// subfolders and no matching files.
		listFiles.setEmptyView(findViewById(R.id.empty_list_item));

		// Initialize the UI
		System.out.println("Initial Directory: " + startingDirectory);

		// Open the given starting directory, or external storage if none was given
		if (!startingDirectory.equals(""))
			mDirectory = new File(startingDirectory); 
		else
			mDirectory = Environment.getExternalStorageDirectory();
		mFiles = new ArrayList<File>();
		// The adapter gets mFiles itself, so the list and the adapter stay tied for the dialog's
		// life.
		mAdapter = new FilePickerListAdapter(c, mFiles);
		listFiles.setAdapter(mAdapter);

		acceptedFileExtensions = new String[0];

		mShowHiddenFiles = false;  //don't care for hidden files here

		// Only make playlist and text files visible
		ArrayList<String> collection = new ArrayList<String>();
		collection.add("m3u");
		collection.add("m3u8");
		collection.add("pla");
		collection.add("txt");
		// With these suffixes "mix.pla" and "list.m3u8" are listed while "song.mp3" is not.
		acceptedFileExtensions = collection.toArray(new String[collection.size()]);

		// Must run after the adapter and the extensions are set, because it reads both.
		refreshFilesList();

		listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {

				File newFile = (File) listFiles.getItemAtPosition(position);

				// Rows are either folders or files that passed the filter, so anything that is not
				// a file is opened as a folder.
				if (newFile.isFile()) {
					System.out.println("File Selected: " + newFile.getAbsolutePath());
					// The path is stored before the callback, so the listener can read it from
					// Jukebox.m3uPlaylistSelected.
					Jukebox.m3uPlaylistSelected = newFile.getAbsolutePath();
					// Files with "ratings" in their path are loaded as ratings
					if (newFile.getPath().contains("ratings"))
						myListener.onButtonClick("LoadRatings");						
					else
						myListener.onButtonClick("LoadPlaylist");	
					dismiss();
				}
				else {
					// If the item is not a file, treat it as a directory
					mDirectory = newFile;
					refreshFilesList(); 
				}				
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myListener.onButtonClick("Cancel");
				dismiss();
			}
		});



		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// At the filesystem root getParentFile() returns null, so the button does nothing
				// there.
				if(mDirectory.getParentFile() != null) {
					mDirectory = mDirectory.getParentFile();
					refreshFilesList();
				}
			}
		});
	}

	/**
	 * Updates the list view to the current directory
	 */
	protected void refreshFilesList()
	{
		// Clear the files ArrayList
		mFiles.clear();

		// Set the extension file filter
		ExtensionFilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);

		// Get the files in the directory
		System.out.println("Dir " + mDirectory);
		// File.listFiles returns null when the folder is missing or unreadable; the list then
		// stays empty and the empty view shows.
		File[] files = mDirectory.listFiles(filter);
		if(files != null && files.length > 0) {
			for(File f : files) {
				if(f.isHidden() && !mShowHiddenFiles) {
					// Don't add the file
					System.out.println("Hidden file: " + f.getName());
					continue;
				}

				// Add the file to the list backing the adapter
				mFiles.add(f);
			}

			// Sorting is skipped when nothing was found, since the list is already empty.
			Collections.sort(mFiles, new FileComparator());
		}
		System.out.println(mFiles.size());
		// Without this call the ListView keeps drawing the rows from before the clear.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Moves up one folder; only at the root does the key fall through to the default behaviour
		// that closes the dialog.
		if(mDirectory.getParentFile() != null) {
			mDirectory = mDirectory.getParentFile();
			refreshFilesList();
		}
		else
			super.onBackPressed();
	}

	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// Folders pass regardless of name so the user can still navigate into them.
			if(new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if(mExtensions != null && mExtensions.length > 0) {
				for(int i = 0; i < mExtensions.length; i++) {
					// A plain case-sensitive suffix test: "a.m3u" passes, "A.M3U" does not.
					if(filename.endsWith(mExtensions[i])) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
	}

	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Identical references compare equal without touching the filesystem.
			if(f1 == f2) {
				return 0;
			}
			// For example a folder named "Zeta" sorts above a file named "alpha.m3u".
			if(f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if(f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort alphabetically by name
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}

	private class FilePickerListAdapter extends ArrayAdapter<File> {
		/**
		 * Same list as mFiles, read directly by row position.
		 */
		private List<File> mObjects;

		public FilePickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item, objects);
			mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused and only its icon and text are reset below.
			if (row == null ) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.file_picker_list_item, parent, false);
			}

			File object = mObjects.get(position);
			ImageView imageView = (ImageView) row.findViewById(R.id.file_picker_image);
			TextView textView = (TextView) row.findViewById(R.id.file_picker_text);
			textView.setSingleLine(true);
			textView.setText(object.getName());

			// m3u, m3u8 and pla files get the playlist icon; accepted txt files get the plain file
			// icon.
			if(object.isFile()) {
				// Show the file icon
				if (getFileExtension(object.getAbsolutePath()).equals("m3u") || (getFileExtension(object.getAbsolutePath()).equals("m3u8")) 
						|| (getFileExtension(object.getAbsolutePath()).equals("pla")))
					imageView.setImageResource(R.drawable.playlisticon2);
				else
					imageView.setImageResource(R.drawable.fileicon);
			} else {
				// Show the folder icon
				imageView.setImageResource(R.drawable.foldericon);
			}

			return row;
		}
	}

	/**
	 * Returns the text after the last dot only if that dot follows the last slash or backslash:
	 * "/sdcard/mix.m3u" gives "m3u", "/music/a.b/list" gives "", "x.tar.gz" gives "gz".
	 */
	public String getFileExtension(String file) {
		String extension = "";

		int i = file.lastIndexOf('.');
		int p = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));

		if (i > p) {
			extension = file.substring(i+1);
		}
		return extension;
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
	 * Receives "LoadPlaylist", "LoadRatings" or "Cancel" from this dialog.
	 */
	public interface myOnClickListener {
		void onButtonClick(String which);
	}



}
