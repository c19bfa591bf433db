/*
 * Backs a reorderable, swipe-dismissable RecyclerView list of queued tracks and keeps
 * MusicService's playing and insert positions in step with edits made there. Rows are inflated and
 * bound here, and touching a row's handle passes its holder to the OnStartDragListener. Moves and
 * dismissals edit the shared list at once, while the service positions are only corrected in
 * onItemClear. onItemClear relies on onItemSelected having recorded the start position and queue
 * size for the same gesture. Taps and long presses record positions in static fields of
 * ManageQueue.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.ArrayList;
import java.util.Collections;

public class QueueArrayAdapter extends RecyclerView.Adapter<QueueArrayAdapter.ViewHolder> implements ItemTouchHelperAdapter {


    /**
     * Same list object the caller passed in, so every swap or removal made here is seen by the
     * caller.
     */
    private final ArrayList<Track> queue;
    private MusicService apMusicSrv;
    CustomDialogQueueClass.myOnClickListener queueDialogListener;
    Typeface nintendoFont;
    Activity context;
    private final OnStartDragListener mDragStartListener;

    public QueueArrayAdapter(ArrayList<Track> songs, MusicService apMusicSrv, CustomDialogQueueClass.myOnClickListener queueDialogListener, Activity context, OnStartDragListener dragStartListener){
        this.queue=songs;
        this.apMusicSrv=apMusicSrv;
        this.queueDialogListener=queueDialogListener;
        this.context=context;
        this.mDragStartListener = dragStartListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {



        // Only the playing row shows the button, as pause while playing and play otherwise; other
        // rows use INVISIBLE so the button's space stays in the layout.
        if (apMusicSrv.getPlayingPos()==position){
            holder.imgBtnPlay.setVisibility(View.VISIBLE);
            holder.txtPlaylist.setText( queue.get(position).getArtist() + " - " + queue.get(position).getTitle());
            if (apMusicSrv.isPlaying()){
                holder.imgBtnPlay.setImageDrawable(Jukebox.theme.getIconDrawable("tinypause"));
            }else{
                holder.imgBtnPlay.setImageDrawable(Jukebox.theme.getIconDrawable("tinyplay"));
            }

        }else{
            holder.imgBtnPlay.setVisibility(View.INVISIBLE);
            holder.txtPlaylist.setText( queue.get(position).getArtist() + " - " + queue.get(position).getTitle());
        }



        // Start a drag whenever the handle view is touched
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN starts the drag, and returning false leaves the touch
                // unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });

        // Colour is reset first because holders are recycled, then faded icon colour marks added
        // tracks, and the playing row's full icon colour is applied last so it wins when a track
        // is both.
        holder.txtPlaylist.setTextColor(Jukebox.theme.getPrimaryTextColor());
        if (queue.get(position).isAdded()){
            holder.txtPlaylist.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getIconColor(), 0.6f));
        }
        if (apMusicSrv.getPlayingPos()==position){
            holder.txtPlaylist.setTextColor(Jukebox.theme.getIconColor());
        }



        holder.imgBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles playback only; the button's icon changes when the row is bound again.
                if (apMusicSrv.isPlaying()){
                    apMusicSrv.pausePlayer();
                }
                else{
                    apMusicSrv.go();
                }
            }
        });

    }

    // this will dismiss and delete the selected song
    @Override
    public void onItemDismiss(int position) {
        // Only the list is edited here; onItemClear later sees the smaller size and corrects the
        // service's playing and insert positions.
        queue.remove(position);
        notifyItemRemoved(position);


    }

    // this will handle moving the song in the queue
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // A swap equals a one-place move when the positions are adjacent; for positions further
        // apart it exchanges the two tracks.
        Collections.swap(queue, fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }



    @Override
    public int getItemCount() {
        return queue.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder, View.OnLongClickListener{


        TextView txtPlaylist;
        ImageButton imgBtnPlay;
        ImageView handleView;


        /**
         * Start position and queue size captured in onItemSelected, compared in onItemClear to
         * tell a dismissal from a drag and to shift positions.
         */
        int beginningPosition;
        int beginningSize;



        public ViewHolder(View view){
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            txtPlaylist=(TextView)view.findViewById(R.id.txtPlaylist);
            imgBtnPlay=(ImageButton)view.findViewById(R.id.imgBtnPlay);
            handleView=(ImageView)view.findViewById(R.id.handle);

        }


        @Override
        public void onClick(View view) {

            // Records the tapped position for ManageQueue, then rebinds every row so the play
            // button and colours follow the current state.
            ManageQueue.clickedPosition = getAdapterPosition();

            // need to update the status of the imgBtnPlay
            notifyDataSetChanged();


        }




        @Override
        public boolean onLongClick(View view){

            // Stores the position and opens the queue dialog for that track; returning false
            // reports the long press as not consumed.
            ManageQueue.queueClickedPosition = getAdapterPosition();
            Track songClicked = queue.get(getAdapterPosition());


            CustomDialogQueueClass cdd=new CustomDialogQueueClass(context, songClicked,queueDialogListener);
            cdd.show();



            return false;
        }


        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));

            // Captured before any move or dismissal so onItemClear can compare against them.
            beginningPosition=getAdapterPosition();
            beginningSize = queue.size();
            System.out.println("Item touched... beginning position: "+ beginningPosition);
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, removing the selection highlight.
            itemView.setBackgroundColor(0);

            int newPosition=getAdapterPosition();
            int newSize = queue.size();

            // A changed size means the row was dismissed; an unchanged size means it was dragged.
            if(beginningSize != newSize){
                // beginning position- begins at 0
                // new insert position - begins at 0


                // playing position - is the location of the playing song (0 - x) in the queue

                // playing pointer begins at 0
                // inserting pointer begins at 0

                // if beginningPosition < insert position
                // newIP = IP - 1



                if(beginningPosition < apMusicSrv.getPlayingPos()){
                    // A track above the playing one was removed, so the playing one moved up:
                    // playing 3, remove row 1, playing becomes 2.
                    apMusicSrv.setPlayingPos(apMusicSrv.getPlayingPos() - 1);
                }else if (beginningPosition == apMusicSrv.getPlayingPos()){
                    // Example: playing 3 in a 4-track queue, row 3 removed leaves size 3, 3 < 3
                    // fails, so position 0 is played.
                    System.out.println("deleted the currently playing song.");

                    // the playing song was deleted, play the song now at its position (the first
                    // one when the last row was deleted)
                    apMusicSrv.playSongAtQueuePosition(beginningPosition < queue.size() ? beginningPosition : 0);

                    notifyDataSetChanged();
                }

                // The insert pointer shifts up when the removed row was before it or at it: insert
                // 4, remove row 2 or row 4, insert becomes 3.
                if (beginningPosition < apMusicSrv.getInsertPos() ){
                    apMusicSrv.setInsertPos(apMusicSrv.getInsertPos()-1);
                    System.out.println("bp<insPos: new IP: " + apMusicSrv.getInsertPos() + " PP: " + apMusicSrv.getPlayingPos());
                }else if(beginningPosition == apMusicSrv.getInsertPos()){
                    apMusicSrv.setInsertPos(apMusicSrv.getInsertPos()-1);
                    System.out.println("bp=insPos: new IP: " + apMusicSrv.getInsertPos() + " PP: " + apMusicSrv.getPlayingPos());
                }
                // bp>inspos nothing

                Jukebox.queueChanged=true;
                // Flags read outside this adapter to note the queue edit and refresh the subtitle.
                ManageQueue.setSubtitle=true;

            }else{

                System.out.println("PlayingPos: "+apMusicSrv.getPlayingPos());

                // Dragging the playing row moves the pointer with it; a row crossing downward past
                // it shifts it up one, upward past it shifts it down one. Example: playing 2, drag
                // row 0 to 4 gives 1; drag row 4 to 1 gives 3.
                if (beginningPosition==apMusicSrv.getPlayingPos()){
                    apMusicSrv.setPlayingPos(newPosition);
                }  else if (beginningPosition < apMusicSrv.getPlayingPos() && newPosition >= apMusicSrv.getPlayingPos()){
                    apMusicSrv.setPlayingPos(apMusicSrv.getPlayingPos()-1);
                }else if (beginningPosition > apMusicSrv.getPlayingPos() && newPosition <=apMusicSrv.getPlayingPos()){
                    apMusicSrv.setPlayingPos(apMusicSrv.getPlayingPos()+1);
                }
                System.out.println("New PlayingPos : "+ apMusicSrv.getPlayingPos());

                System.out.println("Beginning Position: " + beginningPosition + " - New Position: " + getAdapterPosition());

                // A drag that ends where it started does not mark the queue changed, though the
                // subtitle is still refreshed.
                if (beginningPosition!=newPosition){
                    Jukebox.queueChanged=true;
                }
                ManageQueue.setSubtitle=true;

            }
        }
    }


}
