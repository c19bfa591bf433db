/*
 * Shows a list of years, each row with the year text and its song count, using the standard
 * convertView reuse with a ViewHolder. Fonts and theme colors are applied only when a row view is
 * first inflated; recycled rows keep them and only have their text replaced.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class YearListArrayAdapter extends ArrayAdapter<Year>
{    
    private final Context context;
    private final ArrayList<Year> allYears;
    private MyDBHandler dbHandler;
    private boolean showPlays;
    private boolean showRank;
    
    Typeface nintendoFont = null;

    public YearListArrayAdapter(Context context, ArrayList<Year> values)   
    {
        super(context, R.layout.year_list_relative, values);
        this.context= context;
        this.showPlays = showPlays;

        this.allYears = values;
        this.showRank = showRank;
        
        this.dbHandler = new MyDBHandler(context, null, null, 1);
        
        // Loaded once and shared by every row.
        this.nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {   
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ViewHolder holder;
        
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder stored as the view tag for later reuse.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.year_list_relative, parent, false);
            holder = new ViewHolder();
            
            holder.txtYear = (TextView) convertView.findViewById(R.id.txtYear);
            holder.txtYear.setTypeface(this.nintendoFont);
            holder.txtYear.setTextColor(Jukebox.theme.getPrimaryTextColor());

            holder.txtTrackCount = (TextView) convertView.findViewById(R.id.txtTrackCount);
            holder.txtTrackCount.setTypeface(this.nintendoFont);
            holder.txtTrackCount.setTextColor(Jukebox.theme.getPrimaryTextColor());
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }        
                
	holder.txtYear.setTag(Integer.valueOf(position));

        // A year that is empty or only whitespace shows a placeholder label instead of blank text.
        if(allYears.get(position).getYear().trim().equals(""))
        {
            holder.txtYear.setText("<Year tag not set>");
        }
        else
        {
            holder.txtYear.setText(allYears.get(position).getYear());
        }
        
        // This is the year's own song count, not the adapter's row count; for example, 12 shows
        // "Songs: 12".
        holder.txtTrackCount.setText("Songs: " + allYears.get(position).getCount());
 
 
        return convertView;
    }

    public void invalidateData()
    {
        this.notifyDataSetInvalidated();       
    }

    /**
     * Holds the two text views of a year row so that recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView txtYear;
        TextView txtTrackCount;
    }
}
