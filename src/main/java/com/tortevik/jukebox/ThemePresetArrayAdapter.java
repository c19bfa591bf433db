/*
 * Renders theme presets as rows of a spinner-style adapter. Each row shows the preset name and
 * three color swatches for the preset's header, icon and header text colors. The closed view and
 * the dropdown list are built by the same method; they differ only in the name's text color. A
 * preset named "none" acts as a prompt row with its swatches hidden.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.jukebox.objects.ThemePreset;

import java.util.ArrayList;

public class ThemePresetArrayAdapter extends ArrayAdapter<ThemePreset>
{
    private final Context context;
    /**
     * This is the same list the base adapter holds, so rows are read from it by position.
     */
    private final ArrayList<ThemePreset> allThemePresets;
    
    Typeface nintendoFont = null;
    
    /**
     * These view fields are reassigned on every row build, so they only ever point at the views of
     * the most recently built row.
     */
    TextView txtThemeName;
    View viewHeaderColor;
    View viewIconColor;        
    View viewHeaderTextColor;
    LinearLayout layoutColors;
    LinearLayout layoutSpinner;
    
    public ThemePresetArrayAdapter(Context context, ArrayList<ThemePreset> values)
    {
        super(context, R.layout.theme_preset_list, values);
        this.context= context;
        this.allThemePresets = values;

        // The typeface is loaded from assets once here and reused for every row.
        this.nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");               
    }

    /**
     * Inflates a new row layout on each call without reading convertView, then fills it from the
     * preset at position. When dropdown is true the name uses a fixed grey instead of the current
     * theme's header text color.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropdown) 
    {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.theme_preset_list, parent, false);
        
        txtThemeName = (TextView) layout.findViewById(R.id.txtThemeName);
        txtThemeName.setTypeface(nintendoFont);
        
        viewHeaderColor = layout.findViewById(R.id.viewHeaderColor);
        viewIconColor = layout.findViewById(R.id.viewIconColor);
        viewHeaderTextColor = layout.findViewById(R.id.viewHeaderTextColor);
        layoutColors = (LinearLayout) layout.findViewById(R.id.layoutColors);
        layoutSpinner = (LinearLayout) layout.findViewById(R.id.layoutSpinner);
        
        if(!dropdown)
        {
            txtThemeName.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        }
        else
        {
            txtThemeName.setTextColor(Color.parseColor("#b3b8bc"));
        }
        
        // For the "none" preset the name is replaced with a prompt, and the whole swatch row is
        // removed from layout with GONE.
        if(allThemePresets.get(position).getThemeName().equals("none"))
        {
            txtThemeName.setText("Select Preset...");
            layoutColors.setVisibility(View.GONE);
        }
        else
        {
        
            txtThemeName.setText(allThemePresets.get(position).getThemeName());       
            viewHeaderColor.setBackgroundColor(allThemePresets.get(position).getHeaderColor());
            viewIconColor.setBackgroundColor(allThemePresets.get(position).getIconColor());
            viewHeaderTextColor.setBackgroundColor(allThemePresets.get(position).getHeaderTextColor());
        }
        
        return layout; 
    } 

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {         
        return getCustomView(position, convertView, parent, true); 
    } 

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    { 
        return getCustomView(position, convertView, parent, false); 
    } 

    static class ViewHolder
    {
    }
}
