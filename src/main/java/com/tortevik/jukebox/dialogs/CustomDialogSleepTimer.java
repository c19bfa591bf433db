/*
 * Shows a sleep timer dialog backed by MusicService. It switches between a minutes entry form and
 * a running countdown, depending on whether the service reports an active timer. Start converts
 * the typed minutes to milliseconds and hands them to the service, and Stop cancels it. Neither
 * button closes the dialog. Instead, a Handler loop starts in onCreate, re-runs itself every 500
 * ms to refresh the visible layout and the remaining time, and is removed in onStop.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.MusicService;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogSleepTimer extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public myOnClickListener myListener;
    public Dialog dialog;
    public EditText edtSleeptimer;
    public Button btnStart, btnStop;
    public TextView txtTitle, txtMinutes, txtSeconds;

    public LinearLayout layoutDialog, layoutSetTimer, layoutShowTimer;

    /**
     * Every timer action and each refresh goes through this service, so it must be non-null before
     * onCreate.
     */
    public MusicService musicSrv;

    public CustomDialogSleepTimer(Activity activity, myOnClickListener myclick, MusicService musicService) {
        super(activity);
        this.activity = activity;
        this.myListener= myclick;
        this.musicSrv = musicService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_sleeptimer);

        txtTitle = (TextView) findViewById(R.id.txtSaveAs);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStop = (Button) findViewById(R.id.btnStop);
        edtSleeptimer = (EditText) findViewById(R.id.edtSleeptimer);
        layoutSetTimer = (LinearLayout) findViewById(R.id.layoutSetTimer);
        layoutShowTimer = (LinearLayout) findViewById(R.id.layoutShowTimer);
        txtMinutes = (TextView) findViewById(R.id.txtMinutes);
        txtSeconds = (TextView) findViewById(R.id.txtSeconds);
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);

        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
                Jukebox.theme.getIconColor()));
        btnStart.setBackground(JukeboxUtils.createDialogButton());
        btnStart.setPadding(20, 20, 20, 20);
        btnStart.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        btnStop.setBackground(JukeboxUtils.createDialogButton());
        btnStop.setPadding(20, 20, 20, 20);
        btnStop.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtMinutes.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtSeconds.setTextColor(Jukebox.theme.getPrimaryTextColor());

        txtTitle.setText("Sleep Timer");
        // Prefills the entry with the service's last sleep timer value, so a repeat only needs
        // Start.
        edtSleeptimer.setText(String.valueOf(musicSrv.getLastSleeptimer()));

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Converts minutes to milliseconds. For example, 15 becomes 15 × 60000 =
                    // 900000. Empty or non-numeric text makes Long.valueOf throw
                    // NumberFormatException.
                    musicSrv.startSleepTimer(Long.valueOf(edtSleeptimer.getText().toString()) * (1000 * 60));
                } catch (NumberFormatException e) {
                    // empty or invalid minutes: do not start the timer
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open, and the next refresh of the loop swaps back to the entry
                // form.
                musicSrv.stopSleepTimer();
            }
        });

        // A zero delay makes the first refresh run as soon as the looper is free, so the right
        // layout shows straight away.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this, the runnable keeps re-posting itself every 500 ms after the dialog stops.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddToQueue:
                activity.finish();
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
     * The no-argument Handler binds to the Looper of the thread that creates the dialog, and the
     * runnable touches views on it.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Only one of the two layouts and one of the two buttons is visible at a time. The
            // service's timer state decides which.
            if(musicSrv.isSleeptimerEnabled()){
                btnStart.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                layoutShowTimer.setVisibility(View.VISIBLE);
                layoutSetTimer.setVisibility(View.GONE);

                //update timer
                long timeRemaining = musicSrv.getRemainingSleeptimer();
                // Splits the remaining milliseconds into minutes and seconds. For example, 125500
                // ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "02" and "05". Minutes are
                // not wrapped at 60, so 3600000 ms shows 60.
                int remMinutes = (int) (timeRemaining / (60 * 1000));
                int remSeconds = (int) ((timeRemaining / 1000) % 60);

                txtSeconds.setText("" + String.format("%02d", remSeconds));
                txtMinutes.setText("" + String.format("%02d", remMinutes));
                txtTitle.setText("Time Remaining:");

            }else{
                btnStart.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                layoutSetTimer.setVisibility(View.VISIBLE);
                layoutShowTimer.setVisibility(View.GONE);
                txtTitle.setText("How Many Minutes?");
            }

            // Re-posts itself in both branches, so the loop runs until onStop removes it.
            timerHandler.postDelayed(this, 500);
        }
    };

    public interface myOnClickListener{
        public void onButtonClick(String musicService, String minutes);
    }
}
