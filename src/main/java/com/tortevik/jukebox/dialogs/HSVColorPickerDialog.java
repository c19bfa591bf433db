/*
 * Builds its whole layout in code: a preview swatch, a hex label, three labelled SeekBars and a
 * Cancel/OK row. The three sliders share the hsv array; each one writes its own index and then
 * calls updatePreview, which turns the array into a colour and redraws the swatch and label. The
 * constructor fills hsv from initialColor before onCreate builds the sliders, so their starting
 * positions come from that colour.
 */
package com.tortevik.jukebox.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour by hue, saturation and value, one SeekBar each, with a swatch showing the
 * result. It starts from initialColor. OK hands the opaque colour to the listener; Cancel and
 * closing the dialog otherwise report nothing.
 */
public class HSVColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    /**
     * Only the OK button calls this, with no null check, so a listener must be supplied whenever
     * OK can be pressed.
     */
    private final OnColorSelectedListener listener;
    // hue 0-360, saturation and value 0-1, as Color.colorToHSV gives them
    private final float[] hsv = new float[3];
    private View viewPreview;
    private TextView txtHex;

    public HSVColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        // colorToHSV ignores alpha, so the alpha of initialColor is dropped and the result is
        // always rebuilt as opaque.
        Color.colorToHSV(initialColor, hsv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = dp(16);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        viewPreview = new View(getContext());
        layout.addView(viewPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        txtHex = new TextView(getContext());
        txtHex.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(txtHex);

        // Max and scale work as a pair. Hue moves from 0 to 360 in whole degrees with a scale of
        // 1. Saturation and value move from 0 to 100 and are divided by 100, so a progress of 45
        // stores 0.45. An initial saturation of 0.456 starts its bar at round(45.6) = 46.
        addSlider(layout, "Hue", 360, Math.round(hsv[0]), 0, 1f);
        addSlider(layout, "Saturation", 100, Math.round(hsv[1] * 100), 1, 100f);
        addSlider(layout, "Value", 100, Math.round(hsv[2] * 100), 2, 100f);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button btnCancel = new Button(getContext());
        btnCancel.setText("Cancel");
        Button btnOk = new Button(getContext());
        btnOk.setText("OK");
        buttons.addView(btnCancel);
        buttons.addView(btnOk);
        layout.addView(buttons);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The colour is taken from hsv at click time, so it reflects whatever the sliders
                // set last.
                listener.colorSelected(getColor());
                dismiss();
            }
        });

        setContentView(layout);
        // Draws the swatch and label for the first time. addSlider sets each bar's progress before
        // it attaches the listener, so no slider callback has drawn them yet.
        updatePreview();
    }

    // the picked colour, always with alpha 0xFF
    private int getColor() {
        return Color.HSVToColor(0xFF, hsv);
    }

    // adds a label and a SeekBar that sets hsv[index] to progress / scale
    private void addSlider(LinearLayout layout, String label, int max, int progress, final int index, final float scale) {
        TextView txtLabel = new TextView(getContext());
        txtLabel.setText(label);
        txtLabel.setPadding(0, dp(8), 0, 0);
        layout.addView(txtLabel);

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for changes not made by the user, since fromUser is ignored.
                // Moving a bar replaces the unrounded initial value: an initial hue of 200.4
                // becomes 200 once the hue bar changes.
                hsv[index] = progress / scale;
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void updatePreview() {
        int color = getColor();
        viewPreview.setBackgroundColor(color);
        // The mask removes alpha so the label always shows six hex digits; for example, 0xFF3366CC
        // displays as #3366CC.
        txtHex.setText(String.format("#%06X", 0xFFFFFF & color));
    }

    private int dp(int value) {
        // Converts dp to pixels using the density of the dialog's context; at a density of 2,
        // dp(16) gives 32 pixels.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
