/*
 * Builds a title-less, full-width dialog with Host and Connect buttons and a list of jukebox
 * names. onCreate creates a PlaylistArrayAdapter2 over a new, empty list and wires both buttons to
 * close the dialog. A list click records the chosen name and its row highlight. A Handler runnable
 * that only reposts itself every 200 ms is started at the end of onCreate and removed in onStop.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class CustomDialogConnect extends Dialog implements
        android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public ListView listJukeboxes;
    public Button btnHost, btnConnect;
    public String selectedJukebox = new String();
    /**
     * Last clicked row, or -1 before any click.
     */
    public int savedIndex= -1;
    public boolean listClicked = true;
    protected PlaylistArrayAdapter2 plAdapter;
    public myOnClickListener myListener;

    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            timerHandler.postDelayed(this, 200);
        }
    };
    /**
     * Stores the host activity, used later for the adapter and the input method service, and the
     * callback.
     */
    public CustomDialogConnect(Activity a, MyDBHandler dbh, myOnClickListener myclick) {
        super(a);
        c = a;
        myListener = myclick;
    }
    /**
     * Callback type carrying a single message string.
     */
    public interface myOnClickListener{
        void onButtonClick(String msg );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window =  this.getWindow();
        setContentView(R.layout.custom_dialog_addtoplaylist);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        btnHost = (Button) findViewById(R.id.btnHost);
        btnConnect = (Button) findViewById(R.id.btnConnect);
        listJukeboxes = (ListView) findViewById(R.id.listJukeboxes);

        // The adapter starts over this empty list, so the ListView shows no rows until names are
        // added to it.
        ArrayList<String> jukeboxNames = new ArrayList<String>();
        plAdapter = new PlaylistArrayAdapter2(c, jukeboxNames);
        listJukeboxes.setAdapter(plAdapter);

        //Handling buttons and list view events.
        btnHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listJukeboxes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                // Keeps the clicked name and makes the adapter highlight its row, then hides the
                // soft keyboard.
                selectedJukebox = (String) (listJukeboxes.getItemAtPosition(myItemInt));
                plAdapter.setSelectedIndex(myItemInt);
                savedIndex = myItemInt;
                listClicked = true;
                InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
            }
        });

        // Starts the self-reposting runnable on the next looper pass; onStop is the only place it
        // is removed.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callbacks ends the 200 ms repost loop once the dialog stops.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Dismisses for any view that routes its clicks to the dialog itself.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }


}
