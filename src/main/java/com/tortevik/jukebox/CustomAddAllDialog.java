/*
 * Shows an "add all songs" prompt with two confirm buttons and a shuffle checkbox. Both buttons
 * copy the checkbox state into the static Jukebox.addAllShuffle and Jukebox.shuffleQueue flags,
 * then report "YesAddAll" or "YesAddAllClearQueue" to the caller's myOnClickListener and dismiss.
 * The views are looked up in onCreate, so the public view fields stay null until the dialog is
 * first shown. The checkbox starts from the current Jukebox.shuffleQueue value, so the dialog both
 * reads and rewrites that global setting.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomAddAllDialog extends Dialog implements View.OnClickListener
{

    public Activity activity;
    public Dialog dialog;
    public TextView txtYesNoText;
    public Button btnYes;
    public Button btnYesClearQueue;
    public CheckBox chkShuffle;
    public myOnClickListener myListener;
    public LinearLayout layoutDialog;
    public String dialogText;


    /**
     * The text is only stored here and placed in the view during onCreate; myclick must be
     * non-null because both buttons call it.
     */
    public CustomAddAllDialog(Activity activity, String text, myOnClickListener myclick)
    {
        super(activity);
        this.activity = activity;
        this.myListener = myclick;
        dialogText = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // no title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_addall);
        Typeface nintendoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Asimov.otf");
        txtYesNoText = (TextView) findViewById(R.id.txtYesNoText);
        txtYesNoText.setTypeface(nintendoFont);
        btnYes = (Button) findViewById(R.id.btnYes);
        btnYesClearQueue = (Button) findViewById(R.id.btnClearQueue);
        chkShuffle = (CheckBox) findViewById(R.id.chkShuffle);

        txtYesNoText.setText(dialogText);

        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        // The dialog background is built from the current theme colors each time the dialog is
        // created.
        layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));

        btnYes.setBackground(ResourcesCompat.getDrawable(activity.getResources(), Jukebox.theme.getDialogButton(), null));
        btnYesClearQueue.setBackground(ResourcesCompat.getDrawable(activity.getResources(), Jukebox.theme.getDialogButton(), null));
        btnYes.setTextColor(Jukebox.theme.getPrimaryTextColor());
        btnYesClearQueue.setTextColor(Jukebox.theme.getPrimaryTextColor());
        txtYesNoText.setTextColor(Jukebox.theme.getPrimaryTextColor());
        chkShuffle.setTextColor(Jukebox.theme.getPrimaryTextColor());

        CompoundButtonCompat.setButtonTintList(chkShuffle, JukeboxUtils.createButtonTintList());

        if (Jukebox.shuffleQueue)
            chkShuffle.setChecked(true);
        else
            chkShuffle.setChecked(false);

        // These later calls replace the background and text color given to both buttons above, so
        // the final look comes from createDialogButton and the header text color.
        btnYes.setBackground(JukeboxUtils.createDialogButton());
        btnYes.setPadding(20, 20, 20, 20);
        btnYes.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        btnYesClearQueue.setBackground(JukeboxUtils.createDialogButton());
        btnYesClearQueue.setPadding(20, 20, 20, 20);
        btnYesClearQueue.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

        // The shuffle flags are written before the callback so the listener already sees the
        // user's choice when it runs.
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chkShuffle.isChecked())
                {
                    Jukebox.addAllShuffle = true;
                    Jukebox.shuffleQueue = true;
                }
                else
                {
                    Jukebox.addAllShuffle = false;
                    Jukebox.shuffleQueue = false;
                }
                myListener.onButtonClick("YesAddAll");
                dismiss();
            }
        });
        btnYesClearQueue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chkShuffle.isChecked())
                {
                    Jukebox.addAllShuffle = true;
                    Jukebox.shuffleQueue = true;
                }
                else
                {
                    Jukebox.addAllShuffle = false;
                    Jukebox.shuffleQueue = false;
                }
                // The only difference from the other button is the string sent, which lets the
                // caller clear the queue before adding.
                myListener.onButtonClick("YesAddAllClearQueue");
                dismiss();
            }
        });

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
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
     * Callers receive one of the two strings sent by the buttons and act on that value.
     */
    public interface myOnClickListener
    {
        public void onButtonClick(String text);
    }
}
