/*
 * Lists playlist names and highlights at most one selected row with a pressed-state drawable. The
 * selection lives in a static field, so every instance shares it. setSelectedIndex updates it and
 * notifies the list, which runs getView again for the visible rows. Rows use the playlist_list_add
 * layout and the theme's primary text colour, cached through a ViewHolder tag.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistArrayAdapter2 extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> allPlaylists;
    private int selectedColor = Color.parseColor("#1b1b1b");
    /**
     * -1 means no selection, and constructing any instance resets it to -1 for all instances.
     */
    static int selectedIndex;

    public PlaylistArrayAdapter2(Context context, ArrayList<String> allPlaylists) {
        super(context, R.layout.playlist_list, allPlaylists);
        this.context = context;
        this.allPlaylists = allPlaylists;
        selectedIndex = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        if(convertView == null){
            convertView = inflater.inflate(
                    R.layout.playlist_list_add, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txtPlaylist = (TextView) convertView.findViewById(R.id.txtPlaylist);
            viewHolder.txtPlaylist.setTextColor(Jukebox.theme.getPrimaryTextColor());
            viewHolder.imgBrowseIcon = (ImageView) convertView.findViewById(R.id.imgBrowseIcon);
            viewHolder.layoutPlaylist = (RelativeLayout) convertView.findViewById(R.id.layoutPlaylist);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The else branch must clear the background with resource 0, or a recycled row that was
        // selected would keep its highlight at a new position.
        if(selectedIndex != -1 && position == selectedIndex)
        {
            viewHolder.layoutPlaylist.setBackgroundResource(R.drawable.apptheme_list_pressed_holo_dark);
        }
        else
        {
            viewHolder.layoutPlaylist.setBackgroundResource(0);
        }

        // Setting all values in listview
        viewHolder.txtPlaylist.setTag(position);
        viewHolder.txtPlaylist.setText(allPlaylists.get(position));

        return convertView;
    }

    /**
     * Passing -1, or any index outside the list, leaves no row highlighted.
     */
    public void setSelectedIndex(int ind)
    {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView txtPlaylist;
        ImageView imgBrowseIcon;
        RelativeLayout layoutPlaylist;
    }
}
