/*
 * Shows Playlist objects as rows with the name, a "Songs: n" count and a button that flags a
 * playlist dialog, and supplies SectionIndexer data for fast scrolling. getSections scans the
 * list, maps each first letter to the first position with that letter, and gives all digit-led
 * names one "0-9" section at position 0. getPositionForSection then looks positions up in that
 * map, so it returns 0 until getSections has run. Row views are built once and cached in a
 * ViewHolder tag, and the button reports taps through static Jukebox fields instead of a callback.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PlaylistListArrayAdapter extends ArrayAdapter<Playlist> implements SectionIndexer {
    private final Context context;
    private final ArrayList<Playlist> allPlaylists;
    Typeface nintendoFont;
    /**
     * Filled by getSections with section key to list position.
     */
    HashMap<String, Integer> alphaIndexer;
    /**
     * Sorted keys of alphaIndexer; null until getSections runs.
     */
    String[] sections;
    private MyDBHandler dbHandler;

    public PlaylistListArrayAdapter(Context context, ArrayList<Playlist> allPlaylists) {
        super(context, R.layout.playlist_list_relative, allPlaylists);
        this.context = context;
        this.allPlaylists = allPlaylists;
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
        dbHandler = new MyDBHandler(context, null, null, 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder viewHolder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.playlist_list_relative, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txtPlaylist = (TextView) convertView.findViewById(R.id.txtPlaylist);
            viewHolder.txtPlaylist.setTextColor(Jukebox.theme.getPrimaryTextColor());
            viewHolder.txtPlaylist.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
            viewHolder.txtPlaylist.setTypeface(nintendoFont);
            viewHolder.txtTrackCount = (TextView) convertView.findViewById(R.id.txtTrackCount);
            viewHolder.txtTrackCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
            viewHolder.txtTrackCount.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
            viewHolder.txtTrackCount.setTypeface(nintendoFont);
            viewHolder.imgbtnPlaylistDialog = (ImageButton) convertView.findViewById(R.id.imgbtnPlaylistDialog);
            viewHolder.imgbtnPlaylistDialog.setImageDrawable(Jukebox.theme.getIconDrawable("playlistDialog"));
            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Setting all values in listview
        viewHolder.txtPlaylist.setTag(position);
        // A name that is empty after trimming, such as "  ", is shown as a placeholder instead of
        // a blank row.
        if(allPlaylists.get(position).getPlaylist().trim().equals("")) {
            viewHolder.txtPlaylist.setText("<Playlist name not set>");
        }else {
            viewHolder.txtPlaylist.setText(allPlaylists.get(position).getPlaylist());
        }
        viewHolder.txtTrackCount.setText("Songs: " + allPlaylists.get(position).getCount());
        // The listener is replaced on every bind, so a recycled row reports the playlist now at
        // its position; the tap only sets Jukebox.clickedPlaylistName and
        // Jukebox.showPlaylistDialog.
        viewHolder.imgbtnPlaylistDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Jukebox.clickedPlaylistName = allPlaylists.get(position).getPlaylist();
                Jukebox.showPlaylistDialog = true;
                System.out.println("Click! " + allPlaylists.get(position));
            }
        });

        return convertView;
    }

    /**
     * Calls notifyDataSetInvalidated, which tells the list that the data is no longer valid rather
     * than merely changed.
     */
    public void invalidateData() {
        notifyDataSetInvalidated();
    }

    @Override
    public Object[] getSections() {
        alphaIndexer = new HashMap<String, Integer>();
        int size = allPlaylists.size();
        for (int x = 0; x < size; x++) {
            String s = allPlaylists.get(x).getPlaylist();

            // Empty names are skipped. Example: for "abba", "Zed", "7 Days", "apex", the scan maps
            // "A" to 0, "Z" to 1 and "0-9" to 0, and "apex" adds nothing because "A" is already
            // present.
            if(s.length() > 0) {
                // get the first letter of the playlist name
                String ch = s.substring(0, 1);

                // convert to uppercase otherwise lowercase a -z will be sorted
                // after upper A-Z
                ch = ch.toUpperCase();

                // put only if the key does not exist
                if (!alphaIndexer.containsKey(ch)) {
                    int index = x;
                    if (isInteger(ch)) {
                        // All digits share the "0-9" section, which points at position 0
                        ch = "0-9";
                        index = 0;
                        alphaIndexer.put(ch, index);
                    } else if (ch.matches(".*[A-Z].*")) {
                        alphaIndexer.put(ch, index);
                    }
                }
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Natural string order puts "0-9" before the letters, since '0' sorts before 'A'.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sections = sectionList.toArray(sections);

        return sections;
    }

    /**
     * Accepts an optional leading minus followed only by digits 0-9, so null, "" and "-" on its
     * own return false. Here it only sees one character, so it reports whether that character is a
     * digit.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns 0 before getSections has run or when section is past the last index.
        if (this.sections == null || section > this.sections.length-1) {
            return 0;
        }
        return alphaIndexer.get(this.sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    static class ViewHolder {
        ImageButton imgbtnPlaylistDialog;
        TextView txtPlaylist;
        TextView txtTrackCount;
    }
}
