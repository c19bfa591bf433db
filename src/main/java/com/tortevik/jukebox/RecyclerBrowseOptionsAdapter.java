/*
 * Shows a list of strings, one per row, and binds each row through
 * RecyclerBrowseOptionsViewHolders.bind so a tap hands that row's string to the browseOptionClick
 * listener given at construction.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RecyclerBrowseOptionsAdapter extends RecyclerView.Adapter<RecyclerBrowseOptionsViewHolders>{

    private List<String> itemList;
    private Context context;
    browseOptionClick myListener;


    public RecyclerBrowseOptionsAdapter(Context context, browseOptionClick myListener, List<String> itemList) {
        this.itemList = itemList;
        this.context = context;
        this.myListener=myListener;
    }

    @Override
    public RecyclerBrowseOptionsViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout parameters on the row's root are not resolved
        // against the RecyclerView.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list, null);
        return new RecyclerBrowseOptionsViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerBrowseOptionsViewHolders holder, int position) {
        holder.bind(itemList.get(position), myListener);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    /**
     * Receives the exact string of the tapped row.
     */
    public interface browseOptionClick{
        public void onBrowseOptionClick(String selectedOption);
    }
}
