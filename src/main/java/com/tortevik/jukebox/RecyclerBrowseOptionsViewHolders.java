/*
 * Holds the text view of one browse-option row; each bind sets its text and header colour and
 * replaces the row's click listener with one that reports the bound string.
 */
package com.tortevik.jukebox;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class RecyclerBrowseOptionsViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView txtBrowseOption;

    public RecyclerBrowseOptionsViewHolders(View itemView) {
        super(itemView);
        // This listener is replaced in bind, so the empty onClick only runs for a holder that was
        // never bound.
        itemView.setOnClickListener(this);

        txtBrowseOption = (TextView)itemView.findViewById(R.id.txtBrowseOption);
    }

    // clicks are handled by the listener set in bind()
    @Override
    public void onClick(View view) {

    }

    public void bind(final String item, final RecyclerBrowseOptionsAdapter.browseOptionClick listener) {

        txtBrowseOption.setText(item);
        txtBrowseOption.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());


        // A new listener per bind makes a recycled holder report its current item, not an earlier
        // one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pass the selected option on to the listener
                listener.onBrowseOptionClick(item);

            }
        });

    }
}
