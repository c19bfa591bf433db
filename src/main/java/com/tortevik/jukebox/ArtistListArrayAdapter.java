/*
 * Supplies the rows of an artist list, choosing a row kind from each Artist: rows not on the
 * device, plus three rows marked by sentinel strings in getLastPlayed(), use a header layout, and
 * all others use a full artist row. Full rows show name, song count, optional plays, rank or
 * rating, and a picture taken from the shared Jukebox.artistCache or decoded from database bytes
 * on a BitmapWorkerTask. An AsyncDrawable ties the placeholder image to its task, so a recycled
 * ImageView can cancel a stale load and a finished task writes only into a view still attached to
 * it. getSections builds the letter index that getPositionForSection then reads, so it must run
 * first.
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

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ArtistListArrayAdapter extends ArrayAdapter<Artist> implements SectionIndexer
{

    private final Context context;
    /**
     * The same list object handed to the superclass; getView, getSections and isEnabled index into
     * it directly, so positions here match the adapter's positions.
     */
    private final ArrayList<Artist> allArtists;
    private boolean showPlays;
    private boolean showRank;
    private boolean showRating;
    /**
     * Opened once per adapter; background tasks reuse it to read picture bytes.
     */
    private MyDBHandler dbHandler;
    private Bitmap placeholderBitmap;
    /**
     * First-letter section mapped to the first list position whose artist starts with it; filled
     * by getSections and read by getPositionForSection.
     */
    HashMap<String, Integer> alphaIndexer;
    /**
     * Sorted keys of alphaIndexer; stays null until getSections runs with neither rank nor rating
     * shown.
     */
    String[] sections;
    Typeface nintendoFont;

    //pass in the artist list
    public ArtistListArrayAdapter(Context context, ArrayList<Artist> values, boolean showPlays, boolean showRank, boolean showRating, Bitmap placeholderBitmap)
    {
        super(context, R.layout.artist_list_relative, values);
        this.context = context;
        this.showPlays = showPlays;
        allArtists = values;
        this.showRank = showRank;
        this.showRating = showRating;
        dbHandler = new MyDBHandler(context, null, null, 1);
        this.placeholderBitmap = placeholderBitmap;
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        //tells us to get a layout for the row
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = new ViewHolder();

        String type;

        // The on-device check comes first, so an artist not on the device is always a NotOnDevice
        // row whatever its last-played value holds.
        if (!allArtists.get(position).isOnDevice())
            type = "NotOnDevice";
        else
        {
            if (allArtists.get(position).getLastPlayed().equals("OnDeviceHeader"))
                type = "OnDeviceHeader";
            else if (allArtists.get(position).getLastPlayed().equals("NotOnDeviceHeader"))
                type = "NotOnDeviceHeader";
            else if (allArtists.get(position).getLastPlayed().equals("AddAllItem"))
                type = "AddAllItem";
            else
                type = "Normal";
        }

        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();

        // Header-layout rows lack the artist views, so a recycled row built for another kind is
        // discarded and a fresh layout inflated; holder.type records which kind a view was built
        // for.
        if (convertView == null || !holder.type.equals(type))
        {

            holder = new ViewHolder();

            // Every kind other than Normal shares the header layout, including NotOnDevice artist
            // rows, which show only the artist name.
            if (type.equals("Normal"))
            {
                //inflate our row using the layout above
                convertView = inflater.inflate(R.layout.artist_list_relative, parent, false);

                holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
                holder.txtArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());
                holder.txtArtist.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
                holder.txtArtist.setTypeface(nintendoFont);

                holder.txtTrackCount = (TextView) convertView.findViewById(R.id.txtTrackCount);
                holder.txtTrackCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
                holder.txtTrackCount.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
                holder.txtTrackCount.setTypeface(nintendoFont);

                holder.imgArtistPic = (ImageView) convertView.findViewById(R.id.imgArtistPic);

                holder.txtPlayCount = (TextView) convertView.findViewById(R.id.txtPlayCount);
                holder.txtPlayCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
                holder.txtPlayCount.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
                holder.txtPlayCount.setTypeface(nintendoFont);

                holder.txtRank = (TextView) convertView.findViewById(R.id.txtRank);
                holder.txtRank.setTypeface(nintendoFont);
                holder.txtRank.setTextColor(Jukebox.theme.getPrimaryTextColor());
                holder.txtRank.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);

                convertView.setTag(holder);
            }
            else
            {
                //inflate our row using the layout above
                convertView = inflater.inflate(R.layout.header_albums_list, parent, false);

                holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                holder.txtHeader.setTypeface(nintendoFont);
                holder.txtHeader.setTextColor(Jukebox.theme.getPrimaryTextColor());

                holder.imgAddIcon = (ImageView) convertView.findViewById(R.id.imgAddIcon);
            }

            holder.type = type;
            convertView.setTag(holder);

        }

        if (type.equals("NotOnDevice"))
        {
            holder.txtHeader.setText(allArtists.get(position).getArtist());
        }
        else if (type.equals("OnDeviceHeader"))
        {
            holder.txtHeader.setText("Similar Artists on Device (" + allArtists.get(position).getTrackCount() + ")");
            // Passing a null typeface with BOLD switches this text from the custom font to the
            // platform default bold face.
            holder.txtHeader.setTypeface(null, Typeface.BOLD);
        }
        else if (type.equals("NotOnDeviceHeader"))
        {
            holder.txtHeader.setText("Similar Artists not on Device (" + allArtists.get(position).getTrackCount() + ")");
            holder.txtHeader.setTypeface(null, Typeface.BOLD);
        }
        else if (type.equals("AddAllItem"))
        {
            // The add icon is made visible only here; AddAllItem views are reused only by
            // AddAllItem rows, so other header kinds keep the layout's own icon state.
            holder.imgAddIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), Jukebox.theme.getIconAdd(), null));
            holder.imgAddIcon.setVisibility(View.VISIBLE);
            holder.txtHeader.setText("Add Songs to Queue");
        }
        else
        {
            holder.txtArtist.setTag(position);
            if (allArtists.get(position).getArtist().equals(""))
                holder.txtArtist.setText("<blank artist tag>");
            else
                holder.txtArtist.setText(allArtists.get(position).getArtist());
            holder.txtTrackCount.setText("Songs: " + allArtists.get(position).getTrackCount());
            if(showPlays)
            {
                holder.txtPlayCount.setVisibility(View.VISIBLE);
                holder.txtPlayCount.setText("Plays: " + allArtists.get(position).getPlayCount());
            }
            else
                holder.txtPlayCount.setVisibility(View.INVISIBLE);
            if (showRank)
            {
                holder.txtRank.setVisibility(View.VISIBLE);
                holder.txtRank.setText(String.valueOf(position + 1));
            }
            // When both rank and rating are on, this runs second and the rating replaces the rank
            // in the same text view; for example 3.76 is shown as "3.8", using the default
            // locale's decimal mark.
            if (showRating)
            {
                holder.txtRank.setVisibility(View.VISIBLE);
                float rating = allArtists.get(position).getRating();
                holder.txtRank.setText(String.format("%.1f", rating));
            }

            //load the image in the background
            String artist = allArtists.get(position).getArtist();
            // The cache is keyed by artist name, so two rows with the same name share one decoded
            // bitmap.
            final Bitmap bitmap = getBitmapFromArtistCache(artist);
            if (bitmap != null)
            {
                holder.imgArtistPic.setImageBitmap(bitmap);
            }
            else
            {
                // Returns false only when this ImageView already has a live task loading the same
                // artist, which avoids starting a duplicate load for a row redrawn during
                // scrolling.
                if (cancelPotentialWork(artist, holder.imgArtistPic))
                {
                    final BitmapWorkerTask task = new BitmapWorkerTask(holder.imgArtistPic);
                    // The placeholder is shown at once and the drawable keeps a weak reference to
                    // the task, so later getView calls and onPostExecute can find which task
                    // belongs to this ImageView.
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(Jukebox.jukeboxResources, placeholderBitmap, task);
                    holder.imgArtistPic.setImageDrawable(asyncDrawable);
                    task.execute(artist);
                }
            }

        }

        return convertView;
    }

    /**
     * Caches looked-up child views per row view; type decides whether a recycled view can be
     * reused for the current row.
     */
    static class ViewHolder
    {
        TextView txtArtist;
        TextView txtTrackCount;
        TextView txtPlayCount;
        TextView txtRank;
        TextView txtHeader;
        ImageView imgArtistPic;
        ImageView imgAddIcon;
        String type;
    }

    public void addBitmapToArtistCache(String key, Bitmap bitmap)
    {
        Jukebox.artistCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromArtistCache(String key)
    {
        return Jukebox.artistCache.get(key);
    }

    /**
     * Placeholder drawable that also remembers the task loading the real picture; the weak
     * reference lets the task be collected once it is done.
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * A task's artist is null until its doInBackground starts, so a queued task is always
     * cancelled and replaced; a task for a different artist is also cancelled with interruption.
     */
    public static boolean cancelPotentialWork(String artist, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            final String bitmapArtist = bitmapWorkerTask.artist;
            // If bitmapArtist is not yet set or it differs from the new data
            if (bitmapArtist == null || !bitmapArtist.equals(artist))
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
     * Returns null when the view is null, shows an ordinary drawable such as an already loaded
     * bitmap, or its task has been collected.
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
     * Inner class so it can use the adapter's dbHandler and cache methods.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        private String artist = null;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Recorded here so cancelPotentialWork on the UI thread can compare it against the
            // artist a row now needs.
            artist = params[0];
            Bitmap bm = null;
            byte[] imageData = dbHandler.getArtistPic(artist);
            if (imageData != null)
            {
                final ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
                try
                {
                    bm = BitmapFactory.decodeStream(inputStream);
                    if (bm != null)
                    {
                        // Only successful decodes are cached; null data or a failed decode leaves
                        // the cache untouched so a later getView tries the database again.
                        addBitmapToArtistCache(artist, bm);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    System.out.println("Out of memory Error.");
                    // A bitmap too large for memory yields null, leaving the placeholder in place.
                    bm = null;
                }
            }

            return bm;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (imageViewReference != null && bitmap != null)
            {
                if (isCancelled())
                    bitmap = null;

                if (imageViewReference != null && bitmap != null)
                {
                    final ImageView imageView = imageViewReference.get();
                    // A recycled ImageView may now carry a newer task for another artist;
                    // comparing task identity keeps this result from overwriting it.
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                    // Change bitmap only if this process is still associated with it
                    if (this == bitmapWorkerTask && imageView != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }

                }
            }
        }
    }

    /**
     * Tells attached list views the data is no longer valid rather than just changed.
     */
    public void invalidateData()
    {
        notifyDataSetInvalidated();
    }

    @Override
    public Object[] getSections()
    {
        // With rank or rating shown, the sections built earlier (or null) are returned unchanged.
        if (!showRank && !showRating)
        {
            alphaIndexer = new HashMap<String, Integer>();

            int size = allArtists.size();

            for (int x = 0; x < size; x++)
            {
                // Artists not on the device and the not-on-device header row are left out of the
                // index.
                if (allArtists.get(x).isOnDevice() && !allArtists.get(x).getLastPlayed().equals("NotOnDeviceHeader"))
                {
                    String s = allArtists.get(x).getArtist();

                    if (s.length() > 0)
                    {
                        String ch = s.substring(0, 1);
                        ch = ch.toUpperCase();
                        // HashMap will prevent duplicates
                        if (!alphaIndexer.containsKey(ch))
                        {
                            int index = x;
                            // Any digit maps to the single section "0-9" at position 0, and it
                            // sorts ahead of the letters because '0' precedes 'A'.
                            if (isInteger(ch))
                            {
                                ch = "0-9";
                                index = 0;
                                alphaIndexer.put(ch, index);
                            }
                            else
                            {
                                //skip special characters
                                if (ch.matches(".*[A-Z].*"))
                                {
                                    alphaIndexer.put(ch, index);
                                }
                            }

                        }
                    }
                }
            }

            Set<String> sectionLetters = alphaIndexer.keySet();

            // create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sections = sectionList.toArray(sections);
        }

        return sections;
    }


    /**
     * Accepts an optional leading minus followed by at least one ASCII digit: "7" and "-12" pass,
     * while "", "-", "1a" and null fail. Called here with one character, so only "0" to "9" pass.
     */
    public static boolean isInteger(String s)
    {
        boolean isValidInteger = false;
        if (s != null)
        {
            int len = s.length();

            if (len == 0)
                return false;
            int i = 0;
            if (s.charAt(0) == '-')
            {
                if (len == 1)
                {
                    return false;
                }
                i = 1;
            }
            for (; i < len; i++)
            {
                char c = s.charAt(i);
                // The characters just below '0' and just above '9' bound the digit range, so
                // anything outside 0 to 9 ends the check.
                if (c <= '/' || c >= ':')
                {
                    return false;
                }
            }
            isValidInteger = true;
        }

        return isValidInteger;
    }

    @Override
    public int getPositionForSection(int section)
    {
        // returns the position of the letter section selected or 0 if N\A
        return sections != null && section <= sections.length - 1 ? alphaIndexer.get(sections[section]) : 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        return 0;
    }

    /**
     * Affects only loads started after the call; drawables already set keep the old placeholder.
     */
    public void setPlaceholderBitmap(Bitmap placeholderBitmap)
    {
        this.placeholderBitmap = placeholderBitmap;
    }

    /**
     * Only on-device artists that are not one of the two header sentinels can be selected, so
     * NotOnDevice rows and both header rows are disabled while AddAllItem rows stay enabled.
     */
    @Override
    public boolean isEnabled(int position)
    {
        boolean enable = true;

        String listItemType = "normal";
        if (allArtists.get(position).getLastPlayed().equals("OnDeviceHeader"))
        {
            listItemType = "OnDeviceHeader";
        }
        else if (allArtists.get(position).getLastPlayed().equals("NotOnDeviceHeader"))
        {
            listItemType = "NotOnDeviceHeader";
        }

        if(allArtists.get(position).isOnDevice() && listItemType.equals("normal"))
        {
            enable = true;
        }
        else
            enable = false;

        return enable;
    }

}
