/*
 * Builds the album list rows from a list of Album objects and indexes them by first letter for
 * fast scrolling. getView fills each recycled row through its ViewHolder; when the cover is not in
 * Jukebox.memoryCache it starts a BitmapWorkerTask that reads the picture bytes with
 * MyDBHandler.getAlbumPic, decodes them off the UI thread and caches them under the title. While a
 * cover loads, the ImageView holds an AsyncDrawable that shows the placeholder and points back at
 * its task, which is how cancelPotentialWork and onPostExecute tell which task owns a view.
 * getSections fills sections and alphaIndexer, which getPositionForSection reads; until it has
 * run, every position is 0.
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

/**
 * Album rows: title, artist, song count and the cover, which is loaded in the background from
 * MyDBHandler.getAlbumPic and cached in Jukebox.memoryCache under the album title (the key the
 * track lists use too).
 */
public class AlbumListArrayAdapter extends ArrayAdapter<Album> implements SectionIndexer
{
    private final Context context;
    /**
     * Held as given, not copied, so getView and getSections see the same list the ArrayAdapter
     * superclass was built with.
     */
    private final ArrayList<Album> allAlbums;
    private MyDBHandler dbHandler;
    private Bitmap placeholderBitmap;
    /**
     * Protected so ArtistAlbumListArrayAdapter can switch the artist line off; getView reads it on
     * every row.
     */
    protected boolean showArtist = true;
    /**
     * Maps a section label to the first list index whose title starts with it; rebuilt on each
     * getSections call.
     */
    HashMap<String, Integer> alphaIndexer;
    String[] sections;
    Typeface nintendoFont;

    public AlbumListArrayAdapter(Context context, ArrayList<Album> values, Bitmap placeholderBitmap)
    {
        super(context, R.layout.album_list_relative, values);
        this.context = context;
        this.allAlbums = values;
        this.placeholderBitmap = placeholderBitmap;
        // One handler per adapter; the worker tasks use it from their background threads to fetch
        // cover bytes.
        dbHandler = new MyDBHandler(context, null, null, 1);
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // A null convertView means no row to recycle, so a new one is inflated and its styling is
        // set once; recycled rows keep the styling and only get new data below.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.album_list_relative, parent, false);
            holder = new ViewHolder();

            holder.txtAlbum = (TextView) convertView.findViewById(R.id.txtAlbum);
            holder.txtAlbum.setTextColor(Jukebox.theme.getPrimaryTextColor());
            holder.txtAlbum.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
            holder.txtAlbum.setTypeface(nintendoFont);

            holder.txtAlbumArtist = (TextView) convertView.findViewById(R.id.txtAlbumArtist);
            holder.txtAlbumArtist.setTextColor(Jukebox.theme.getSecondaryTextColor());
            holder.txtAlbumArtist.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
            holder.txtAlbumArtist.setTypeface(nintendoFont);

            holder.txtTrackCount = (TextView) convertView.findViewById(R.id.txtTrackCount);
            holder.txtTrackCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
            holder.txtTrackCount.setShadowLayer(.5f, -.5f, .5f, Color.DKGRAY);
            holder.txtTrackCount.setTypeface(nintendoFont);

            holder.imgAlbumArt = (ImageView) convertView.findViewById(R.id.imgAlbumArt);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = allAlbums.get(position);
        String title = album.getAlbumTitle();

        // Untagged albums have an empty or blank title, so a fixed label is shown, while the cache
        // and the loader still use the raw title as key.
        if (title.trim().equals(""))
            holder.txtAlbum.setText("<Album tag not set>");
        else
            holder.txtAlbum.setText(title);

        if (showArtist)
        {
            holder.txtAlbumArtist.setVisibility(View.VISIBLE);
            holder.txtAlbumArtist.setText(album.getArtist());
        }
        else
            holder.txtAlbumArtist.setVisibility(View.GONE);

        holder.txtTrackCount.setText("Songs: " + album.getCount());

        //load the cover in the background
        Bitmap bitmap = getBitmapFromMemCache(title);
        if (bitmap != null)
        {
            holder.imgAlbumArt.setImageBitmap(bitmap);
        }
        else
        {
            // True when no load for this title is attached to the view, including when a load for
            // another title was just cancelled.
            if (cancelPotentialWork(title, holder.imgAlbumArt))
            {
                final BitmapWorkerTask task = new BitmapWorkerTask(holder.imgAlbumArt);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(Jukebox.jukeboxResources, placeholderBitmap, task);
                // The AsyncDrawable is put on the view before execute, so a later getView or
                // onPostExecute can find this task through the view.
                holder.imgAlbumArt.setImageDrawable(asyncDrawable);
                task.execute(title);
            }
        }

        return convertView;
    }

    static class ViewHolder
    {
        TextView txtAlbum;
        TextView txtAlbumArtist;
        TextView txtTrackCount;
        ImageView imgAlbumArt;
    }

    /**
     * Only the first bitmap for a key is kept; a later decode of the same title does not replace
     * it.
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
     * Shows the placeholder while a load runs; the task is held weakly, and a cleared reference
     * reads as no task at all.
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
     * Returns false only when the view's current task loads the same title, so no second task
     * starts. The task's album is first set in doInBackground, so before that it is null and a
     * repeated request cancels and restarts the load.
     */
    public static boolean cancelPotentialWork(String album, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            // The same cover is already loading for this view
            if (album.equals(bitmapWorkerTask.album))
                return false;
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * An inner class, not static, because it needs the adapter's dbHandler and cache methods.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        private String album = null;
        /**
         * Weak so a task does not keep a scrolled-away row alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            album = params[0];
            Bitmap bm = null;
            byte[] imageData = dbHandler.getAlbumPic(album);
            if (imageData != null)
            {
                try
                {
                    // A decode that fails gives null, which is not cached, and the view keeps its
                    // placeholder.
                    bm = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));
                    if (bm != null)
                    {
                        addBitmapToMemoryCache(album, bm);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    System.out.println("Out of memory Error.");
                    bm = null;
                }
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (isCancelled() || bitmap == null)
                return;

            final ImageView imageView = imageViewReference.get();
            // Change the bitmap only if this task is still the one for the view
            if (imageView != null && this == getBitmapWorkerTask(imageView))
            {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void invalidateData()
    {
        notifyDataSetInvalidated();
    }

    /**
     * Only loads started after this call use the new placeholder.
     */
    public void setPlaceholderBitmap(Bitmap placeholderBitmap)
    {
        this.placeholderBitmap = placeholderBitmap;
    }

    @Override
    public Object[] getSections()
    {
        // For example, titles "1999", "Abbey Road", "Animals" give "0-9" at 0 and "A" at 1, since
        // only the first title of each letter is kept.
        alphaIndexer = new HashMap<String, Integer>();

        int size = allAlbums.size();
        for (int x = 0; x < size; x++)
        {
            String s = allAlbums.get(x).getAlbumTitle().trim();
            if (s.length() > 0)
            {
                String ch = s.substring(0, 1).toUpperCase();
                // Titles starting with anything but a digit or A to Z after upper-casing get no
                // section.
                if (Character.isDigit(ch.charAt(0)))
                {
                    // all numbers share one section at the top
                    if (!alphaIndexer.containsKey("0-9"))
                        alphaIndexer.put("0-9", 0);
                }
                else if (ch.matches("[A-Z]") && !alphaIndexer.containsKey(ch))
                {
                    alphaIndexer.put(ch, x);
                }
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // String order puts "0-9" before the letters, since '0' sorts before 'A'.
        Collections.sort(sectionList);

        sections = sectionList.toArray(new String[sectionList.size()]);

        return sections;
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
}
