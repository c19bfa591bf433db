/*
 * Shows a themed dialog where the user picks a dark or light base theme and header, icon and text
 * colours, either from a preset spinner or by asking the host, through myOnClickListener, to open
 * a colour picker. The chosen colours live in the static Jukebox.selected* fields shared with the
 * host, so the dialog snapshots them on creation for Cancel to restore. A Handler poll every 200
 * ms repaints the picker buttons whenever those fields change from outside. OK records a preset
 * name in usage data, then reports "ApplySettings" with the chosen theme to the host and
 * dismisses. The poll starts at the end of onCreate and is removed in onStop.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.R;
import com.tortevik.jukebox.ThemePresetArrayAdapter;
import com.tortevik.jukebox.objects.ThemePreset;
import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogThemeSettings extends Dialog implements
		android.view.View.OnClickListener {

	public Activity c;
	public Dialog d;

	public LinearLayout layoutDialog;
	public TextView txtThemeTitle;
	public TextView txtThemeChoice;
	public TextView txtHeaderColor;
	public TextView txtIconColor;
	public TextView txtTextColor;
	public Button btnOk;
	public Button btnCancel;
	public Button btnColorPicker;
	public Button btnIconColorPicker;
	public Button btnTextColorPicker;

	/**
	 * Snapshot of the shared colours taken in onCreate before any preset or picker change, written
	 * back by Cancel.
	 */
	public int savedHeaderColor;
	public int savedIconColor;
	public int savedTextColor;
	// the colours the poll last painted, kept apart from the saved ones that Cancel restores
	int shownHeaderColor, shownIconColor, shownTextColor;

	public RadioButton radioDark;
	public RadioButton radioLight;

	public boolean firstTime = true;
	public myOnClickListener myListener;

	public Spinner spinThemePresets;

	/**
	 * Starts true because the shown colours begin at 0, so if the shared colours are also 0 the
	 * first poll would see no difference and would otherwise never paint the buttons.
	 */
	public boolean colorChanged = true;

	/**
	 * Compared by OK against the shared colours: only when all three match exactly is the
	 * "default" preset name recorded.
	 */
	int defaultHeader = 0xFF616161;
	int defaultIcon = 0xFFE7E0E3;
	int defaultText = 0xFFB3B8BC;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the dialog, so the
	 * poll runs on that thread.
	 */
	Handler timerHandler = new Handler();
	// Polls the selected colors and refreshes the picker buttons when they change
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {

			// A change in any one of the three colours copies all three and flags a repaint.
			if (Jukebox.selectedHeaderColor != shownHeaderColor || Jukebox.selectedIconColor != shownIconColor
					|| Jukebox.selectedTextColor != shownTextColor) {
				colorChanged = true;
				shownHeaderColor = Jukebox.selectedHeaderColor;
				shownTextColor = Jukebox.selectedTextColor;
				shownIconColor = Jukebox.selectedIconColor;
			}

			if (colorChanged) {
				// A colour of 0 counts as unset and paints the button white, e.g.
				// selectedIconColor 0 gives a white icon button.
				if (Jukebox.selectedHeaderColor != 0) {
					btnColorPicker.setBackgroundColor(Jukebox.selectedHeaderColor);
				} else {
					btnColorPicker.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}

				if (Jukebox.selectedIconColor != 0) {
					btnIconColorPicker.setBackgroundColor(Jukebox.selectedIconColor);
				} else {
					btnIconColorPicker.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
				if (Jukebox.selectedTextColor != 0) {
					btnTextColorPicker.setBackgroundColor(Jukebox.selectedTextColor);
				} else {
					btnTextColorPicker.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}

				colorChanged = false;
			}
			// Reschedules itself, so polling continues until onStop removes it.
			timerHandler.postDelayed(this, 200);

		}
	};

	/**
	 * calledBy is "ColorPicker", "IconColorPicker", "TextColorPicker" or "ApplySettings"; only
	 * ApplySettings passes the chosen "dark" or "light", and the picker buttons always pass
	 * "light".
	 */
	public interface myOnClickListener {
		public void onButtonClick(String calledBy, String theme);
	}

	/**
	 * The activity is kept for loading resources, building the spinner adapter and the onClick
	 * handler.
	 */
	public CustomDialogThemeSettings(Activity a, myOnClickListener myclik) {
		super(a);
		c = a;
		myListener = myclik;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_theme_settings);

		txtThemeTitle = (TextView) findViewById(R.id.txtThemeTitle);
		txtThemeChoice = (TextView) findViewById(R.id.txtThemeChoice);
		txtHeaderColor = (TextView) findViewById(R.id.txtHeaderColor);
		txtTextColor = (TextView) findViewById(R.id.txtTextColor);
		txtIconColor = (TextView) findViewById(R.id.txtIconColor);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnColorPicker = (Button) findViewById(R.id.btnColorPicker);
		btnIconColorPicker = (Button) findViewById(R.id.btnIconColorPicker);
		btnTextColorPicker = (Button) findViewById(R.id.btnTextColorPicker);
		radioDark = (RadioButton) findViewById(R.id.radioDark);
		radioLight = (RadioButton) findViewById(R.id.radioLight);
		layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
		spinThemePresets = (Spinner) findViewById(R.id.spinThemePresets);

		spinThemePresets.setAdapter(new ThemePresetArrayAdapter(c, Jukebox.themePresets));
		spinThemePresets.setSelection(-1);

		txtThemeTitle.setText("Custom Color Settings");
		// Any theme name other than "dark" checks the light radio.
		if (Jukebox.theme.getThemeName().equals("dark")) {
			radioDark.setChecked(true);
			radioLight.setChecked(false);
		} else {
			radioDark.setChecked(false);
			radioLight.setChecked(true);
		}

		savedHeaderColor = Jukebox.selectedHeaderColor;
		savedIconColor = Jukebox.selectedIconColor;
		savedTextColor = Jukebox.selectedTextColor;

		layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(),
				Jukebox.theme.getIconColor()));

		// Only the header and icon picker buttons get the theme drawable here; the poll's first
		// run then gives all three a plain background colour.
		btnColorPicker.setBackground(ResourcesCompat.getDrawable(c.getResources(),
				Jukebox.theme.getDialogButton(), null));
		btnIconColorPicker.setBackground(ResourcesCompat.getDrawable(c.getResources(),
				Jukebox.theme.getDialogButton(), null));

		radioDark.setTextColor(Jukebox.theme.getPrimaryTextColor());

		CompoundButtonCompat.setButtonTintList(radioDark,
				JukeboxUtils.createButtonTintList());

		CompoundButtonCompat.setButtonTintList(radioLight,
				JukeboxUtils.createButtonTintList());

		radioLight.setTextColor(Jukebox.theme.getPrimaryTextColor());

		txtThemeTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtThemeChoice.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtHeaderColor.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtIconColor.setTextColor(Jukebox.theme.getPrimaryTextColor());
		txtTextColor.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnColorPicker.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnIconColorPicker.setTextColor(Jukebox.theme.getPrimaryTextColor());
		btnTextColorPicker.setTextColor(Jukebox.theme.getPrimaryTextColor());

		btnOk.setBackground(JukeboxUtils.createDialogButton());
		btnOk.setPadding(20, 20, 20, 20);
		btnOk.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

		btnCancel.setBackground(JukeboxUtils.createDialogButton());
		btnCancel.setPadding(20, 20, 20, 20);
		btnCancel.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());

		spinThemePresets.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getHeaderColor(),
				Jukebox.theme.getIconColor()));

		// Registering the listener from a posted runnable defers it until after onCreate has
		// returned.
		spinThemePresets.post(new Runnable() {
			@Override
			public void run() {
				spinThemePresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes Jukebox.themePresets directly, the same list the
						// adapter shows. A preset named "none" leaves the shared colours
						// untouched. Otherwise its header text colour becomes selectedTextColor,
						// and the poll repaints the buttons within 200 ms.
						ThemePreset selectedPreset = Jukebox.themePresets.get(position);

						if (!selectedPreset.getThemeName().equals("none")) {
							Jukebox.selectedHeaderColor = selectedPreset.getHeaderColor();
							Jukebox.selectedTextColor = selectedPreset.getHeaderTextColor();
							Jukebox.selectedIconColor = selectedPreset.getIconColor();

							System.out.println("Header: " + selectedPreset.getHeaderColor());
							System.out.println("Icon: " + selectedPreset.getIconColor());
							System.out.println("Text: " + selectedPreset.getHeaderTextColor());
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						System.out.println("I got called...Nothing");
					}
				});
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The suffix follows the radios, e.g. a preset named "ocean" with light checked is
				// recorded as "ocean-lt".
				String themeSuffix = "-dk";
				if (!radioDark.isChecked()) {
					themeSuffix = "-lt";
				}

				ThemePreset selection = (ThemePreset) spinThemePresets.getSelectedItem();

				// A chosen preset wins first, then an exact match of all three defaults, and
				// anything else is recorded as "Custom".
				if (!selection.getThemeName().equals("none")) {
					System.out.println("Theme preset selected.");
					Jukebox.usageData.setThemePreset(selection.getThemeName() + themeSuffix);
				} else if ((Jukebox.selectedTextColor == defaultText) && (Jukebox.selectedHeaderColor == defaultHeader)
						&& (Jukebox.selectedIconColor == defaultIcon)) {
					System.out.println("Theme default selected.");
					Jukebox.usageData.setThemePreset("default" + themeSuffix);
				} else {
					System.out.println("Custom theme selected.");
					Jukebox.usageData.setThemePreset("Custom" + themeSuffix);
				}

				// Sent once the preset is set, which the custom theme upload checks.
				myListener.onButtonClick("ApplySettings", radioDark.isChecked() ? "dark" : "light");
				dismiss();

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the snapshot from onCreate, discarding preset and picker changes made
				// while the dialog was open.
				Jukebox.selectedHeaderColor = savedHeaderColor;
				Jukebox.selectedIconColor = savedIconColor;
				Jukebox.selectedTextColor = savedTextColor;
				dismiss();
			}
		});

		btnColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myListener.onButtonClick("ColorPicker", "light");
			}
		});

		btnIconColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myListener.onButtonClick("IconColorPicker", "light");
			}
		});

		btnTextColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myListener.onButtonClick("TextColorPicker", "light");
			}
		});

		// The radios are kept exclusive by hand: each click unchecks the other and checks itself.
		// Since onCreate checks exactly one, exactly one stays checked, which OK relies on for its
		// suffix.
		radioDark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (radioLight.isChecked()) {
					radioLight.setChecked(false);
				}
				radioDark.setChecked(true);

			}
		});

		radioLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (radioDark.isChecked()) {
					radioDark.setChecked(false);
				}
				radioLight.setChecked(true);

			}
		});

		// A delay of 0 queues the first poll right after onCreate, so the buttons are painted as
		// soon as the dialog shows.
		timerHandler.postDelayed(timerRunnable, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialog.onStop runs when the dialog is dismissed, so OK and Cancel both end the polling
		// loop here.
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	public void onClick(View v) {
		// The btnAddToQueue case also finishes the host activity; every path ends with a dismiss.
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
}
