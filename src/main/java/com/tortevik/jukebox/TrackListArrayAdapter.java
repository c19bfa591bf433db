/*
 * Backs a track list whose entries are either real tracks or two sentinel header rows, marked by
 * the paths "JBP-ALBUMS" and "JBP-SIMILAR". Each kind is inflated from its own layout and tagged
 * with its kind on a view holder. Track rows show title, artist, an optional play count, rank or
 * rating text, a star image, and album art looked up by album name in the shared
 * Jukebox.memoryCache. On a cache miss, a BitmapWorkerTask reads the embedded ID3v2 image off the
 * UI thread, and an AsyncDrawable placed in the ImageView links the view to its task so recycled
 * views cancel stale loads and ignore late results. It also implements SectionIndexer with a
 * first-letter index for fast scrolling.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackListArrayAdapter extends ArrayAdapter<Track> implements SectionIndexer
{    
    private final Context context;
    private final ArrayList<Track> allTracks;
    private boolean showPlays;
    private boolean showRank;
    private boolean showRating;
    
    private boolean alphabetIndex;
    
    /**
     * Maps an uppercase first letter to the position of the first track whose title starts with
     * it; sections holds those keys sorted, and getPositionForSection reads through both.
     */
    HashMap<String, Integer> alphaIndexer;
    String[] sections;
    
    Typeface nintendoFont = null;
    
    /**
     * Shown inside the AsyncDrawable while a track's art is still loading.
     */
    private Bitmap mPlaceholderBitmap;
    
    public TrackListArrayAdapter(Context context, ArrayList<Track> values, boolean showTrackPlays, boolean showTrackRank, boolean showTrackRating, Bitmap placeholderBitmap, boolean alphabetIndex)
    {
        super(context, R.layout.track_list, values);
        this.context= context;
        this.allTracks = values;
        this.showPlays = showTrackPlays;
        this.showRank = showTrackRank;
        this.showRating = showTrackRating;
        this.alphabetIndex = alphabetIndex;
        this.mPlaceholderBitmap = placeholderBitmap;
        
        this.nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
        
        // Builds an initial index from the titles in list order, keeping only the first position
        // per letter. For titles "apple", "Banana", "avocado" at 0, 1, 2 this gives A to 0, B to 1
        // and sections ["A", "B"]. Empty titles are skipped.
        alphaIndexer = new HashMap<String, Integer>();
        int size = values.size();
        for ( int x = 0; x < size; x++ )
        {
            String title = values.get(x).getTitle();
            if(title.length() > 0)
            {
                String ch = title.substring( 0, 1 );
                ch = ch.toUpperCase();           

                if ( !alphaIndexer.containsKey(ch ) )
                alphaIndexer.put(ch, x);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        ArrayList<String> sectionList = new ArrayList<String>( sectionLetters );

        // Sorting matters because the section indexes passed to getPositionForSection are
        // positions in this sorted array.
        Collections.sort( sectionList );

        sections = new String[sectionList.size()];

        sections = sectionList.toArray(sections);


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = new ViewHolder();
        String itemType;
        
        // The path doubles as a row kind marker: the two sentinel values select header rows, and
        // any other path is a real track.
        if(allTracks.get(position).getPath().equals("JBP-ALBUMS"))
        {
            itemType = "album";
        }
        else if(allTracks.get(position).getPath().equals("JBP-SIMILAR"))
        {
            itemType = "similar";
        }
        else
        {
            itemType = "track";
        }
        
        if(convertView != null)
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // A recycled view is reused only if it was built for the same row kind. A header view has
        // no title, artist or rating views, so reusing it for a track, or the reverse, would leave
        // holder fields null.
        if(convertView == null || !holder.type.equals(itemType))
        {
            holder = new ViewHolder();
            
            // Album and similar-artist headers share one layout; only the text filled in later
            // differs.
            if(itemType.equals("album"))
            {
                convertView = inflater.inflate(R.layout.header_albums_list, parent, false);
                holder.txtAlbum = (TextView) convertView.findViewById(R.id.txtHeader);
                holder.imgArrowIcon = (ImageView) convertView.findViewById(R.id.imgAddIcon);                
                holder.txtAlbum.setTypeface(this.nintendoFont);
                holder.txtAlbum.setTextColor(Jukebox.theme.getPrimaryTextColor());
            }            
            else if(itemType.equals("similar"))
            {
                convertView = inflater.inflate(R.layout.header_albums_list, parent, false);
                holder.txtAlbum = (TextView) convertView.findViewById(R.id.txtHeader);
                holder.imgArrowIcon = (ImageView) convertView.findViewById(R.id.imgAddIcon);                
                holder.txtAlbum.setTypeface(this.nintendoFont);
                holder.txtAlbum.setTextColor(Jukebox.theme.getPrimaryTextColor());
            }
            else
            {
                // The rank layout is the only one with txtRank. It is chosen whenever either rank
                // or rating text is wanted, since both are shown in that same view.
                if(showRank || showRating)
                {
                    convertView = inflater.inflate(R.layout.track_list_rank, parent, false);
                    holder.txtRank = (TextView) convertView.findViewById(R.id.txtRank);
                    holder.txtRank.setTextColor(Jukebox.theme.getSecondaryTextColor());
                    holder.txtRank.setTypeface(this.nintendoFont);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.track_list, parent, false);
                }

                holder.txtTitle = (TextView) convertView.findViewById(R.id.tracktitle);
                holder.txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
                holder.txtTitle.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
                holder.txtTitle.setTypeface(this.nintendoFont);

                holder.txtArtist = (TextView) convertView.findViewById(R.id.trackartist);
                holder.txtArtist.setTextColor(Jukebox.theme.getSecondaryTextColor());
                holder.txtArtist.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);  
                holder.txtArtist.setTypeface(this.nintendoFont);

                holder.imageView = (ImageView) convertView.findViewById(R.id.albumart);

                holder.txtPlayCount = (TextView) convertView.findViewById(R.id.txtPlayCount);                    
                holder.txtPlayCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
                holder.txtPlayCount.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY); 
                holder.txtPlayCount.setTypeface(this.nintendoFont);

                holder.imgRating = (ImageView) convertView.findViewById(R.id.imgRating);
            }

            // Stores the kind on the holder so the next recycle check above can compare it.
            holder.type = itemType;
            convertView.setTag(holder);
        }
        
        if(itemType.equals("album"))
        {
            Track mTrack = allTracks.get(position);
            // For the albums header, the sentinel track's play count carries the number shown, so
            // a count of 7 displays "Albums (7)".
            holder.txtAlbum.setText("Albums (" + mTrack.getPlayCount() + ")");
            holder.imgArrowIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), Jukebox.theme.getIconArrow(), null));
            holder.imgArrowIcon.setVisibility(View.VISIBLE);
        }
        else if(itemType.equals("similar"))
        {
            Track mTrack = allTracks.get(position);
            System.out.println("SA Title: " + mTrack.getTitle());
            // A similar-artists sentinel titled "error" shows its artist field as the message.
            // Otherwise the text follows the global search state, and the found and limit counts
            // appear only once that state is "DONE".
            if(mTrack.getTitle().equals("error"))
            {
                holder.txtAlbum.setText(mTrack.getArtist());
            }
            else
            {
                if(!Jukebox.similarArtistsState.equals("DONE"))
                {
                    holder.txtAlbum.setText("Searching for similar artists...");
                }
                else
                {
                    holder.txtAlbum.setText("Similar Artists (" + Jukebox.similarArtistsCount + "/" + Jukebox.similarArtistsLimit + ")");
                    holder.imgArrowIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), Jukebox.theme.getIconArrow(), null));
                    holder.imgArrowIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            holder.txtTitle.setTag(Integer.valueOf(position));

            Track mTrack = allTracks.get(position);
            // An empty title falls back to the file name of the path, so "/music/a/song.mp3"
            // displays "song.mp3".
            if(mTrack.getTitle().equals(""))
                {
                    File mFile = new File(mTrack.getPath());
                    holder.txtTitle.setText(mFile.getName());
                }
                else
                {
                    holder.txtTitle.setText(allTracks.get(position).getTitle());
                }

                holder.txtArtist.setText(allTracks.get(position).getArtist());

                if(showPlays)
                {
                    holder.txtPlayCount.setText("Plays: " + String.valueOf(allTracks.get(position).getPlayCount()));
                    holder.txtPlayCount.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.txtPlayCount.setVisibility(View.INVISIBLE);
                }

                // When both flags are set the rating block runs second, so the rank view ends up
                // showing the rating rather than the position.
                if(showRank)
                {
                    holder.txtRank.setVisibility(View.VISIBLE);
                    // Rank is one-based: position 0 shows "1".
                    holder.txtRank.setText(String.valueOf(position + 1));
                }

                if(showRating)
                {
                    holder.txtRank.setVisibility(View.VISIBLE);
                    holder.txtRank.setText(String.valueOf(allTracks.get(position).getRating()));
                }

                // Visibility is reset first because a recycled view may have been hidden by an
                // earlier row with rating 0.
                holder.imgRating.setVisibility(View.VISIBLE);
                
                switch(mTrack.getRating())
                {
                    case 0: 
                        holder.imgRating.setVisibility(View.INVISIBLE);                  
                        break;
                    case 1:
                        holder.imgRating.setImageResource(R.drawable.one_star);
                        break;
                    case 2:
                        holder.imgRating.setImageResource(R.drawable.two_star);
                        break;
                    case 3:
                        holder.imgRating.setImageResource(R.drawable.three_star);
                        break;
                    case 4:
                        holder.imgRating.setImageResource(R.drawable.four_star);
                        break;
                    case 5:
                        holder.imgRating.setImageResource(R.drawable.five_star);
                        break;            
                }
                
                String path = allTracks.get(position).getPath();
                String album = allTracks.get(position).getAlbum();
                
                // Art is cached by album name, so every track from the same album shares one
                // bitmap once any of them has loaded.
                Bitmap bitmap = getBitmapFromMemCache(album);

                if (bitmap != null) 
                {
                    holder.imageView.setImageBitmap(bitmap);
                } 
                else
                {
                    // A new load starts only if the view has no task running for this same path; a
                    // task for a different path is cancelled first.
                    if (cancelPotentialWork(path, holder.imageView))
                    {
                        final BitmapWorkerTask task = new BitmapWorkerTask(holder.imageView);
                        // The placeholder drawable is what links the ImageView to its task, so
                        // later calls to getBitmapWorkerTask on this view find it.
                        final AsyncDrawable asyncDrawable = new AsyncDrawable(Jukebox.jukeboxResources, mPlaceholderBitmap, task);
                        holder.imageView.setImageDrawable(asyncDrawable);
                        // params[0] is the file path read for the ID3 tag and params[1] is the
                        // album used as the cache key.
                        task.execute(path, album);
                    } 
                }       
                
        }
        
        return convertView;
    }
    
    public void showRating(int rating)
    {
        
    }

    public int getCount() 
    {
        return allTracks.size();
    }

    public Track getItem(int position) 
    {
        return allTracks.get(position);
    }

    /**
     * Keeps the first bitmap stored for a key; a later bitmap for the same album is not stored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
    {
        if (getBitmapFromMemCache(key) == null) 
        {
            Jukebox.memoryCache.put(key, bitmap);            
        }
    }

    public Bitmap getBitmapFromMemCache(String key) 
    {
        return Jukebox.memoryCache.get(key);
    }

    /**
     * Caches a row's child views and its kind; only the fields for that kind's layout are set, and
     * the others stay null.
     */
    static class ViewHolder
    {
        TextView txtTitle;
        TextView txtArtist;
        TextView txtPlayCount;
        TextView txtRank;
        TextView txtAlbum;
        ImageView imgRating;
        ImageView imageView;
        ImageView imgArrowIcon;

        String type;
    }

    /**
     * Loads a track's embedded album image on a background thread and hands it to the ImageView
     * only if that view is still waiting on this task.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> 
    {
        /**
         * path is set only when the background work begins, so cancelPotentialWork sees null until
         * then and treats the task as replaceable.
         */
        private String path = null;
        private String album = null;
        /**
         * Held weakly so a pending task does not keep a scrolled-away view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
            
        }

        
        @Override
        protected Bitmap doInBackground(String... params)
        {
            path = params[0];
            album = params[1];
            Bitmap bm=null;
            byte[] imageData = null;
            
            try
            {
                Mp3File mp3file = new Mp3File(params[0], false);
                // Only ID3v2 tags are read for art; files without one, or that fail to parse,
                // leave imageData null and yield no bitmap.
                if(mp3file.hasId3v2Tag())
                {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    imageData = id3v2Tag.getAlbumImage();

                }
            }
            catch (UnsupportedTagException ex)
            {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (InvalidDataException ex)
            {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (IOException ex)
            {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            if (imageData != null)
            {
                try
                {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
                    // decodeStream returns null for bytes it cannot decode, and such results are
                    // not cached.
                    bm = BitmapFactory.decodeStream(inputStream);
                    if(bm != null)
                    {
                        addBitmapToMemoryCache(album, bm);
                    }
                }
                catch(OutOfMemoryError e)
                {
                    // An out-of-memory error while decoding is caught here, so the task returns no
                    // bitmap and the row keeps its placeholder.
                    System.out.println("Out of Memory Error");
                    bm = null;
                }
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task drops its result. Otherwise the bitmap is applied only if the view
            // still carries this task's AsyncDrawable, so a recycled view that has since started
            // another load is left alone.
            if(imageViewReference != null && bitmap != null)
            {
                if (isCancelled()) {
                  bitmap = null;
                }
                
                if (imageViewReference != null && bitmap != null)
                {
                    final ImageView imageView = imageViewReference.get();
                    final BitmapWorkerTask bitmapWorkerTask =
                        TrackListArrayAdapter.getBitmapWorkerTask(imageView);
                    if (this == bitmapWorkerTask && imageView != null) 
                    {
                        imageView.setImageBitmap(bitmap);                        
                    }
                }
            }
        }
    }

    /**
     * Placeholder drawable that also carries a weak reference to the task loading the real image,
     * so a view can be asked which load it is waiting on.
     */
    static class AsyncDrawable extends BitmapDrawable 
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns true when the caller should start a new load for path in imageView: either no task
     * is attached, or the attached one was for another path and has been cancelled.
     */
    public static boolean cancelPotentialWork(String path, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) 
        {
            final String bitmapPath = bitmapWorkerTask.path;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapPath == null || !bitmapPath.equals(path))
            {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } 
            else
            {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns the task linked to imageView through its AsyncDrawable, or null for a null view, any
     * other drawable, or a task already collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) 
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    /**
     * Tells attached views that the current data is no longer valid.
     */
    public void invalidateData()
    {
        this.notifyDataSetInvalidated();       
    }
    
    /**
     * Empties the index; afterwards getSections returns an empty array unless alphabetIndex
     * rebuilds it.
     */
    public void deleteSections()
    {
        sections = new String[]{};
        alphaIndexer = new HashMap<String, Integer>();          
    }

    /**
     * With alphabetIndex set, rebuilds the index from the current titles on every call; otherwise
     * returns whatever index is already stored.
     */
    public Object[] getSections()
    {
        if(alphabetIndex)
        {
            alphaIndexer = new HashMap<String, Integer>();
            int size = allTracks.size();
            for ( int x = 0; x < size; x++ )
            {
                String s = allTracks.get(x).getTitle();
                if(s.length() > 0)
                {
                    String ch = s.substring( 0, 1 );
                    ch = ch.toUpperCase();
                    if ( !alphaIndexer.containsKey( ch ) )
                    {
                        int idx = x;
                        // Any title starting with a digit is grouped under one "0-9" section that
                        // jumps to position 0. It sorts before the letters because '0' precedes
                        // 'A'.
                        if(isInteger(ch))
                        {
                            ch = "0-9";
                            idx = 0;

                            alphaIndexer.put(ch, idx);
                        }
                        else
                        {
                            // Only first characters containing an uppercase A to Z get a section,
                            // so titles starting with punctuation or other scripts have none.
                            if(ch.matches(".*[A-Z].*"))
                            {
                               alphaIndexer.put(ch, idx);                         
                            }
                        }
                    }         
                }
            }

            Set<String> sectionLetters = alphaIndexer.keySet();

            ArrayList<String> sectionList = new ArrayList<String>( sectionLetters );

            Collections.sort( sectionList );

            // Example: titles "3 Doors", "abc", "Bee" give sections ["0-9", "A", "B"], mapped to
            // positions 0, 1 and 2.
            sections = new String[sectionList.size()];


            sections = sectionList.toArray(sections);
        }
        return sections;    
    }




    /**
     * True for an optional leading minus followed by one or more ASCII digits: "-12" and "7" pass,
     * while "", "-" and null do not.
     */
    public static boolean isInteger(String str) 
    {
        boolean isInteger = false;
        if(str != null)
        {
            int strlen = str.length();
            if(strlen != 0)
            {
                int i = 0;
                int len = str.length();
                
                if (str.charAt(0) == '-') 
                {
                    if (len == 1)
                    {
                        return isInteger;
                    }
                    i = 1;
                }
                for (; i < len; i++)
                {
                    char c = str.charAt(i);
                    if (c < '0' || c > '9')
                    {
                        return isInteger;
                    }
                }
                isInteger = true;
            }
        }
        return isInteger;
    }


    public int getPositionForSection(int section) 
    {
        int pos;
        // A section index past the end falls back to position 0. For sections ["0-9", "A", "B"],
        // section 1 returns the position stored under "A".
        if(sections != null && section <= sections.length-1)
        {
            pos = alphaIndexer.get(sections[section]);
        }
        else
        {
            pos = 0;
        }

        return pos;
    }

    /**
     * Every position reports section 0.
     */
    public int getSectionForPosition(int pos) 
    {
      return 0;
    }
    
    /**
     * Replaces the placeholder used for loads started after this call.
     */
    public void setmPlaceholderBitmap(Bitmap mPlaceholderBitmap)
    {        
      this.mPlaceholderBitmap = mPlaceholderBitmap;
    }    
    
    /**
     * Rows titled "error", and a similar-artists header with play count 0, cannot be clicked.
     */
    @Override
    public boolean isEnabled(int pos) 
    {        
        return !allTracks.get(pos).getTitle().equals("error") &&
                 !(allTracks.get(pos).getPath().equals("JBP-SIMILAR") &&
                    allTracks.get(pos).getPlayCount() == 0);
    }
}
