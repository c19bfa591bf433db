/*
 * Adapts a plain list of genre strings into rows with a single text view, inflating the genre_list
 * layout only when no row is recycled and keeping the text view in a ViewHolder tag so a reused
 * row just gets new text.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GenreListArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<String> allGenres;
	public GenreListArrayAdapter(Context context, ArrayList<String> allGenres ) {
        super(context, R.layout.genre_list, allGenres);
        this.context = context;
        this.allGenres = allGenres;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.genre_list, parent, false);
			holder = new ViewHolder();
			holder.txtGenre =(TextView) convertView.findViewById(R.id.txtGenre);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtGenre.setTag(position);

		holder.txtGenre.setText(allGenres.get(position));

		return convertView;
	}

	/**************************************************************/
	static class ViewHolder {
		TextView txtGenre;
	}
	/**************************************************************/
} // END CLASS - GENRE LIST ARRAY ADAPTER
