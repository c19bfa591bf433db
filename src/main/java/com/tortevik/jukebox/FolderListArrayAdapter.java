/*
 * Adapts a list of FolderResult entries into list rows, where each entry is either a folder, shown
 * with its name and song count, or a track, shown with title, artist, star rating and album art.
 * getView inflates one of two layouts and caches the child views in a ViewHolder tagged on the
 * row, inflating again when a recycled row holds the other type. Album art comes from the shared
 * Jukebox memory cache, keyed by album name. On a miss, a BitmapWorkerTask reads the embedded
 * ID3v2 image off the UI thread, fills the cache, and sets the image only if the row still belongs
 * to that task. getSections builds a fast-scroll index from the first letters of folder names, and
 * getPositionForSection reads that index, so getSections must run first.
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

/////////////////////////////////////////////////////////////////////////////////
//                  CLASS: FolderListArrayAdapter
/////////////////////////////////////////////////////////////////////////////////
public class FolderListArrayAdapter extends ArrayAdapter<FolderResult> implements SectionIndexer {

    private final Context context;
    private  final ArrayList<FolderResult> allFolderResults;
    /**
     * Maps each section label to the list position it jumps to, and is replaced on every
     * getSections call.
     */
    HashMap<String, Integer> alphaIndexer; // listview attribute
    /**
     * Holds the sorted labels from the last getSections call, which getPositionForSection indexes
     * into; it stays null until getSections runs.
     */
    String[] sections;    // listview attribute
    /**
     * Shown while a row's art loads; a new value from setPlaceholderBitmap only reaches rows that
     * start a load afterwards.
     */
    private Bitmap placeholderBitmap;

    /**
     * Loaded once in the constructor and shared by every row this adapter inflates.
     */
    Typeface nintendoFont;

    /**************************/
    public FolderListArrayAdapter(Context context, ArrayList<FolderResult> allFolderResults, Bitmap placeholderBitmap ) {
        // The base adapter receives the same list instance kept here, so its count and the
        // positions passed to getView refer to the same entries.
        super(context, R.layout.folder_list_relative, allFolderResults);
        this.context = context;
        this.allFolderResults = allFolderResults;
        this.placeholderBitmap = placeholderBitmap;
        nintendoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir.otf");
    }
    /**************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Starts as an empty holder whose type is null; the convertView == null test below is
        // evaluated first, so that null type is never read.
        ViewHolder holder = new ViewHolder();
        String resultType = allFolderResults.get(position).getType();

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        ViewHolder rowHolder;

        // Re-inflate when there is no view to recycle or the recycled view is of another type
        if (convertView == null || !holder.type.equals(resultType)) {
            rowHolder = new ViewHolder();
            if (resultType.equals("Folder")) {
                convertView = inflater.inflate(R.layout.folder_list_relative, parent, false);
                rowHolder.txtFolder = convertView.findViewById(R.id.txtFolder);
                // Colors, shadow and font are applied only when a row is inflated, so reused rows
                // keep the theme colors they were first given.
                rowHolder.txtFolder.setTextColor(Jukebox.theme.getPrimaryTextColor());
                rowHolder.txtFolder.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
                rowHolder.txtFolder.setTypeface(nintendoFont);

                rowHolder.txtTrackCount = convertView.findViewById(R.id.txtNodeTrackCount);
                rowHolder.txtTrackCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
                rowHolder.txtTrackCount.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
                rowHolder.txtTrackCount.setTypeface(nintendoFont);

            } else if (resultType.equals("Track")) {
                convertView = inflater.inflate(R.layout.track_list, parent, false);
                rowHolder = new ViewHolder();
                rowHolder.txtTitle =  convertView.findViewById(R.id.tracktitle);
                rowHolder.txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
                rowHolder.txtTitle.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
                rowHolder.txtTitle.setTypeface(nintendoFont);

                rowHolder.txtArtist =  convertView.findViewById(R.id.trackartist);
                rowHolder.txtArtist.setTextColor(Jukebox.theme.getSecondaryTextColor());
                rowHolder.txtArtist.setShadowLayer(.5f, -.5f, .5f,Color.DKGRAY );
                rowHolder.txtArtist.setTypeface(nintendoFont);

                rowHolder.imgArtistPic = (ImageView) convertView.findViewById(R.id.albumart);
                rowHolder.imgRating = (ImageView) convertView.findViewById(R.id.imgRating);
            }
            // Recording the layout type lets the next recycle of this row tell whether it can be
            // reused for the entry it is asked to show.
            rowHolder.type = resultType;
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (ViewHolder) convertView.getTag();
        }
        FolderResult mFolderResult = allFolderResults.get(position);

        if (resultType.equals("Folder")) {
            rowHolder.txtFolder.setTag(position);
            rowHolder.txtFolder.setText(mFolderResult.getNode().getNodeName());
            rowHolder.txtTrackCount.setText("Songs: " + mFolderResult.getNode().getTrackCount());

        } else if (resultType.equals("Track")) {
            Track mTrack = mFolderResult.getTrack();
            rowHolder.txtTitle.setText(mTrack.getTitle());


            // A track with an empty title shows its file name instead.
            if (mTrack.getTitle().equals("")) {
                File mFile = new File(mTrack.getPath());
                rowHolder.txtTitle.setText(mFile.getName());
            }
            rowHolder.txtArtist.setText(mTrack.getArtist());

            String path = mTrack.getPath();
            String album = mTrack.getAlbum();

            /**** CONFIG TRACK RATING ***/
            rowHolder.imgRating.setVisibility(View.VISIBLE);

            // The visibility is reset just above because a recycled row may have been hidden for
            // rating 0; ratings 1 to 5 pick a star image, and any other value leaves whatever
            // image the recycled row last had.
            switch (mTrack.getRating()) {
                case 0:
                    rowHolder.imgRating.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    rowHolder.imgRating.setImageResource(R.drawable.one_star);
                    break;

                case 2:
                    rowHolder.imgRating.setImageResource(R.drawable.two_star);
                    break;

                case 3:
                    rowHolder.imgRating.setImageResource(R.drawable.three_star);
                    break;

                case 4:
                    rowHolder.imgRating.setImageResource(R.drawable.four_star);
                    break;

                case 5:
                    rowHolder.imgRating.setImageResource(R.drawable.five_star);
                    break;
            }

            // Art is looked up by album name, not path, so two tracks on album "Blue" share one
            // cached bitmap and the second row shows it without a load.
            Bitmap bitmap = getBitmapFromMemCache(album);

            if (bitmap != null) {
                rowHolder.imgArtistPic.setImageBitmap(bitmap);
            } else {
                // Passing this track's path lets a recycled row drop a load that was started for a
                // different track.
                if (cancelPotentialWorkArtist("", path, rowHolder.imgArtistPic)) {
                    BitmapWorkerTask task = new BitmapWorkerTask(rowHolder.imgArtistPic);
                    // The placeholder drawable carries a weak link to the new task, which is how
                    // cancelPotentialWorkArtist and onPostExecute later find the task that owns
                    // this ImageView.
                    AsyncDrawable asyncDrawable = new AsyncDrawable(Jukebox.jukeboxResources, placeholderBitmap, task);
                    rowHolder.imgArtistPic.setImageDrawable(asyncDrawable);
                    // The argument order must match doInBackground: path, album, artist; a
                    // non-empty path with an empty artist makes the task read the track's tag.
                    task.execute(path, album, "");
                }
            }
        }
        return convertView;
    }
    /**********************************************************************/
    public void addBitmapToArtistCache(String key, Bitmap bitmap) {
        // Only the first bitmap stored under a key is kept, and later ones for the same key are
        // dropped; addBitmapToMemoryCache below follows the same rule.
        if (getBitmapFromArtistCache(key) == null) {
            Jukebox.artistCache.put(key, bitmap);
        }
    }
    /**********************************************************************/
    public Bitmap getBitmapFromArtistCache(String key) {
        return Jukebox.artistCache.get(key);
    }

    /**********************************************************************/
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            Jukebox.memoryCache.put(key, bitmap);
        }
    }
    /**********************************************************************/
    public Bitmap getBitmapFromMemCache(String key) {

        return Jukebox.memoryCache.get(key);
    }
    /**********************************************************************/
    public static boolean cancelPotentialWorkArtist (String artist, String path, ImageView imageView) {

        // Returns true when the caller should start a load: no task is attached, or the attached
        // one was for a different artist or path and has been cancelled. The strings are compared
        // by value, so the same artist and path count as the same work.
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        boolean result = true;

        if (bitmapWorkerTask != null) {
            String bitmapArtist = bitmapWorkerTask.artist;
            String bitmapPath = bitmapWorkerTask.path;
            // If bitmapData is not yet set or it differs from the new data

            if (bitmapArtist == null || !bitmapArtist.equals(artist)
                    || bitmapPath == null || !bitmapPath.equals(path)) {
                // Cancel previous task

                bitmapWorkerTask.cancel(true);

            } else {
                // The same work is already in progress
                result = false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return result;
    }
    /**********************************************************************/
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Returns null for a null view or for any drawable that is not an AsyncDrawable, such as a
        // finished bitmap, so rows that already show their art report no pending work.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    /**********************************************************************/
    static class ViewHolder {
        ImageView imgAlbumArt;
        ImageView imgArtistPic;
        ImageView imgRating;
        TextView txtHeader;
        TextView txtTitle;
        TextView txtArtist;
        TextView txtFolder;
        TextView txtTrackCount;
        String type;
    }
    /**********************************************************************/
    public void invalidateData() {
        this.notifyDataSetInvalidated();
    }
    /**********************************************************************/
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable (Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask){
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask(){
            // Returns null once the task has been garbage collected, which getBitmapWorkerTask
            // then reports as no pending work.
            return bitmapWorkerTaskReference.get();
        }
    }
    /**********************************************************************/
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>{

        /**
         * Weak so that a pending load does not keep the ImageView of a scrolled-away row alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * These are filled from the execute arguments only when doInBackground starts, so before
         * then they are null, which cancelPotentialWorkArtist treats as different work.
         */
        private String artist = null;
        private String path = null;
        private String album = null;

        public BitmapWorkerTask (ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            path = params[0];
            album = params[1];
            artist = params[2];
            String type;

            // An empty path marks an artist-image request; such a request reads no file, so data
            // stays null and the task returns null.
            if (path.equals("")) {
                type = "ARTIST";
            } else {
                type = "TRACK";
            }
            byte[] data = null;

            // GET IMAGE DATA
            if (!type.equals("ARTIST")) {

                try {
                    Mp3File mp3file = new Mp3File(params[0], false);

                    // A track without an ID3v2 tag leaves data null, and its row keeps the
                    // placeholder.
                    if (mp3file.hasId3v2Tag()) {
                        ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                        data = id3v2Tag.getAlbumImage();
                    }
                } catch (UnsupportedTagException ex) {
                    // Tag and read failures are logged and end in a null result, so one bad file
                    // only leaves its own row on the placeholder.
                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidDataException ex) {
                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            Bitmap bm = null;

            if(data != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream((data));
                try {
                    // decodeStream returns null for bytes it cannot decode, and in that case
                    // nothing is cached.
                    bm = BitmapFactory.decodeStream(inputStream);

                    if(bm != null) {
                        // Artist images go to the artist cache under the artist name and track art
                        // goes to the memory cache under the album name, which is the key getView
                        // looks up.
                        if(type.equals("ARTIST")) {
                            addBitmapToArtistCache(artist,bm);
                        }
                        else {
                            addBitmapToMemoryCache(album,bm);
                        }
                    }
                } catch (OutOfMemoryError e1) {
                    System.out.println("Out of memory Error.");
                    bm = null;
                }
            }
            return bm;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A null result leaves the placeholder in place.
            if (imageViewReference != null && bitmap != null) {

                // A cancelled task discards its bitmap here, although doInBackground may already
                // have put it in the cache.
                if(isCancelled()){
                    bitmap = null;
                }

                if (imageViewReference != null && bitmap != null) {

                    final ImageView imageView = imageViewReference.get();

                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    // The image is set only if the view still shows this task's placeholder; a row
                    // that was recycled and rebound points to a newer task or to a cached bitmap,
                    // and this result is dropped.
                    if (this == bitmapWorkerTask && imageView != null) {

                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

        }
    }
    /**********************************************************************/
    @Override
    public Object[] getSections() {

        // The index is rebuilt on each call from Folder entries with non-empty names only, and
        // each letter keeps the position of its first folder.
        alphaIndexer = new HashMap<String, Integer>();
        // loop through the list and add each new letter to the hashmap
        int size = allFolderResults.size();

        for (int x = 0; x < size; x++) {
            if(allFolderResults.get(x).getType().equals("Folder")) {

                String s  = allFolderResults.get(x).getNode().getNodeName();

                if (s.length() > 0) {
                    String ch = s.substring(0, 1);
                    ch = ch.toUpperCase();

                    if (!alphaIndexer.containsKey(ch)) {
                        int index = x;

                        // ch is one character, so isInteger is true exactly for a digit; all
                        // digits share the label "0-9", which points at position 0 rather than at
                        // the first digit folder.
                        if (isInteger(ch)) {
                            ch = "0-9";
                            index = 0;
                            alphaIndexer.put(ch, index);
                        }
                        else {
                            // For a single upper-cased character this accepts only A to Z, so
                            // names starting with any other character get no section.
                            if (ch.matches(".*[A-Z].*")) {
                                alphaIndexer.put(ch, index);
                            }
                        }
                    }
                }
            }
        }

        // set the keys
        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // String order puts "0-9" before the letters; for example, folders abba, Beatles, blur and
        // 2Pac at positions 0 to 3 give sections [0-9, A, B], mapped to 0, 0 and 1.
        Collections.sort(sectionList);

        // create an array from the sorted list
        sections = new String[sectionList.size()];

        sections = sectionList.toArray(sections);

        return sections;
    }
    /**********************************************************************/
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
    /**********************************************************************/
    /**********************************************************************/
    @Override
    public int getPositionForSection(int section) {

        // Uses the sections and map from the last getSections call; before that call, or for an
        // index past the end, it returns 0, the top of the list.
        if(sections != null && section <= sections.length-1) {
            return alphaIndexer.get(sections[section]);
        }
        else {
            return 0;
        }
    }
    /**********************************************************************/
    /**********************************************************************/
    @Override
    public int getSectionForPosition(int position) {

        return 0;
    }

    /**********************************************************************/
    public void setPlaceholderBitmap (Bitmap placeholderBitmap) {

        this.placeholderBitmap = placeholderBitmap;

    }
    /**********************************************************************/
}
