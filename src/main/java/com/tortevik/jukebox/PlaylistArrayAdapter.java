/*
 * Shows a list of playlist names, one TextView per row, drawn in the Avenir font loaded from the
 * app's assets. getView inflates ap_playlist_list rows itself and caches the TextView in a
 * ViewHolder stored as the row's tag, so recycled rows skip the lookup.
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

public class PlaylistArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> allPlaylists;
    Typeface nintendoFont;

    public PlaylistArrayAdapter(Context context, ArrayList<String> allPlaylists) {
        super(context, R.layout.track_list, allPlaylists);
        this.context = context;
        this.allPlaylists = allPlaylists;
        // The typeface is loaded once per adapter and shared by every row it creates.
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available; only new rows get the font set,
        // and recycled rows keep it.
        if(convertView == null){
            convertView = inflater.inflate(
                    R.layout.ap_playlist_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txtPlaylist = (TextView) convertView.findViewById(R.id.txtPlaylist);
            viewHolder.txtPlaylist.setTypeface(nintendoFont);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Setting all values in listview
        viewHolder.txtPlaylist.setTag(position);
        viewHolder.txtPlaylist.setText(allPlaylists.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView txtPlaylist;
    }
}
