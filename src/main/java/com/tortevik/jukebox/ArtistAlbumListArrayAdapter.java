package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The albums of one artist. Rows are those of AlbumListArrayAdapter without the artist line,
 * since the artist is the one being viewed.
 */
public class ArtistAlbumListArrayAdapter extends AlbumListArrayAdapter
{
    public ArtistAlbumListArrayAdapter(Context context, ArrayList<Album> values, Bitmap placeholderBitmap)
    {
        super(context, values, placeholderBitmap);
        showArtist = false;
    }
}
