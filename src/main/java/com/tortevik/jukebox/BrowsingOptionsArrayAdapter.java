/*
 * Shows a list of browse option labels, each with a star icon chosen from its exact text and a
 * highlight on the selected row. The selected index is static, so it is shared by every instance
 * of this adapter: constructing a new adapter resets it to -1 and clears the highlight for all of
 * them. setSelectedIndex stores a new index and asks the list to redraw, and getView compares each
 * position against it when binding a row.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BrowsingOptionsArrayAdapter extends ArrayAdapter<String>
{

    private final Context context;
    private final ArrayList<String> allBrowsingOptions;
    /**
     * -1 means no row is highlighted.
     */
    static int selectedIndex;
    /**
     * Not read anywhere in this adapter; the highlight comes from a drawable resource.
     */
    private int selectedColor = Color.parseColor("#1b1b1b");
    Typeface nintendoFont;

    //pass in the browsing options list
    public BrowsingOptionsArrayAdapter(Context context, ArrayList<String> values)
    {
        super(context, R.layout.playlist_list, values);
        this.context = context;
        this.allBrowsingOptions = values;
        selectedIndex = -1;
        // The font is loaded from the app's assets once per adapter instead of on every row.
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        //tells us to get a layout for the row
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null)
        {
            //inflate our row using the layout above
            convertView = inflater.inflate(R.layout.playlist_list, parent, false);

            holder = new ViewHolder();

            //now that we have found the row we can get the view
            holder.txtPlaylist = (TextView) convertView.findViewById(R.id.txtPlaylist);
            holder.txtPlaylist.setTextColor(Jukebox.theme.getPrimaryTextColor());
            holder.txtPlaylist.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
            holder.txtPlaylist.setTypeface(nintendoFont);

            holder.imgBrowseIcon = (ImageView) convertView.findViewById(R.id.imgBrowseIcon);

            //now that we have found the row, we can get the special layout
            holder.layoutPlaylist = (RelativeLayout) convertView.findViewById(R.id.layoutPlaylist);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        //look for which index is selected
        if (selectedIndex != -1 && position == selectedIndex)
        {
            holder.layoutPlaylist.setBackgroundResource(R.drawable.apptheme_list_pressed_holo_dark);
        }
        else
        {
            // Resource id 0 removes the background, which is needed because a recycled row may
            // still carry the highlight of another position.
            holder.layoutPlaylist.setBackgroundResource(0);
        }

        holder.txtPlaylist.setTag(position);
        holder.txtPlaylist.setText(allBrowsingOptions.get(position));

        // Labels must match these strings exactly, including case and spacing, to get a star icon.
        switch (allBrowsingOptions.get(position))
        {
            case "5 Star Songs":
                holder.imgBrowseIcon.setImageResource(R.drawable.five_star);
                break;
            case "4 Star Songs":
                holder.imgBrowseIcon.setImageResource(R.drawable.four_star);
                break;
            case "3 Star Songs":
                holder.imgBrowseIcon.setImageResource(R.drawable.three_star);
                break;
            case "2 Star Songs":
                holder.imgBrowseIcon.setImageResource(R.drawable.two_star);
                break;
            case "1 Star Songs":
                holder.imgBrowseIcon.setImageResource(R.drawable.one_star);
                break;
            default:
                //set the image to blank
                holder.imgBrowseIcon.setImageDrawable(null);
                break;
        }

        //return the modified layout
        return convertView;
    }

    static class ViewHolder
    {
        RelativeLayout layoutPlaylist;
        TextView txtPlaylist;
        ImageView imgBrowseIcon;
    }

    /**
     * Changing the shared index repaints only this adapter's list; other instances show it on
     * their next redraw.
     */
    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
        notifyDataSetChanged();
    }
}
