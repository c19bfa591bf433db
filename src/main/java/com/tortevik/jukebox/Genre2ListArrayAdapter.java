/*
 * Adapts a list of Genre objects into rows showing the genre name with its artist and song counts,
 * and supplies a fast-scroll index built from the genres' first letters. getView inflates one
 * layout and keeps the three text views in a ViewHolder tagged on the row, so a recycled row only
 * has its texts reset. getSections fills alphaIndexer and sections, which getPositionForSection
 * reads, so getSections must be called first.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class Genre2ListArrayAdapter extends ArrayAdapter<Genre> implements SectionIndexer{

	private final Context context;

	private final ArrayList<Genre> allGenres;

    private MyDBHandler dbHandler;
	private boolean showPlays;
	/**
	 * Maps each section label to the position it jumps to, and is replaced on every getSections
	 * call.
	 */
	HashMap<String, Integer> alphaIndexer; // listview attribute
	String[] sections;	// listview attribute

	private boolean showRank = false;
	Typeface nintendoFont;


	public Genre2ListArrayAdapter(Context context, ArrayList<Genre> allGenres ) {
        super(context, R.layout.genre_list_relative, allGenres);
        this.context = context;
        this.allGenres = allGenres;
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");

		dbHandler = new MyDBHandler(context, null, null, 1);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;

		// Styling is applied only when a row is first inflated, and recycled rows keep it.
		if (convertView == null) {

            convertView = inflater.inflate(R.layout.genre_list_relative,
                    parent, false);
            holder = new ViewHolder();
            holder.txtGenre = (TextView) convertView
                    .findViewById(R.id.txtGenre);
            holder.txtGenre.setTextColor(
                    Jukebox.theme.getPrimaryTextColor());
            holder.txtGenre.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
            holder.txtGenre.setTypeface(nintendoFont);

            holder.txtArtistCount = (TextView) convertView
                    .findViewById(R.id.txtArtistCount);
            holder.txtArtistCount.setTextColor(
                    Jukebox.theme.getSecondaryTextColor());
            holder.txtArtistCount.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
            holder.txtArtistCount.setTypeface(nintendoFont);

            holder.txtTrackCount = (TextView) convertView
                    .findViewById(R.id.txtTrackCount);
            holder.txtTrackCount.setTextColor(
                    Jukebox.theme.getSecondaryTextColor());
            holder.txtTrackCount.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
            holder.txtTrackCount.setTypeface(nintendoFont);

            convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        holder.txtGenre.setTag(position);
		// Blank genres, including whitespace-only ones, show a fixed label, while all other genres
		// are shown as stored, without trimming.
		if(allGenres.get(position).getGenre().trim().equals("")) {
            holder.txtGenre.setText("<Genre tag not set>");
        }
		else {
            holder.txtGenre.setText(allGenres.get(position).getGenre());
        }
        holder.txtArtistCount.setText("Artists: " + allGenres.get(position).getCount());
        holder.txtTrackCount.setText("Songs:  " + allGenres.get(position).getTrackCount());


        return convertView;
	}

	/**************************************************************/
	static class ViewHolder {
		TextView txtGenre;
        TextView txtArtistCount;
        TextView txtTrackCount;
	}
	/**************************************************************/
	public void invalidateData() {
		this.notifyDataSetInvalidated();
	}
	/**************************************************************/
    @Override
    public Object[] getSections() {

		alphaIndexer = new HashMap<String, Integer>();
        // loop through the list and add each new letter to the hashmap
        final int size = allGenres.size();

        for (int x = 0; x < size; x++) {
            String s = allGenres.get(x).getGenre();

            // Unlike the blank check in getView, the name is not trimmed here, so a genre starting
            // with a space yields a space character that matches neither test below and gets no
            // section.
            if (s.length() > 0) {
                String ch = s.substring(0, 1);
                ch = ch.toUpperCase();

                if (!alphaIndexer.containsKey(ch)) {
                    int index = x;

                    // As ch is a single character, this is true only for a digit, and every digit
                    // genre maps to the shared "0-9" label at position 0.
                    if (isInteger(ch)) {
                        ch = "0-9";
                        index = 0;
                        alphaIndexer.put(ch, index);
                    }
                    else {
                        // Only A to Z pass after upper-casing, and the first position wins because
                        // the containsKey check above skips later genres with the same letter.
                        if (ch.matches(".*[A-Z].*")) {
                            System.out.println(s + " is A-Z");
                            alphaIndexer.put(ch, index);
                        }
                    }
                }
            }
        }

        // set the keys
        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // "0-9" sorts ahead of the letters; for example, genres Rock, 80s, Jazz and rap at
        // positions 0 to 3 give [0-9, J, R], mapped to 0, 2 and 0.
        Collections.sort(sectionList);

        // create an array from the sorted list
        sections = new String[sectionList.size()];

        sections = sectionList.toArray(sections);

        System.out.println("getSections");
        return sections;
	} // END METHOD - get Sections
	/**************************************************************/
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

	        if (c <'0'|| c>'9') {
	            return false;
	        }
	    }
	    return true;
	} // END METHOD - isInteger
	/**************************************************************/
	@Override
	public int getPositionForSection(int section) {

		// Before getSections has run, or past the last section, this returns 0.
		if(sections != null && section <= sections.length-1) {
			return alphaIndexer.get(sections[section]);
		}
		else {
			return 0;
		}
	} // END METHOD - getPositionForSection
	/**************************************************************/
	@Override
    public int getSectionForPosition(int position) {

        return 0;
    }
	/**************************************************************/
} // END CLASS - GENRE LIST ARRAY ADAPTER
