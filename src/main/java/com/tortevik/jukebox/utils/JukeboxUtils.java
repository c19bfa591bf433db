package com.tortevik.jukebox.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.tortevik.jukebox.Jukebox;
import com.tortevik.jukebox.MyDBHandler;
import com.tortevik.jukebox.Playlist;
import com.tortevik.jukebox.Theme;
import com.tortevik.jukebox.Track;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers: colors and dialog drawables built from Jukebox.theme, raw resources, the web
 * address setting with a JSON post, and the device (MediaStore) playlists.
 */
public class JukeboxUtils {

    /**
     * System property naming the root of every outside web address: the last.fm API lives under
     * webRoot + "/2.0/" and the collection server under webRoot + "/jukebox/...".
     */
    public static final String WEB_ROOT_PROPERTY = "jukebox.webRoot";
    public static final String DEFAULT_WEB_ROOT = "https://ws.audioscrobbler.com";

    private static final int HTTP_TIMEOUT = 10000;
    private static final String SYSTEM_PLAYLIST_TYPE = "system";

    private JukeboxUtils() {
    }

    /**
     * Read on every request, so a run can change it at any time. A trailing slash is dropped.
     */
    public static String webRoot() {
        String root = System.getProperty(WEB_ROOT_PROPERTY, DEFAULT_WEB_ROOT);
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root;
    }

    /**
     * Posts the JSON text with Content-Type application/json and returns the HTTP status code.
     */
    public static int postJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                readStream(in);
            }
            return code;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Line breaks are kept as "\n".
     */
    public static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * The whole raw resource as text, one line per line of the file. Returns what was read so far
     * (possibly "") when reading fails.
     */
    public static String readRawTextFile(Context context, int rawId) {
        try {
            return readStream(context.getResources().openRawResource(rawId));
        } catch (IOException | Resources.NotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The same color with its alpha multiplied by factor, e.g. 0.7f for a 70 percent fade.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A shade of the color for the second stop of a gradient: lighter when lighter is true,
     * otherwise darker. Alpha is kept.
     */
    public static int adjustColor(int color, boolean lighter) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (lighter) {
            hsv[2] = Math.min(1f, hsv[2] * 1.2f + 0.05f);
        } else {
            hsv[2] = hsv[2] * 0.8f;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Rounded dialog background filled with fill and edged with stroke.
     */
    public static Drawable createDialogDrawable(int fill, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fill);
        gd.setCornerRadius(dp(8));
        gd.setStroke(Math.max(1, Math.round(dp(1))), stroke);
        return gd;
    }

    /**
     * A new button background on every call (drawables keep state, so they are not shared): the
     * header gradient of Jukebox.theme, a lighter solid shade while pressed.
     */
    public static Drawable createDialogButton() {
        Theme theme = Jukebox.theme;
        int header = theme.getHeaderColor();
        int edge = adjustAlpha(theme.getHeaderPrimaryTextColor(), 0.3f);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(adjustColor(header, true));
        pressed.setCornerRadius(dp(6));
        pressed.setStroke(Math.max(1, Math.round(dp(1))), theme.getIconColor());

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {header, adjustColor(header, false)});
        normal.setCornerRadius(dp(6));
        normal.setStroke(Math.max(1, Math.round(dp(1))), edge);

        StateListDrawable button = new StateListDrawable();
        button.addState(new int[] {android.R.attr.state_pressed}, pressed);
        button.addState(new int[] {android.R.attr.state_focused}, pressed);
        button.addState(new int[] {}, normal);
        return button;
    }

    /**
     * Checked and unchecked tint for check boxes and radio buttons. The themes set no enabled
     * color (it stays 0, fully transparent), so the primary text color stands in for it then.
     */
    public static ColorStateList createButtonTintList() {
        Theme theme = Jukebox.theme;
        int enabled = theme.getCompoundButtonColorEnabled();
        if (enabled == 0) {
            enabled = theme.getPrimaryTextColor();
        }
        return new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                new int[] {enabled, theme.getCompoundButtonColorDisabled()});
    }

    /**
     * Prints the color of a hex text ("#RRGGBB", "#AARRGGBB", with or without '#') as an int and
     * with the gradient shades the themes derive from it.
     */
    public static void outputTheme(String hex) {
        String text = hex.trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            int color = Color.parseColor(text);
            System.out.println("Color " + text + " = " + color
                    + " darker: " + toHex(adjustColor(color, false))
                    + " lighter: " + toHex(adjustColor(color, true)));
        } catch (IllegalArgumentException e) {
            System.out.println("Not a color: " + hex);
        }
    }

    private static String toHex(int color) {
        return String.format("#%08X", color);
    }

    private static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    // ----- Device playlists (MediaStore.Audio.Playlists) -----

    /**
     * Every device playlist as a Playlist of type "system" with its MediaStore id and member
     * count, sorted by name. Empty when the media store cannot be read.
     */
    public static ArrayList<Playlist> getSystemPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try {
            Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                    null, null, MediaStore.Audio.Playlists.NAME);
            if (c == null) {
                return playlists;
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                if (name == null) {
                    continue;
                }
                Playlist playlist = new Playlist(name, countMembers(resolver, id));
                playlist.setType(SYSTEM_PLAYLIST_TYPE);
                playlist.setSystemID((int) id);
                playlists.add(playlist);
            }
            c.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return playlists;
    }

    /**
     * The tracks of the named device playlist in play order, or an empty list when there is no
     * such playlist.
     */
    public static ArrayList<Track> loadSystemPlaylist(Context context, String name) {
        return loadSystemPlaylist(context, name, new MyDBHandler(context, null, null, 1));
    }

    /**
     * As loadSystemPlaylist(Context, String). A member found in the database (by path) is
     * returned as the database track, so it carries its id, genre, play count and rating;
     * otherwise the track is built from the member row.
     */
    public static ArrayList<Track> loadSystemPlaylist(Context context, String name, MyDBHandler dbHandler) {
        ArrayList<Track> tracks = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try {
            long id = findPlaylistId(resolver, name);
            if (id < 0) {
                return tracks;
            }
            Cursor c = resolver.query(membersUri(id),
                    new String[] {MediaStore.Audio.Playlists.Members.DATA,
                            MediaStore.Audio.Playlists.Members.TITLE,
                            MediaStore.Audio.Playlists.Members.ARTIST,
                            MediaStore.Audio.Playlists.Members.ALBUM,
                            MediaStore.Audio.Playlists.Members.YEAR},
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
            if (c == null) {
                return tracks;
            }
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path == null) {
                    continue;
                }
                Track track = dbHandler != null ? dbHandler.findTrackByFilename(path) : null;
                if (track == null || !path.equals(track.getPath())) {
                    track = new Track(c.getString(1), c.getString(2), c.getString(3),
                            c.getString(4), "", path);
                }
                tracks.add(track);
            }
            c.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Appends the track to the named device playlist, creating the playlist when absent. False
     * when the track is already in it, is not in the media store, or the store cannot be written.
     */
    public static boolean addToSystemPlaylist(Context context, Track track, String name) {
        ContentResolver resolver = context.getContentResolver();
        try {
            long audioId = findAudioId(resolver, track.getPath());
            if (audioId < 0) {
                return false;
            }
            long playlistId = findPlaylistId(resolver, name);
            if (playlistId < 0) {
                playlistId = createPlaylist(resolver, name);
                if (playlistId < 0) {
                    return false;
                }
            }
            Uri members = membersUri(playlistId);
            Cursor c = resolver.query(members,
                    new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                    null, null, null);
            int lastOrder = 0;
            if (c != null) {
                while (c.moveToNext()) {
                    if (c.getLong(0) == audioId) {
                        c.close();
                        return false;
                    }
                    lastOrder = Math.max(lastOrder, c.getInt(1));
                }
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, lastOrder + 1);
            return resolver.insert(members, values) != null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the tracks, in order, as the named device playlist, replacing a playlist of that
     * name. Tracks the media store does not know are left out. False when nothing could be
     * written.
     */
    public static boolean createSystemPlaylist(Context context, ArrayList<Track> tracks, String name) {
        ContentResolver resolver = context.getContentResolver();
        try {
            deleteSystemPlaylist(name, context);
            long playlistId = createPlaylist(resolver, name);
            if (playlistId < 0) {
                return false;
            }
            HashMap<String, Long> audioIds = audioIdsByPath(resolver);
            ArrayList<ContentValues> rows = new ArrayList<>();
            for (Track track : tracks) {
                Long audioId = audioIds.get(track.getPath());
                if (audioId == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, rows.size() + 1);
                rows.add(values);
            }
            if (rows.size() > 0) {
                resolver.bulkInsert(membersUri(playlistId), rows.toArray(new ContentValues[0]));
            }
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteSystemPlaylist(String name, Context context) {
        try {
            context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Playlists.NAME + " = ?", new String[] {name});
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void renameSystemPlaylist(String oldName, String newName, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        try {
            context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values, MediaStore.Audio.Playlists.NAME + " = ?", new String[] {oldName});
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static Uri membersUri(long playlistId) {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }

    /** The MediaStore id of the first playlist with this exact name, or -1. */
    private static long findPlaylistId(ContentResolver resolver, String name) {
        long id = -1;
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + " = ?", new String[] {name}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    private static long createPlaylist(ContentResolver resolver, String name) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        return ContentUris.parseId(uri);
    }

    private static int countMembers(ContentResolver resolver, long playlistId) {
        int count = 0;
        Cursor c = resolver.query(membersUri(playlistId),
                new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /** The media store id of the audio file with this path, or -1. */
    private static long findAudioId(ContentResolver resolver, String path) {
        long id = -1;
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " = ?", new String[] {path}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    private static HashMap<String, Long> audioIdsByPath(ContentResolver resolver) {
        HashMap<String, Long> ids = new HashMap<>();
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(1) != null) {
                    ids.put(c.getString(1), c.getLong(0));
                }
            }
            c.close();
        }
        return ids;
    }
}
