/*
 * Adapts a mixed list of search results to list rows, where each row is a section header, an
 * artist or a track, and lets fast scrolling jump through tracks by the first letter of the title.
 * getView picks a layout by the row's type string and fills it. Artist photos and album art are
 * shown from shared caches on Jukebox; when a picture is missing, a BitmapWorkerTask loads it in
 * the background. Each ImageView shows an AsyncDrawable that holds a placeholder image and a link
 * to its task, so a recycled view can find and cancel the old load. getSections must run before
 * getPositionForSection, because it builds the letter-to-position map that getPositionForSection
 * reads.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchResultArrayAdapter extends ArrayAdapter<SearchResult> 
                                      implements SectionIndexer {
  
  private final Context context;
  /**
   * Supplies the stored artist pictures that BitmapWorkerTask reads for artist rows.
   */
  private MyDBHandler dbHandler;
  /**
   * The same list object given to the ArrayAdapter superclass, so getCount, getView and
   * getSections all read the adapter's own data.
   */
  private final ArrayList<SearchResult> allResults;
  private Bitmap placeholderBitmap;
  /**
   * Sorted section labels from the last getSections call; null until that call runs.
   */
  String[] sections;
  /**
   * Maps each section label to the list position of the first track whose title starts with it;
   * rebuilt by each getSections call.
   */
  HashMap<String, Integer> alphaIndexer;
  
  /**
   * Caches a row's child views and the result type its layout was inflated for, so a recycled view
   * is reused only for a row of the same type.
   */
  static class ViewHolder {
    TextView txtHeader;
    TextView txtTitle;
    TextView txtArtist;
    TextView txtTrackCount;
    ImageView imgArtistPic;
    ImageView imgRating;
    ImageView imgAlbumArt;
    String type;
  }

  
  public SearchResultArrayAdapter(Context context, ArrayList<SearchResult> searchResults, Bitmap placeholderBitmap) {
    super(context, R.layout.header_list, searchResults);
    this.context = context;
    this.allResults = searchResults;
    this.placeholderBitmap = placeholderBitmap;
    
    dbHandler = new MyDBHandler(context, null, null, 1);
  }
  
  /**
   * A recycled view is reused only when its holder's type matches this row's type; otherwise the
   * layout for the new type is inflated. The row is then filled, and its picture comes from a
   * cache or from a background task.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewHolder holder = new ViewHolder();
    
    String resultType= allResults.get( position ).getType();
    
    if (convertView != null) {
      holder = (ViewHolder) convertView.getTag();
    }
    // A track layout has views an artist layout lacks, and the reverse, so binding to a view of
    // the wrong type would leave needed holder fields null.
    if (convertView == null || (!holder.type.equals(resultType))) {
      holder = new ViewHolder();
      if (resultType.equals("HEADER")) {
        convertView = inflater.inflate(R.layout.header_list, parent, false);
        holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
      }
      else if (resultType.equals("ARTIST")) {
        convertView = inflater.inflate(R.layout.artist_list_relative, parent, false);
        holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
        holder.txtArtist.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
        holder.txtArtist.setTextColor(Jukebox.theme.getPrimaryTextColor());
        holder.txtTrackCount = (TextView) convertView.findViewById(R.id.txtTrackCount);
        holder.txtTrackCount.setTextColor(Jukebox.theme.getSecondaryTextColor());
        holder.txtTrackCount.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
        holder.imgArtistPic = (ImageView) convertView.findViewById(R.id.imgArtistPic);
      }
      else if (resultType.equals("TRACK")) {
        convertView = inflater.inflate(R.layout.track_list, parent, false);
        holder = new ViewHolder();
        holder.txtTitle = (TextView) convertView.findViewById(R.id.tracktitle);
        holder.txtTitle.setTextColor(Jukebox.theme.getPrimaryTextColor());
        holder.txtTitle.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
        holder.txtArtist = (TextView) convertView.findViewById(R.id.trackartist);
        holder.txtArtist.setTextColor(Jukebox.theme.getSecondaryTextColor());
        holder.txtArtist.setShadowLayer(0.5f, -0.5f, 0.5f, Color.DKGRAY);
        holder.imgArtistPic = (ImageView) convertView.findViewById(R.id.albumart);
        holder.imgRating = (ImageView) convertView.findViewById(R.id.imgRating);
      }
      
      // The tag holds the holder so a later call with this view as convertView can skip
      // findViewById and compare types.
      holder.type = resultType;
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolder) convertView.getTag();
    }
    
    SearchResult mSearchResult = allResults.get( position );
    if (resultType.equals("HEADER")) {
      holder.txtHeader.setTag(position);
      holder.txtHeader.setText(mSearchResult.getHeaderText());
    }
    else if (resultType.equals("ARTIST")) {
      Artist mArtist = mSearchResult.getArtist();
      holder.txtArtist.setTag(position);
      holder.txtArtist.setText(mArtist.getArtist());
      holder.txtTrackCount.setText("Songs: " + mArtist.getTrackCount());
      //Check memory cache and load bitmap in background if needed
      String artist = mArtist.getArtist();
      
      // Artist pictures are cached by artist name, so all rows for one artist share one bitmap.
      final Bitmap bitmap = getBitmapFromArtistCache(artist);
      if (bitmap != null) {
        holder.imgArtistPic.setImageBitmap(bitmap);
      }
      else {
        // An empty path marks an artist load. If the ImageView already has a task for the same
        // artist and path, no new task starts.
        if (cancelPotentialWorkArtist(artist, "", holder.imgArtistPic)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(holder.imgArtistPic);
            final AsyncDrawable asyncDrawable = new
              AsyncDrawable(Jukebox.jukeboxResources, placeholderBitmap, task);
            holder.imgArtistPic.setImageDrawable(asyncDrawable);
            // The parameters are in the order path, album, artist, which doInBackground reads by
            // index.
            task.execute("", "", artist);
        }
      }
    }
    else if(resultType.equals("TRACK")) {
      Track mTrack = allResults.get( position ).getTrack();
      holder.txtTitle.setTag(position);
      holder.txtTitle.setText(mTrack.getTitle());
      holder.txtArtist.setText(mTrack.getArtist());
      String path = mTrack.getPath();
      String album = mTrack.getAlbum();
      // A recycled row may have been hidden by an earlier rating of 0, so visibility is reset
      // before the switch picks a star image.
      holder.imgRating.setVisibility(View.VISIBLE);
      switch (mTrack.getRating()) {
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
      
      //Check memory cache and load bitmap in background if needed
      final Bitmap bitmap = getBitmapFromMemCache(album);
      // Track art is cached by album name rather than by file path, so tracks from one album reuse
      // the first cover decoded.
      if (bitmap != null) {
        holder.imgArtistPic.setImageBitmap(bitmap);
      }
      else {
        // An empty artist marks a track load, keyed by file path.
        if (cancelPotentialWorkArtist("", path, holder.imgArtistPic)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(holder.imgArtistPic);
            final AsyncDrawable asyncDrawable = new 
                AsyncDrawable(Jukebox.jukeboxResources, placeholderBitmap, task);
            
            holder.imgArtistPic.setImageDrawable(asyncDrawable);
            
            task.execute(path, album, "");
        }
      }
    }
    return convertView;
  }
  
  @Override
  public int getCount() {
    return allResults.size();
  }
  
  /**
   * Stores the bitmap only when the name has none yet, so the first decoded picture for a name is
   * kept.
   */
  public void addBitmapToArtistCache(String artist, Bitmap bitmap) {
      if (getBitmapFromArtistCache(artist) == null) {
          Jukebox.artistCache.put(artist, bitmap);
      }
  }


  public Bitmap getBitmapFromArtistCache(String artist) {
      return Jukebox.artistCache.get(artist);
  }

  /**
   * Same keep-the-first rule as the artist cache, here keyed by album name.
   */
  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
      if (getBitmapFromMemCache(key) == null) {
          Jukebox.memoryCache.put(key, bitmap);
      }
  }

  public Bitmap getBitmapFromMemCache(String key) {
      return Jukebox.memoryCache.get(key);
  }
  
  /**
   * Placeholder image that also points weakly to the task loading the real image. This lets
   * getBitmapWorkerTask get from an ImageView to its pending load without the drawable keeping the
   * task alive.
   */
  static class AsyncDrawable extends BitmapDrawable {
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
   * Returns true when the caller should start a new load. Returns false only when the view's
   * current task matches both artist and path. The task fills these fields inside doInBackground,
   * so a task that has not started yet still has null fields and is cancelled.
   */
  public static boolean cancelPotentialWorkArtist(String artist, String path, ImageView imageView) {
      final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

      if (bitmapWorkerTask != null) {
          final String bitmapArtist = bitmapWorkerTask.artist;
          final String bitmapPath = bitmapWorkerTask.path;
          if (bitmapArtist != null && bitmapArtist.equals(artist)
                  && bitmapPath != null && bitmapPath.equals(path)) {
              // The same work is already in progress
              return false;
          } else {
              // Cancel previous task
              bitmapWorkerTask.cancel(true);
          }
      }
      // No task associated with the ImageView, or an existing task was
      // cancelled
      return true;
  }

  /**
   * Returns null when the view is null, shows an ordinary drawable, or its task has already been
   * collected.
   */
  private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
      if (imageView != null) {
          final Drawable drawable = imageView.getDrawable();
          if (drawable instanceof AsyncDrawable) {
              final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
              return asyncDrawable.getBitmapWorkerTask();
          }
      }
      return null;
  }
  
  /**
   * Loads one picture on a background thread. For an artist it reads stored bytes from the
   * database; for a track it reads the image from the file's ID3v2 tag. It decodes the bytes,
   * caches the bitmap and sets it on the view if the view still wants it.
   */
  class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
      private final WeakReference<ImageView> imageViewReference;
      /**
       * These fields stay null until doInBackground runs, and cancelPotentialWorkArtist reads them
       * to decide whether work is a duplicate.
       */
      private String artist = null;
      private String path = null;
      private String album = null;
      
      public BitmapWorkerTask(ImageView imageView) {
          // Use a WeakReference to ensure the ImageView can be garbage collected
          imageViewReference = new WeakReference<ImageView>(imageView);
      }

      // Decode image in background.
      @Override
      protected Bitmap doInBackground(String... params) {
        Bitmap bm = null;
        path = params[0];
        album = params[1];
        artist = params[2];
        String searchType;
        
        byte[] artBytes = null;
        
        // An empty path selects artist mode. For example, the call ("", "", "Abba") reads database
        // bytes for Abba.
        if (path.equals("")) {
          searchType = "ARTIST";
        }
        else {
          searchType = "TRACK";
        }
        
        if (searchType.equals("ARTIST")) {
          artBytes = dbHandler.getArtistPic(artist);
        }
        else {
          Mp3File mp3file;
          try {
            // Tag parsing errors are logged and leave artBytes null, so the task returns null and
            // the placeholder stays.
            mp3file = new Mp3File(params[0], false);
            if (mp3file.hasId3v2Tag()) {
              ID3v2 id3v2Tag = mp3file.getId3v2Tag();        
              artBytes = id3v2Tag.getAlbumImage(); 
            } 
          } catch (UnsupportedTagException ex) {
            Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
          } catch (InvalidDataException ex) {
            Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
          } catch (IOException ex) {
            Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
                
        
        // Only a successfully decoded bitmap is cached; if decoding returns null, nothing is
        // stored and a later getView tries again.
        if (artBytes != null) {
          ByteArrayInputStream inputStream = new ByteArrayInputStream(artBytes);
          try {
            bm = BitmapFactory.decodeStream(inputStream);
            if (bm != null) {
              if (searchType.equals("ARTIST")) {
                addBitmapToArtistCache(artist, bm);
              }
              else {
                addBitmapToMemoryCache(album, bm);
              }
            }
          }
          catch (OutOfMemoryError ex) {
            // A picture too large to decode gives a null result instead of ending the app.
            bm = null;
            System.out.println("Out of memory Error.");
          }
        }

        return bm;
      }

      // Once complete, see if ImageView is still around and set bitmap.
      @Override
      protected void onPostExecute(Bitmap bm) {
          // Shows the bitmap only when the task was not cancelled and the view still shows this
          // task's AsyncDrawable. A view recycled for another row has a newer task, so a stale
          // image cannot overwrite it.
          if (imageViewReference != null && bm != null) {
              if (isCancelled()) {
                  bm = null;
              }
              
              if (imageViewReference != null && bm != null) {
                  final ImageView imageView = imageViewReference.get();
                  final BitmapWorkerTask bitmapWorkerTask =
                          getBitmapWorkerTask(imageView);
                  if (this == bitmapWorkerTask && imageView != null) {
                      imageView.setImageBitmap(bm);
                  }
              }
          }
      }
  }
  
  /**
   * Tells attached list views the current data can no longer be used.
   */
  public void invalidateData() {
    notifyDataSetInvalidated();
  }

/**
 * Only TRACK rows count, indexed by the upper-cased first letter of the title. For example, "Abba"
 * at 1, "3 Days" at 2 and "ant" at 3 give A→1 and 0-9→2, and sorting yields ["0-9", "A"]. Titles
 * starting with any other character get no section.
 */
@Override
public Object[] getSections() {
  alphaIndexer = new HashMap<String, Integer>();
  
  int size = allResults.size();
  String ch;
  for (int x=0; x < size; x++) {
    if (allResults.get(x).getType().equals("TRACK")) {
      String s = allResults.get(x).getTrack().getTitle();
      if (s.length() > 0) {
        ch = s.substring(0, 1);
        ch = ch.toUpperCase();
        if (!alphaIndexer.containsKey(ch)) {
          // All digits share one "0-9" section, which keeps the first digit-led position.
          if (isInteger(ch)) {
            ch = "0-9";
            if (!alphaIndexer.containsKey(ch)) alphaIndexer.put(ch, x);
          }
          else if (ch.matches(".*[A-Z].*")) {
            alphaIndexer.put(ch, x);
          }
        } 
      }
    }
  }

  Set<String> sectionLetters = alphaIndexer.keySet();

  // create a list from the set to sort
  ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

  // Labels sort as strings, so "0-9" comes before letters because '0' is below 'A'.
  Collections.sort(sectionList);

  sections = new String[sectionList.size()];

  sections = sectionList.toArray(sections);

  return sections;
}

// True if the string is an optional leading '-' followed by ASCII digits only
public static boolean isInteger(String input)
{
    if (input == null) {
        return false;
    }
    int length = input.length();
    if (length == 0) {
        return false;
    }
    int i = 0;
    // A lone "-" is rejected, and for longer input the sign is skipped before checking digits.
    if (input.charAt(0) == '-') {
        if (length == 1) {
            return false;
        }
        i = 1;
    }
    for (; i < length; i++) {
        char c = input.charAt(i);
        if (c < '0' || c > '9') {
            return false;
        }
    }
    return true;
}

  /**
   * An index past the last section, or a call before getSections has built the sections, gives
   * position 0.
   */
  @Override
public int getPositionForSection(int sectionIndex) {    
  
  if (sections == null || sectionIndex > sections.length - 1) {
    return 0;
  }
  // get the position in the list for selected section
  return alphaIndexer.get(sections[sectionIndex]);
}

/**
 * Every position reports section 0.
 */
@Override
public int getSectionForPosition(int position) {
  
  return 0;
}

  /**
   * Affects only rows that start a new load after this call, since existing AsyncDrawables keep
   * the bitmap they were built with.
   */
  public void setPlaceholderBitmap(Bitmap placeholderBitmap) {
    this.placeholderBitmap = placeholderBitmap;
  }
}
