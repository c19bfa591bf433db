/*
 * A stand-in for the device's media store (MediaStore, authority "media"), written for running this
 * app under Robolectric, which has no media provider; it is not part of the app. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY). It lists the
 * audio files found, recursively, in the folder named by the system property "jukebox.musicDir"
 * (read at each query; unset means no audio), with tags read by mp3agic, and keeps playlists.
 * Served on the "external" volume: audio/media[/#] (query, update), audio/playlists[/#] (query,
 * insert, update, delete) and audio/playlists/#/members[/#] (the same; member rows joined with their
 * track's columns, _id being the member row's id and audio_id the track's). Rows live in an
 * in-memory SQLite database, so callers' projections, selections and sort orders run as on a device.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

    /** System property naming the folder whose audio files this media store lists. */
    public static final String MUSIC_DIR_PROPERTY = "jukebox.musicDir";

    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "amr", "mid", "midi"));
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, title, artist, album,"
            + " year, genre, duration, is_music, date_added, date_modified";
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
            + " _display_name TEXT, _size INTEGER, title TEXT, artist TEXT, album TEXT, year INTEGER,"
            + " genre TEXT, duration INTEGER, is_music INTEGER, date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
            + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
            + " playlist_id INTEGER, play_order INTEGER)",
        // What a members query returns: the member row and the columns of its track.
        "CREATE VIEW members_view AS SELECT m._id AS _id, m.audio_id AS audio_id,"
            + " m.playlist_id AS playlist_id, m.play_order AS play_order, " + AUDIO_COLUMNS
            + " FROM members m JOIN audio a ON a._id = m.audio_id",
        // As on a device: a deleted playlist or track leaves no member rows behind.
        "CREATE TRIGGER playlist_cleanup AFTER DELETE ON playlists BEGIN"
            + " DELETE FROM members WHERE playlist_id = old._id; END",
        "CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
            + " DELETE FROM members WHERE audio_id = old._id; END",
    };

    private static final int MEDIA = 1, MEDIA_ID = 2, PLAYLISTS = 3, PLAYLIST_ID = 4, MEMBERS = 5, MEMBER_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String volume : new String[] {MediaStore.VOLUME_EXTERNAL, "external_primary"}) {
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/media", MEDIA);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", MEDIA_ID);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/playlists", PLAYLISTS);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/playlists/#", PLAYLIST_ID);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/playlists/#/members", MEMBERS);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/playlists/#/members/#", MEMBER_ID);
        }
    }

    private SQLiteDatabase db;
    /** Last-modified time of each file when its row was last read, to re-read changed files only. */
    private final Map<String, Long> scanned = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String[] target = target(uri, match);
        if (match != PLAYLISTS && match != PLAYLIST_ID) refresh();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(target[0].equals("members") ? "members_view" : target[0]);
        if (sortOrder == null && target[0].equals("members")) {
            sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
        }
        Cursor c = qb.query(db, projection, where(target[1], selection), args(target, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        if (match == PLAYLISTS) {
            long now = System.currentTimeMillis() / 1000;
            putIfAbsent(values, MediaStore.Audio.Playlists.DATE_ADDED, now);
            putIfAbsent(values, MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        } else if (match == MEMBERS) {
            long playlistId = Long.parseLong(uri.getPathSegments().get(3));
            values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
            if (!values.containsKey(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
                // Without a play order the track goes to the end of the playlist.
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(play_order) + 1, 0) FROM members WHERE playlist_id = ?",
                        new String[] {String.valueOf(playlistId)}));
            }
        } else {
            throw new UnsupportedOperationException("Media store stand-in cannot insert into " + uri);
        }
        long id = db.insert(target(uri, match)[0], null, values);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String[] target = target(uri, match);
        if (match == PLAYLISTS || match == PLAYLIST_ID) {
            values = new ContentValues(values);
            putIfAbsent(values, MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        } else if (match != MEMBERS && match != MEMBER_ID) {
            refresh();
        }
        int count = db.update(target[0], values, where(target[1], selection), args(target, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String[] target = target(uri, match);
        if (match == MEDIA || match == MEDIA_ID) {
            // On a device this deletes the music file itself; the stand-in leaves files alone.
            throw new UnsupportedOperationException("Media store stand-in cannot delete " + uri);
        }
        int count = db.delete(target[0], where(target[1], selection), args(target, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) { return null; }

    /** The table behind a Uri, the condition its path sets, and the path's ids as that condition's arguments. */
    private static String[] target(Uri uri, int match) {
        List<String> seg = uri.getPathSegments();
        switch (match) {
            case MEDIA: return new String[] {"audio", null};
            case MEDIA_ID: return new String[] {"audio", "_id = ?", seg.get(3)};
            case PLAYLISTS: return new String[] {"playlists", null};
            case PLAYLIST_ID: return new String[] {"playlists", "_id = ?", seg.get(3)};
            case MEMBERS: return new String[] {"members", "playlist_id = ?", seg.get(3)};
            case MEMBER_ID: return new String[] {"members", "playlist_id = ? AND _id = ?", seg.get(3), seg.get(5)};
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /** The path's ids, then the caller's arguments, in the order where() puts their conditions. */
    private static String[] args(String[] target, String[] selectionArgs) {
        List<String> args = new ArrayList<>(Arrays.asList(target).subList(2, target.length));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static String where(String fromUri, String selection) {
        if (fromUri == null || selection == null || selection.isEmpty()) {
            return fromUri != null ? fromUri : selection;
        }
        return "(" + fromUri + ") AND (" + selection + ")";
    }

    private static void putIfAbsent(ContentValues values, String key, long value) {
        if (!values.containsKey(key)) values.put(key, value);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Brings the audio table in line with the music folder; a path keeps its id while it exists. */
    private void refresh() {
        List<File> files = new ArrayList<>();
        String dir = System.getProperty(MUSIC_DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) collect(new File(dir), files);
        Set<String> present = new HashSet<>();
        db.beginTransaction();
        try {
            for (File file : files) {
                String path = file.getAbsolutePath();
                present.add(path);
                Long seen = scanned.get(path);
                if (seen != null && seen == file.lastModified()) continue;
                ContentValues values = readFile(file);
                if (db.update("audio", values, "_data = ?", new String[] {path}) == 0) {
                    values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    db.insert("audio", null, values);
                }
                scanned.put(path, file.lastModified());
            }
            List<String> gone = new ArrayList<>();
            Cursor c = db.query("audio", new String[] {"_data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!present.contains(c.getString(0))) gone.add(c.getString(0));
            }
            c.close();
            for (String path : gone) {
                db.delete("audio", "_data = ?", new String[] {path});
                scanned.remove(path);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (AUDIO_EXTENSIONS.contains(extension(child.getName()))) {
                out.add(child);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** One audio row for a file: tags from an MP3's ID3v2 tag, else its ID3v1 tag. */
    private static ContentValues readFile(File file) {
        String name = file.getName();
        String title = null, artist = null, album = null, year = null, genre = null;
        long duration = 0;
        if (extension(name).equals("mp3")) {
            try {
                Mp3File mp3 = new Mp3File(file.getAbsolutePath());
                duration = mp3.getLengthInMilliseconds();
                for (ID3v1 tag : new ID3v1[] {mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null,
                        mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null}) {
                    if (tag != null) {
                        title = first(title, tag.getTitle());
                        artist = first(artist, tag.getArtist());
                        album = first(album, tag.getAlbum());
                        year = first(year, tag.getYear());
                        boolean knownGenre = tag instanceof ID3v2
                                || (tag.getGenre() >= 0 && tag.getGenre() < ID3v1Genres.GENRES.length);
                        genre = first(genre, knownGenre ? tag.getGenreDescription() : null);
                    }
                }
            } catch (Exception e) {
                // An unreadable file is still listed, under its file name, as a device does.
            }
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.SIZE, file.length());
        v.put(MediaStore.Audio.Media.TITLE,
                title != null ? title : name.substring(0, name.length() - extension(name).length() - 1));
        v.put(MediaStore.Audio.Media.ARTIST, artist != null ? artist : MediaStore.UNKNOWN_STRING);
        // Untagged albums are named after their folder, as the device's scanner does.
        v.put(MediaStore.Audio.Media.ALBUM, album != null ? album : file.getParentFile().getName());
        v.put(MediaStore.Audio.Media.YEAR, year != null && year.matches("\\d{4}.*")
                ? Integer.valueOf(year.substring(0, 4)) : null);
        v.put(MediaStore.Audio.Media.GENRE, genre);
        v.put(MediaStore.Audio.Media.DURATION, duration);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        return v;
    }

    private static String first(String current, String candidate) {
        boolean empty = candidate == null || candidate.trim().isEmpty();
        return current != null || empty ? current : candidate.trim();
    }
}
