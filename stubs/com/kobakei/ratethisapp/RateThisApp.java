/*
 * Small stand-in written for this project. It replaces the outside library
 * com.kobakei:ratethisapp, which no registry serves, with only the two calls Jukebox.onStart
 * makes. Written from those callers, not from the library's source.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it is due: 7 days after install or 10 launches, whichever
 * comes first. "Rate now" opens the store page and "No thanks" stop the prompt for good; "Later"
 * (or dismissing the dialog) starts a new 7-day / 10-launch wait from then. The install date,
 * launch count and answers are kept in the SharedPreferences file "RateThisApp".
 */
public class RateThisApp {
    static final String PREFS_NAME = "RateThisApp";
    static final String KEY_INSTALL_DATE = "install_date";
    static final String KEY_LAUNCH_TIMES = "launch_times";
    static final String KEY_OPT_OUT = "opt_out";
    static final String KEY_ASK_LATER_DATE = "ask_later_date";

    static final long DAYS_UNTIL_PROMPT = 7;
    static final int LAUNCHES_UNTIL_PROMPT = 10;

    private RateThisApp() {
    }

    /**
     * Call on each start of the main activity: keeps the first start as the install date and
     * counts the launches.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the prompt when due. context must be an Activity to show a dialog. Returns whether it
     * was shown.
     */
    public static boolean showRateDialogIfNeeded(final Context context) {
        if (!shouldShowRateDialog(context)) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(context);
                        openStore(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartWait(context);
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restartWait(context);
                    }
                })
                .show();
        // Until the user answers, the prompt is not shown again.
        restartWait(context);
        return true;
    }

    static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false) || !prefs.contains(KEY_INSTALL_DATE)) {
            return false;
        }
        long waitStart = prefs.getLong(KEY_ASK_LATER_DATE, prefs.getLong(KEY_INSTALL_DATE, 0));
        long waited = System.currentTimeMillis() - waitStart;
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCHES_UNTIL_PROMPT
                || waited >= DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    /** The wait starts again from now, with no launches counted. */
    private static void restartWait(Context context) {
        prefs(context).edit()
                .putLong(KEY_ASK_LATER_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void openStore(Context context) {
        String appPackage = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
