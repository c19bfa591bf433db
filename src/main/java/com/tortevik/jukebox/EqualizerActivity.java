/*
 * Drives the device's equalizer and bass boost through the bound MusicService; no control acts
 * until the connection has set musicBound and refreshViews has built the band bars and preset list
 * from the service's Equalizer. Band bars write levels while dragged and save on release, the
 * preset spinner applies presets or custom levels, and the checkbox turns the effects on or off. A
 * Runnable polls the static customSet every 500 ms between onStart and onStop, so when the service
 * marks the levels as custom the spinner goes back to "Custom". User changes are told from
 * programmatic ones by fromUser flags and by comparing with the service's current state, which
 * stops refreshes from writing values back.
 */
package com.tortevik.jukebox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Equalizer screen: on/off, a preset list ("Custom" first), one SeekBar per band of the device's
 * equalizer and a bass boost SeekBar. Everything goes through MusicService, which applies the
 * effects to its player and saves them (saveEqSettings), so they come back on the next start.
 */
public class EqualizerActivity extends AppCompatActivity {

    /**
     * Cleared by MusicService when band changes have taken the levels off the preset (the service
     * has then switched the preset off). The tick here then shows "Custom" and sets it again.
     */
    public static boolean customSet = true;

    /**
     * Null until onServiceConnected; each listener checks musicBound before using it.
     */
    private MusicService eqMusicSrv;
    private boolean musicBound = false;
    private Intent playIntent;

    private CheckBox chkEqEnabled;
    private Spinner spinPresets;
    private LinearLayout layoutBands;
    private SeekBar seekBassBoost;
    private TextView txtEqMessage;
    /**
     * Rebuilt by refreshViews in band order, so index i in this list is band i of the equalizer.
     */
    private ArrayList<SeekBar> bandSeekBars = new ArrayList<>();
    /**
     * Bars run from 0, so a level is progress plus minLevel. For a range of -1500 to 1500
     * millibels the bar max is 3000 and a level of 300 is progress 1800.
     */
    private short minLevel = 0;

    private Handler handler = new Handler();
    private Runnable customCheck = new Runnable() {
        @Override
        public void run() {
            // Selecting position 0 fires onItemSelected, which returns early because the service
            // has already turned the preset off, so only the spinner changes.
            if (!customSet) {
                customSet = true;
                spinPresets.setSelection(0);
            }
            // Reposts itself, so the check repeats until onStop removes it.
            handler.postDelayed(this, 500);
        }
    };

    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            eqMusicSrv = binder.getService();
            musicBound = true;
            // Views are built only here, since they read the service's equalizer.
            refreshViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.equalizer));
        }

        chkEqEnabled = (CheckBox) findViewById(R.id.chkEqEnabled);
        spinPresets = (Spinner) findViewById(R.id.spinPresets);
        layoutBands = (LinearLayout) findViewById(R.id.layoutBands);
        seekBassBoost = (SeekBar) findViewById(R.id.seekBassBoost);
        txtEqMessage = (TextView) findViewById(R.id.txtEqMessage);
        // Controls stay disabled and the message shows until the service connects.
        setControlsEnabled(false);

        chkEqEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ignores the box being set to the service's state
                if (!musicBound || isChecked == eqMusicSrv.isEqEnabled()) {
                    return;
                }
                try {
                    if (isChecked) {
                        eqMusicSrv.setEqEnabled(true);
                        // Turning the equalizer on restores the saved preset or custom levels.
                        restoreSettings();
                    } else {
                        eqMusicSrv.setEqEnabled(false);
                        // The off state is saved, so it still holds on the next start.
                        eqMusicSrv.saveEqSettings();
                    }
                } catch (RuntimeException e) {
                    System.out.println("Equalizer error: " + e.toString());
                }
                refreshViews();
            }
        });

        spinPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!musicBound || !eqMusicSrv.isEqEnabled()) {
                    return;
                }
                try {
                    // Position 0 is "Custom" and position n is device preset n - 1; for example
                    // position 3 applies preset 2.
                    if (position == 0) {
                        // Already custom, so there are no levels to change.
                        if (!eqMusicSrv.isPresetEnabled()) {
                            return;
                        }
                        applyCustomLevels();
                    } else {
                        short preset = (short) (position - 1);
                        // The preset is already in use, so it is not applied again.
                        if (eqMusicSrv.isPresetEnabled() && eqMusicSrv.getPreset() == preset) {
                            return;
                        }
                        eqMusicSrv.getEq().usePreset(preset);
                        eqMusicSrv.setPresetUsed(preset);
                    }
                    // Set so the polling check does not switch the spinner back to "Custom"
                    // straight away.
                    customSet = true;
                    updateBandSeekBars();
                    // the band bars were moved by the preset, not by the user
                    eqMusicSrv.toggleSettingPreset();
                } catch (RuntimeException e) {
                    System.out.println("Equalizer error: " + e.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        seekBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser keeps the setProgress in refreshViews from writing the strength back.
                if (fromUser && musicBound && eqMusicSrv.isEqEnabled()) {
                    eqMusicSrv.getBb().setStrength((short) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicBound) {
                    // Saved once on release rather than on every step of the drag.
                    eqMusicSrv.saveEqSettings();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playIntent is null only on the first start, so binding happens once per activity;
        // startService keeps the service running after the activity unbinds.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
        handler.postDelayed(customCheck, 500);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(customCheck);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if onStart bound the service.
        if (playIntent != null) {
            unbindService(musicConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // a new equalizer starts flat, so put back the saved preset or custom levels and bass boost
    private void restoreSettings() {
        // A saved preset index beyond the device's preset count falls through to the custom
        // levels.
        if (eqMusicSrv.isPresetEnabled() && eqMusicSrv.getPreset() < eqMusicSrv.getEq().getNumberOfPresets()) {
            // the strength is set before setPresetUsed, whose save reads it back
            eqMusicSrv.getBb().setStrength((short) MusicService.eqSettings.getBbLevel());
            eqMusicSrv.getEq().usePreset((short) eqMusicSrv.getPreset());
            eqMusicSrv.setPresetUsed((short) eqMusicSrv.getPreset());
            eqMusicSrv.toggleSettingPreset();
        } else {
            applyCustomLevels();
        }
    }

    // setCustomLevels reads one custom level per saved band, so it only runs when they are there
    private void applyCustomLevels() {
        // When fewer custom levels are saved than bands, the preset is switched off and the
        // settings saved instead.
        if (MusicService.eqSettings.getCustomLevels().length >= MusicService.eqSettings.getNumOfBands()) {
            eqMusicSrv.setCustomLevels();
        } else {
            MusicService.eqSettings.setPresetEnabled(false);
            eqMusicSrv.saveEqSettings();
        }
    }

    private void setControlsEnabled(boolean enabled) {
        spinPresets.setEnabled(enabled);
        seekBassBoost.setEnabled(enabled);
        // The "not available" message shows exactly while the controls are disabled.
        txtEqMessage.setVisibility(enabled ? View.GONE : View.VISIBLE);
        txtEqMessage.setText(R.string.eq_not_available);
    }

    // rebuilds the controls from the service's equalizer
    private void refreshViews() {
        // Cleared first, since refreshViews runs again on every checkbox change and would
        // otherwise add a second set of bars.
        layoutBands.removeAllViews();
        bandSeekBars.clear();

        boolean enabled = musicBound && eqMusicSrv.isEqEnabled();
        chkEqEnabled.setChecked(enabled);
        setControlsEnabled(enabled);
        // With the equalizer off, the band area stays empty and the rest of the controls disabled.
        if (!enabled) {
            return;
        }

        try {
            Equalizer eq = eqMusicSrv.getEq();
            BassBoost bb = eqMusicSrv.getBb();
            short bands = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            minLevel = range[0];
            // Labels are saved to eqSettings first and read back from there; any band past the end
            // of the list is named "Band 1", "Band 2" and so on.
            eqMusicSrv.saveBandLabels();
            ArrayList<String> labels = MusicService.eqSettings.getBandLabels();

            for (short i = 0; i < bands; i++) {
                final short band = i;
                final String label = i < labels.size() ? labels.get(i) : "Band " + (i + 1);
                final TextView txtBand = new TextView(this);
                txtBand.setPadding(0, 16, 0, 0);
                txtBand.setText(label + "  " + formatLevel(eq.getBandLevel(i)));
                layoutBands.addView(txtBand);

                SeekBar seekBand = new SeekBar(this);
                seekBand.setMax(range[1] - range[0]);
                seekBand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the bar on every change, whether it comes from the
                        // user or from setProgress.
                        int level = progress + minLevel;
                        txtBand.setText(label + "  " + formatLevel(level));
                        if (fromUser && musicBound && eqMusicSrv.isEqEnabled()) {
                            // Only drags by the user reach the equalizer, so updateBandSeekBars
                            // does not write levels back.
                            eqMusicSrv.getEq().setBandLevel(band, (short) level);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // once saved, MusicService sees the levels leave the preset and makes them
                        // the custom levels
                        if (musicBound) {
                            eqMusicSrv.saveEqSettings();
                        }
                    }
                });
                layoutBands.addView(seekBand, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                bandSeekBars.add(seekBand);
            }
            // Runs after every bar exists, so each one starts at its band's current level.
            updateBandSeekBars();

            ArrayList<String> presets = new ArrayList<>();
            // "Custom" is always first, which shifts every preset by one position.
            presets.add(getString(R.string.eq_custom));
            for (short i = 0; i < eq.getNumberOfPresets(); i++) {
                presets.add(eq.getPresetName(i));
            }
            ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, presets);
            presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinPresets.setAdapter(presetAdapter);
            // A preset index of n selects position n + 1; an index past the list selects "Custom".
            int selected = eqMusicSrv.isPresetEnabled() ? eqMusicSrv.getPreset() + 1 : 0;
            // Without animation, so the spinner shows the current state right away.
            spinPresets.setSelection(selected < presets.size() ? selected : 0, false);

            // Overrides setControlsEnabled: the bass boost bar is off when the device does not
            // support setting its strength.
            seekBassBoost.setEnabled(bb.getStrengthSupported());
            seekBassBoost.setProgress(bb.getRoundedStrength());
            // Reset so the polling check does not act on an old value from before the rebuild.
            customSet = true;
        } catch (RuntimeException e) {
            System.out.println("Equalizer error: " + e.toString());
            setControlsEnabled(false);
        }
    }

    // moves the band bars to the equalizer's current levels
    private void updateBandSeekBars() {
        Equalizer eq = eqMusicSrv.getEq();
        for (short i = 0; i < bandSeekBars.size(); i++) {
            // Progress is level minus minLevel, the opposite of onProgressChanged.
            bandSeekBars.get(i).setProgress(eq.getBandLevel(i) - minLevel);
        }
    }

    // millibels as decibels, e.g. 300 gives "+3.0 dB"
    private static String formatLevel(int milliBel) {
        // The sign is always printed, so 0 gives "+0.0 dB" and -150 gives "-1.5 dB".
        return String.format("%+.1f dB", milliBel / 100f);
    }
}
