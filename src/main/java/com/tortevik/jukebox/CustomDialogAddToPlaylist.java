/*
 * Lets the user add one track either to an existing playlist picked from a list or to a new
 * playlist typed by name. onCreate merges system playlist names with database playlist names,
 * sorts them and shows them through PlaylistArrayAdapter2. A list click records selectedList, and
 * a text watcher on the name field clears or restores the highlighted row through the adapter's
 * class-level selectedIndex. A Handler runnable, started at the end of onCreate and removed in
 * onStop, polls every 200 ms to enable the Add button and relabel it. Add saves the track, reports
 * a message through the callback and closes the dialog.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomDialogAddToPlaylist extends Dialog implements
        android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Track trackToAdd;
    public LinearLayout layoutDialog;
    public Button btnAdd, btnCancel;
    public TextView txtTitle, txtOr, txtEnterNew;
    public EditText edtNewPlaylist;
    /**
     * The empty string means no playlist has been picked from the list; the timer and the Add
     * handler both test for it.
     */
    public String selectedList = new String();
    /**
     * Row to re-highlight when the typed name is cleared again; -1 means there is none.
     */
    public int savedIndex;
    /**
     * True after a list click (and at construction); the watcher resets it to false after every
     * text change and only restores savedIndex when it is false.
     */
    public boolean listClicked;
    protected PlaylistArrayAdapter2 plAdapter;
    public ListView listPlaylists;
    public myOnClickListener myListener;
    MyDBHandler dbHandler;

    /**
     * Created on the thread that builds the dialog, so the polling runnable runs on that thread's
     * looper and may touch the views.
     */
    Handler timerHandler = new Handler();
    // Refreshes the add button's state and label every 200 ms.
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // A typed name takes priority over a list selection. For example, if "Rock" is
            // selected and "Road" is typed, the label becomes "Add to NEW playlist: Road". With no
            // text and no selection the button stays disabled.
            if(selectedList.equals("") && edtNewPlaylist.getText().length() == 0) {
                btnAdd.setEnabled(false);
            } else if(edtNewPlaylist.getText().length() > 0) {
                btnAdd.setEnabled(true);
                btnAdd.setText("Add to NEW playlist: \n" + edtNewPlaylist.getText());
            } else {
                btnAdd.setEnabled(true);
                btnAdd.setText("Add to playlist: \n" + selectedList);
            }

            // Reposts itself, so polling continues until onStop removes the callback.
            timerHandler.postDelayed(this, 200);
        }
    };
    /**
     * Starts with no selection ("" and -1) and with listClicked true, so the first text change
     * does not restore a highlight.
     */
    public CustomDialogAddToPlaylist(Activity a, Track track, MyDBHandler dbh, myOnClickListener myclick) {
        super(a);
        c = a;
        trackToAdd = track;
        dbHandler = dbh;
        myListener = myclick;
        selectedList = "";
        savedIndex = -1;
        listClicked = true;
    }

    public interface myOnClickListener{
        public void onButtonClick( String msg );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window =  this.getWindow();
        setContentView(R.layout.custom_dialog_addtoplaylist);
        // Called after setContentView, so the dialog spans the full screen width while its height
        // wraps its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        edtNewPlaylist = (EditText) findViewById(R.id.edtNewPlaylist);
        edtNewPlaylist.addTextChangedListener(editPlNameWatcher);
        listPlaylists = (ListView) findViewById(R.id.listPlaylists);

        // System playlists come first and the database names are appended to them; a name present
        // in both sources is kept twice.
        ArrayList<Playlist> sysPlaylists = JukeboxUtils.getSystemPlaylists(c);
        ArrayList<String> allPlaylists = new ArrayList<String>();
        for(Playlist item : sysPlaylists)
            allPlaylists.add(item.getPlaylist());
        allPlaylists.addAll(dbHandler.getPlaylistNames());
        // Plain String.compareTo is case-sensitive, so uppercase names sort before lowercase ones,
        // for example "Zed" before "abc".
        Collections.sort(allPlaylists, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareTo(name2);
            }});
        plAdapter = new PlaylistArrayAdapter2(c, allPlaylists);
        listPlaylists.setAdapter(plAdapter);

        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtOr = (TextView) findViewById(R.id.txtOr);
        txtEnterNew = (TextView) findViewById(R.id.txtEnterNew);

        //Styles for the layout.
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        listPlaylists.setBackgroundColor(Color.parseColor(Jukebox.theme.getLayoutColor()));
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtOr.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtEnterNew.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnAdd.setBackground(JukeboxUtils.createDialogButton());
        btnAdd.setPadding(20, 20, 20, 20);
        btnAdd.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnCancel.setBackground(JukeboxUtils.createDialogButton());
        btnCancel.setPadding(20, 20, 20, 20);
        btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        //Handling buttons and list view events.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean savedOK = false;
                String plName = new String();
                String message = new String();

                // Uses the same priority as the timer label: non-empty typed text wins over
                // selectedList.
                if(edtNewPlaylist.getText().length() > 0) {
                    System.out.println("Add to NEW playlist..." + edtNewPlaylist.getText());
                    plName = edtNewPlaylist.getText().toString();
                    message = "'" + trackToAdd.getTitle() + "' added to new playlist: " + plName;
                } else {
                    plName = selectedList;
                    message = "'" + trackToAdd.getTitle() + "' added to playlist: " + plName;
                }

                // System playlists are written through JukeboxUtils with the application context,
                // and all other names through the database handler. A false result from either is
                // reported as the track already being in that playlist.
                if(dbHandler.isSystemPlaylist(plName)) {
                    savedOK = JukeboxUtils.addToSystemPlaylist(c.getApplicationContext(), trackToAdd, plName);

                } else {
                    savedOK = dbHandler.addTrackToPlaylist(plName, trackToAdd);
                }
                System.out.println("Add to Playlist..." + selectedList);
                System.out.println("Save button pushed.");
                // The callback runs before dismiss in both outcomes, so the caller always gets
                // exactly one message per Add press.
                if(savedOK)
                    myListener.onButtonClick(message);
                else
                    myListener.onButtonClick("'" + trackToAdd.getTitle() + "' is already in playlist: " + plName);
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listPlaylists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                // Records the name and highlights the row. It then clears the typed name so that
                // Add targets this list entry, and hides the soft keyboard.
                selectedList = (String) (listPlaylists.getItemAtPosition(myItemInt));
                plAdapter.setSelectedIndex(myItemInt);
                savedIndex = myItemInt;
                edtNewPlaylist.setText("");
                listClicked = true;
                InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
            }
        });

        // A zero delay starts the first poll on the next pass of the looper rather than inside
        // onCreate.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the self-reposting runnable; without this it would keep running every 200 ms after
        // the dialog is hidden and keep touching its views.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * For btnAddToQueue the host activity is finished as well; every branch then ends at the final
     * dismiss.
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
            default:
                break;
        }
        dismiss();
    }

    /**
     * selectedIndex is accessed through the class name, so it is shared by every
     * PlaylistArrayAdapter2 rather than belonging to plAdapter alone.
     */
    private final TextWatcher editPlNameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,int count, int after){
        }

        public void onTextChanged(CharSequence s, int start,int before, int count){
        }

        public void afterTextChanged(Editable s) {
            // Typing a new name clears the list selection; clearing the text restores it.
            if(s.length() > 0) {
                // Only a real highlight is saved, so later keystrokes do not overwrite savedIndex
                // with -1. Trace: select row 3, type "a" (saved 3, highlight -1), type "b" (saved
                // stays 3), delete both (listClicked is false, so highlight 3 returns).
                if(PlaylistArrayAdapter2.selectedIndex != -1) {
                    savedIndex = PlaylistArrayAdapter2.selectedIndex;
                }
                PlaylistArrayAdapter2.selectedIndex = -1;
                plAdapter.notifyDataSetChanged();
            } else {
                if(listClicked == false) {
                    System.out.println("Length ! > 0" + savedIndex);
                    PlaylistArrayAdapter2.selectedIndex = savedIndex;
                    plAdapter.notifyDataSetChanged();
                }
            }
            // Reset after every change, so only the change caused by a list click's setText("")
            // can see it as true.
            listClicked = false;
        }
    };

}
