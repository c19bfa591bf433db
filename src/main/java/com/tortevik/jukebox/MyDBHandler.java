/*
 * Stores the jukebox library in a local SQLite file, Jukebox.db, and turns its rows into Track,
 * Artist, Album, Genre, Year, Playlist and SearchResult objects. onCreate builds six tables
 * (alltracks, artists, playlists, trackedits, recentlyadded and the lyrics table), and onUpgrade
 * migrates older files to the same layout. Most other methods open the writable database through
 * SQLiteOpenHelper and run one query or a batch of inserts. Artist rows hold figures derived from
 * alltracks: track count, most common genre, summed plays and a rating average. Playlist and edit
 * rows copy a track's tags and keep its alltracks _id in trackid, so updateTrack and saveRating
 * rewrite those copies as well. Readers pick cursor columns by fixed position, so the column order
 * in the CREATE TABLE statements must stay as it is.
 */
package com.tortevik.jukebox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.tortevik.jukebox.objects.Rating;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLiteOpenHelper opens the file on the first getWritableDatabase call. It runs onCreate for a
 * new file, or onUpgrade when the stored version is below DATABASE_VERSION, and later calls reuse
 * the open database.
 */
public class MyDBHandler extends SQLiteOpenHelper {

    /**
     * Version handed to SQLiteOpenHelper. onUpgrade has branches for stored versions 1 and 2, so
     * raising this value needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "Jukebox.db";
    /**
     * Column names of alltracks. The fresh layout puts them at positions 0 to 11 in this order,
     * and readers such as getAllTracks index the cursor by those positions: 0 id, 1 title, 2
     * artist, 3 album, 4 year, 5 genre, 6 path, 7 playcount, 8 lastplayed, 9 rating.
     */
    public static final String TABLE_ALLTRACKS = "alltracks";
    public static final String ALLTRACKS_ID = "_id";
    public static final String ALLTRACKS_TITLE = "title";
    public static final String ALLTRACKS_ARTIST = "artist";
    public static final String ALLTRACKS_ALBUM = "album";
    public static final String ALLTRACKS_YEAR = "year";
    public static final String ALLTRACKS_GENRE = "genre";
    public static final String ALLTRACKS_PATH = "path";
    public static final String ALLTRACKS_PLAYCOUNT = "playcount";
    public static final String ALLTRACKS_LASTPLAYED = "lastplayed";
    public static final String ALLTRACKS_RATING = "rating";
    public static final String ALLTRACKS_WASEDITED = "wasedited";
    public static final String ALLTRACKS_DURATION = "duration";

    /**
     * Column names of artists, at positions 0 to 6 in this order. The artist readers index them as
     * 1 name, 2 trackcount, 3 genre, 4 playcount, 5 lastplayed, 6 rating.
     */
    public static final String TABLE_ARTISTS = "artists";
    public static final String ARTISTS_ID = "_id";
    public static final String ARTISTS_NAME = "name";
    public static final String ARTISTS_TRACKCOUNT = "trackcount";
    public static final String ARTISTS_GENRE = "genre";
    public static final String ARTISTS_PLAYCOUNT = "playcount";
    public static final String ARTISTS_LASTPLAYED = "lastplayed";
    public static final String ARTISTS_RATING = "rating";

    /**
     * Column names of playlists. Positions are 0 id and 1 playlistname, then title, artist, album,
     * year, genre and path at 2 to 7, trackid at 8 and rating at 9. trackid holds the _id of the
     * matching alltracks row.
     */
    public static final String TABLE_PLAYLISTS = "playlists";
    public static final String PLAYLISTS_ID = "_id";
    public static final String PLAYLISTS_PLAYLISTNAME = "playlistname";
    public static final String PLAYLISTS_TITLE = "title";
    public static final String PLAYLISTS_ARTIST = "artist";
    public static final String PLAYLISTS_ALBUM = "album";
    public static final String PLAYLISTS_YEAR = "year";
    public static final String PLAYLISTS_GENRE = "genre";
    public static final String PLAYLISTS_PATH = "path";
    public static final String PLAYLISTS_TRACKID = "trackid";

    /**
     * trackedits has no column constants of its own. It uses the alltracks names with trackid
     * inserted at position 1, which moves every later column one place to the right.
     */
    public static final String TABLE_TRACKEDITS = "trackedits";

    /**
     * Lyrics are keyed by file path, not by track id, so dropping and re-creating alltracks leaves
     * them in place.
     */
    public static final String TABLE_LYRICS = "lyricstable";
    public static final String LYRICS_ID = "_id";
    public static final String LYRICS_PATH = "path";
    public static final String LYRICS_LYRICS = "lyrics";

    /**
     * Column names of recentlyadded. Their string values equal the ALLTRACKS_* ones, which is why
     * the methods below mix the two sets freely for this table.
     */
    public static final String TABLE_RECENTLYADDED = "recentlyadded";
    public static final String RECENTLYADDED_ID = "_id";
    public static final String RECENTLYADDED_TITLE = "title";
    public static final String RECENTLYADDED_ARTIST = "artist";
    public static final String RECENTLYADDED_ALBUM = "album";
    public static final String RECENTLYADDED_YEAR = "year";
    public static final String RECENTLYADDED_GENRE = "genre";
    public static final String RECENTLYADDED_PATH = "path";
    public static final String RECENTLYADDED_PLAYCOUNT = "playcount";
    public static final String RECENTLYADDED_LASTPLAYED = "lastplayed";

    /**
     * onUpgrade sets this after a migration so that its closing onCreate call skips every CREATE
     * TABLE. It belongs to the instance and nothing here resets it.
     */
    public boolean upgraded = false;

    /**
     * The name and version arguments are not used: the helper always opens Jukebox.db at
     * DATABASE_VERSION. factory may be null, which gives the default cursor.
     */
    public MyDBHandler(Context context,
                        String name,
                        SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Runs for a new file and again at the end of onUpgrade. Each CREATE TABLE fixes the column
     * positions that the readers depend on. Tables rebuilt later by the drop-and-recreate methods
     * may stop earlier, without duration, but they keep the same leading positions.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query;
        System.out.println("db oncreate. Upgraded: " + upgraded);
        // Skipped after a migration in onUpgrade, because the tables already exist and CREATE
        // TABLE without IF NOT EXISTS would fail on them.
        if (!upgraded) {
            // alltracks holds one row per audio file. addTrack keeps paths unique through a NOT
            // EXISTS check, not through a constraint.
            query = "CREATE TABLE " + TABLE_ALLTRACKS + "(" +
                    ALLTRACKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ALLTRACKS_TITLE + " TEXT, " + ALLTRACKS_ARTIST + " TEXT, " +
                    ALLTRACKS_ALBUM + " TEXT, " + ALLTRACKS_YEAR + " TEXT, " + ALLTRACKS_GENRE + " TEXT, " +
                    ALLTRACKS_PATH + " TEXT, " + ALLTRACKS_PLAYCOUNT + " INTEGER, " +
                    ALLTRACKS_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER," + ALLTRACKS_WASEDITED + " INTEGER," +
                    ALLTRACKS_DURATION + " STRING);";
            db.execSQL(query);

            // artists stores figures derived from alltracks: trackcount, the most common genre, a
            // summed play count and a REAL rating average.
            query = "CREATE TABLE " + TABLE_ARTISTS + "(" +
                    ARTISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ARTISTS_NAME + " TEXT, " + ARTISTS_TRACKCOUNT + " INTEGER, " +
                    ARTISTS_GENRE + " TEXT, " + ARTISTS_PLAYCOUNT + " INTEGER, " +
                    ARTISTS_LASTPLAYED + " TEXT, " + ARTISTS_RATING + " REAL);";
            System.out.println("ARTISTS table query: " + query);
            db.execSQL(query);

            // playlists also carries rating, wasedited and duration under the alltracks names, at
            // positions 9 to 11.
            query = "CREATE TABLE " + TABLE_PLAYLISTS + "(" +
                    PLAYLISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PLAYLISTS_PLAYLISTNAME + " TEXT, " + PLAYLISTS_TITLE + " TEXT, " +
                    PLAYLISTS_ARTIST + " TEXT, " + PLAYLISTS_ALBUM + " TEXT, " + PLAYLISTS_YEAR + " TEXT, " + PLAYLISTS_GENRE + " TEXT, " +
                    PLAYLISTS_PATH + " TEXT, " + PLAYLISTS_TRACKID + " INTEGER," + ALLTRACKS_RATING + " INTEGER," + ALLTRACKS_WASEDITED + " INTEGER," +
                    ALLTRACKS_DURATION + " STRING);";
            db.execSQL(query);

            // _id is this table's own row id. trackid at position 1 links the edit to the
            // alltracks row it changes, and updateTrack finds rows by it.
            query = "CREATE TABLE " + TABLE_TRACKEDITS + "(" +
                    ALLTRACKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +  PLAYLISTS_TRACKID + " INTEGER, " +
                    ALLTRACKS_TITLE + " TEXT, " + ALLTRACKS_ARTIST + " TEXT, " +
                    ALLTRACKS_ALBUM + " TEXT, " + ALLTRACKS_YEAR + " TEXT, " + ALLTRACKS_GENRE + " TEXT, " +
                    ALLTRACKS_PATH + " TEXT, " + ALLTRACKS_PLAYCOUNT + " INTEGER, " +
                    ALLTRACKS_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER," + ALLTRACKS_WASEDITED + " INTEGER," +
                    ALLTRACKS_DURATION + " STRING);";
            db.execSQL(query);

            // recentlyadded repeats the track columns so its rows can be listed without a join.
            // saveRating keeps its rating column in step by matching the path.
            query = "CREATE TABLE " + TABLE_RECENTLYADDED + "(" +
                    RECENTLYADDED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    RECENTLYADDED_TITLE + " TEXT, " + RECENTLYADDED_ARTIST + " TEXT, " +
                    RECENTLYADDED_ALBUM + " TEXT, " + RECENTLYADDED_YEAR + " TEXT, " + RECENTLYADDED_GENRE + " TEXT, " +
                    RECENTLYADDED_PATH + " TEXT, " + RECENTLYADDED_PLAYCOUNT + " INTEGER, " +
                    RECENTLYADDED_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER, " + ALLTRACKS_WASEDITED + " INTEGER," +
                    ALLTRACKS_DURATION + " STRING);";
            db.execSQL(query);

            // A lyrics row has only a path and the text. getLyrics reads the first row stored for
            // a path.
            query = "CREATE TABLE " + TABLE_LYRICS + "(" +
                    LYRICS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    LYRICS_PATH + " TEXT, " + LYRICS_LYRICS + " TEXT);";
            db.execSQL(query);

        }
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the stored version is below
     * DATABASE_VERSION. A version-1 file needs the rating, wasedited and duration columns and the
     * lyrics table. A version-2 file needs only the lyrics table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("On upgrade. oldversion: " + oldVersion);
        if (newVersion > oldVersion) {
            if (oldVersion == 1) {
                System.out.println("Updating from version 1 to latest: 2.");
                String sql = "SELECT * FROM alltracks;";
                // The SELECT * is run only to read column names from the cursor. getColumnIndex
                // returns -1 for an absent column, so rating and wasedited are added only where
                // they are missing.
                Cursor c = db.rawQuery(sql, null);
                if (c.getColumnIndex("rating") == -1) {
                    sql = "ALTER TABLE alltracks ADD COLUMN rating INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                }
                if (c.getColumnIndex("wasedited") == -1) {
                    sql = "ALTER TABLE alltracks ADD COLUMN wasedited INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                }
                c.close();
                sql = "SELECT * FROM trackedits;";
                c = db.rawQuery(sql, null);
                if (c.getColumnIndex("rating") == -1) {
                    sql = "ALTER TABLE trackedits ADD COLUMN rating INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                }
                if (c.getColumnIndex("wasedited") == -1) {
                    sql = "ALTER TABLE trackedits ADD COLUMN wasedited INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                }
                c.close();
                // playlists, recentlyadded and artists get their new columns without that check. A
                // version-1 file must therefore lack them, or ALTER TABLE makes execSQL throw.
                sql = "ALTER TABLE playlists ADD COLUMN rating INTEGER DEFAULT 0;";
                db.execSQL(sql);
                sql = "ALTER TABLE playlists ADD COLUMN wasedited INTEGER DEFAULT 0;";
                db.execSQL(sql);
                sql = "ALTER TABLE recentlyadded ADD COLUMN rating INTEGER DEFAULT 0;";
                db.execSQL(sql);
                sql = "ALTER TABLE recentlyadded ADD COLUMN wasedited INTEGER DEFAULT 0;";
                db.execSQL(sql);
                // The artist rating is REAL because saveRating and updateArtistRatings store a
                // fractional average there.
                sql = "ALTER TABLE artists ADD COLUMN rating REAL DEFAULT 0;";
                db.execSQL(sql);
                // duration is added with no default, so rows that existed before the upgrade hold
                // NULL in it.
                sql = "ALTER TABLE alltracks ADD COLUMN duration STRING;";
                db.execSQL(sql);
                sql = "ALTER TABLE playlists ADD COLUMN duration STRING;";
                db.execSQL(sql);
                sql = "ALTER TABLE recentlyadded ADD COLUMN duration STRING;";
                db.execSQL(sql);
                sql = "ALTER TABLE trackedits ADD COLUMN duration STRING;";
                db.execSQL(sql);
                sql = "CREATE TABLE " + TABLE_LYRICS + "(" +
                            LYRICS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            LYRICS_PATH + " TEXT, " + LYRICS_LYRICS + " TEXT);";
                db.execSQL(sql);
            }
            else if (oldVersion == 2) {
                String sql = "CREATE TABLE " + TABLE_LYRICS + "(" +
                            LYRICS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            LYRICS_PATH + " TEXT, " + LYRICS_LYRICS + " TEXT);";
                db.execSQL(sql);
            }
            // Set for every upgrade, including one whose oldVersion matches neither branch, so
            // onCreate below then creates nothing either.
            upgraded = true;
        }
        // Always called. It builds the full schema only when upgraded is still false.
        onCreate(db);
    }

    /**
     * Adds rating and wasedited to recentlyadded on demand. SQLite refuses to add a column that
     * already exists, so calling this on a table that has either column makes execSQL throw.
     */
    public void alterTable() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "ALTER TABLE recentlyadded ADD COLUMN rating INTEGER DEFAULT 0;";
        db.execSQL(sql);
        sql = "ALTER TABLE recentlyadded ADD COLUMN wasedited INTEGER DEFAULT 0;";
        db.execSQL(sql);
    }

    /**
     * Drops artists, losing every stored play count and rating, and re-creates it empty in the
     * onCreate layout. updateAllArtists or updateArtist can then fill it again.
     */
    public void createArtistsTable() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "DROP TABLE IF EXISTS " + TABLE_ARTISTS;
        db.execSQL(sql);
        String query;
        query = "CREATE TABLE " + TABLE_ARTISTS + "(" +
                ARTISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ARTISTS_NAME + " TEXT, " + ARTISTS_TRACKCOUNT + " INTEGER, " +
                ARTISTS_GENRE + " TEXT, " + ARTISTS_PLAYCOUNT + " INTEGER, " +
                ARTISTS_LASTPLAYED + " TEXT, " + ARTISTS_RATING + " REAL);";
        System.out.println("ARTISTS table query: " + query);
        db.execSQL(query);

    }

    /**
     * Discards every stored edit. The re-created table has the onCreate layout.
     */
    public void createEditsTable() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "DROP TABLE IF EXISTS " + TABLE_TRACKEDITS;
        db.execSQL(sql);
        String query = "CREATE TABLE " + TABLE_TRACKEDITS + "(" +
                ALLTRACKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PLAYLISTS_TRACKID + " INTEGER, " +
                ALLTRACKS_TITLE + " TEXT, " + ALLTRACKS_ARTIST + " TEXT, " +
                ALLTRACKS_ALBUM + " TEXT, " + ALLTRACKS_YEAR + " TEXT, " + ALLTRACKS_GENRE + " TEXT, " +
                ALLTRACKS_PATH + " TEXT, " + ALLTRACKS_PLAYCOUNT + " INTEGER, " +
                ALLTRACKS_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER," + ALLTRACKS_WASEDITED + " INTEGER," +
                ALLTRACKS_DURATION + " STRING);";
        System.out.println(query);
        db.execSQL(query);
    }

    /**
     * Empties recentlyadded by dropping it. Unlike onCreate, the new table has no duration column,
     * but positions 0 to 10 are unchanged, so getRecentlyAdded still reads it correctly.
     */
    public void createRecentlyAddedTable() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "DROP TABLE IF EXISTS " + TABLE_RECENTLYADDED;
        db.execSQL(sql);
        String query;
        query = "CREATE TABLE " + TABLE_RECENTLYADDED + "(" +
                RECENTLYADDED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RECENTLYADDED_TITLE + " TEXT, " + RECENTLYADDED_ARTIST + " TEXT, " +
                RECENTLYADDED_ALBUM + " TEXT, " + RECENTLYADDED_YEAR + " TEXT, " + RECENTLYADDED_GENRE + " TEXT, " +
                RECENTLYADDED_PATH + " TEXT, " + RECENTLYADDED_PLAYCOUNT + " INTEGER, " +
                RECENTLYADDED_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER, " + ALLTRACKS_WASEDITED + " INTEGER);";
        db.execSQL(query);
    }


    /**
     * Removes every track by dropping alltracks, so _id values start from 1 again in the new
     * table. The new table has no duration column. playlists, trackedits, recentlyadded and lyrics
     * rows that refer to tracks by trackid or path are left as they are.
     */
    public void deleteAllTracks() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "DROP TABLE IF EXISTS " + TABLE_ALLTRACKS;
        db.execSQL(sql);
        String query;
        query = "CREATE TABLE " + TABLE_ALLTRACKS + "(" +
                ALLTRACKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ALLTRACKS_TITLE + " TEXT, " + ALLTRACKS_ARTIST + " TEXT, " +
                ALLTRACKS_ALBUM + " TEXT, " + ALLTRACKS_YEAR + " TEXT, " + ALLTRACKS_GENRE + " TEXT, " +
                ALLTRACKS_PATH + " TEXT, " + ALLTRACKS_PLAYCOUNT + " INTEGER, " +
                ALLTRACKS_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER," + ALLTRACKS_WASEDITED + " INTEGER);";
        db.execSQL(query);

    }

    /**
     * The ALLTRACKS_* names used here are the same strings as the RECENTLYADDED_* ones. The new
     * table has rating and wasedited but no duration column.
     */
    public void deleteRecentlyAdded() {
        SQLiteDatabase db = getWritableDatabase();
        // Dropping the table discards every row, so the list stays empty until addTrack or
        // updateRecentlyAdded inserts again.
        String sql = "DROP TABLE IF EXISTS " + TABLE_RECENTLYADDED;
        db.execSQL(sql);
        String query;
        query = "CREATE TABLE " + TABLE_RECENTLYADDED + "(" +
                ALLTRACKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ALLTRACKS_TITLE + " TEXT, " + ALLTRACKS_ARTIST + " TEXT, " +
                ALLTRACKS_ALBUM + " TEXT, " + ALLTRACKS_YEAR + " TEXT, " + ALLTRACKS_GENRE + " TEXT, " +
                ALLTRACKS_PATH + " TEXT, " + ALLTRACKS_PLAYCOUNT + " INTEGER, " +
                ALLTRACKS_LASTPLAYED + " TEXT, " + ALLTRACKS_RATING + " INTEGER, " + ALLTRACKS_WASEDITED + " INTEGER);";
        db.execSQL(query);

    }




    /**
     * Adds one file to the library and to recentlyadded, each insert in its own transaction.
     * bindString rejects null, so title, artist, album, year, genre and path must all be non-null.
     * The recentlyadded insert has no path check: adding the same path twice leaves one alltracks
     * row but two recentlyadded rows.
     */
    public void addTrack(Track track) {
        // Inserts the track only when no row with the same path exists yet
        String sql = "INSERT INTO " + TABLE_ALLTRACKS + " ( " + ALLTRACKS_TITLE + "," + ALLTRACKS_ARTIST + "," + ALLTRACKS_ALBUM + "," +
                ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + ALLTRACKS_PLAYCOUNT + "," + ALLTRACKS_RATING +
                 ") SELECT ?, ?, ?, ?, ?, ?, ?, ?" +
                " WHERE NOT EXISTS (SELECT 1 FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_PATH + " = ?)";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // INSERT ... SELECT without FROM produces one row of the bound values. The NOT EXISTS
        // clause turns that into zero rows when the path is already stored, so nothing is
        // inserted.
        SQLiteStatement stmt = db.compileStatement(sql);
            System.out.println(track.getPath());
            stmt.bindString(1, track.getTitle());
            stmt.bindString(2, track.getArtist());
            stmt.bindString(3, track.getAlbum());
            stmt.bindString(4, track.getYear());
            stmt.bindString(5, track.getGenre());
            stmt.bindString(6, track.getPath());
            stmt.bindLong(7, track.getPlayCount());
            stmt.bindLong(8, track.getRating());
            // The ninth parameter repeats the path for the NOT EXISTS subquery. The first eight
            // fill the inserted row in column-list order.
            stmt.bindString(9, track.getPath());
            stmt.execute();
            stmt.clearBindings();
            // Marking the transaction successful before endTransaction makes it commit; without
            // this call the insert would be rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();

        // The recentlyadded row is given no rating, so that column holds NULL, or 0 in a table
        // whose rating column came from an upgrade with DEFAULT 0.
        sql = "INSERT INTO " + TABLE_RECENTLYADDED + " ( " + ALLTRACKS_TITLE + "," + ALLTRACKS_ARTIST + "," + ALLTRACKS_ALBUM + "," +
                ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + ALLTRACKS_PLAYCOUNT +
                ") VALUES ( ?, ?, ?, ?, ?, ?, ?)";
        db.beginTransaction();
        stmt = db.compileStatement(sql);
        System.out.println(track.getPath());
        stmt.bindString(1, track.getTitle());
        stmt.bindString(2, track.getArtist());
        stmt.bindString(3, track.getAlbum());
        stmt.bindString(4, track.getYear());
        stmt.bindString(5, track.getGenre());
        stmt.bindString(6, track.getPath());
        stmt.bindLong(7, track.getPlayCount());
        stmt.execute();
        stmt.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();
    }



    /**
     * Returns one playlist's tracks sorted by title. Positions follow the playlists layout, so the
     * Track id comes from trackid at position 8, which is the alltracks _id, not the playlist
     * row's own _id. Play count and last played are not stored in playlists and stay unset. An
     * unknown name gives an empty list.
     */
    public ArrayList<Track> loadPlaylist(String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Track> returnList = new ArrayList<Track>();
        // Doubling each apostrophe keeps the name inside the SQL string literal: Rock 'n' Roll
        // becomes 'Rock ''n'' Roll'.
        String query = "SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "' ORDER BY " + ALLTRACKS_TITLE + ";";
        Cursor c = db.rawQuery(query, null);
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.setArtist(c.getString(3));
                track.setTitle(c.getString(2));
                track.setAlbum(c.getString(4));
                track.setYear(c.getString(5));
                track.setGenre(c.getString(6));
                track.setPath(c.getString(7));
                track.set_id(c.getInt(8));
                track.setRating(c.getInt(9));
                returnList.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return returnList;
    }

    /**
     * Same column mapping as loadPlaylist, but with no ORDER BY, so SQLite decides the row order.
     */
    public ArrayList<Track> loadPlaylistUnsorted(String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Track> returnList = new ArrayList<Track>();
        String query = "SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(query, null);
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.setArtist(c.getString(3));
                track.setTitle(c.getString(2));
                track.setAlbum(c.getString(4));
                track.setYear(c.getString(5));
                track.setGenre(c.getString(6));
                track.setPath(c.getString(7));
                track.set_id(c.getInt(8));
                track.setRating(c.getInt(9));
                returnList.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return returnList;
    }

    /**
     * Writes a playlist with a few large statements instead of one insert per track. The queue is
     * split into parts of 400, and each part becomes one INSERT ... SELECT whose rows are joined
     * with UNION. 400 stays below SQLite's default cap of 500 terms in one compound SELECT. For
     * example, 1000 tracks give parts of 400, 400 and 200, which means three statements, and an
     * empty queue gives none. Rating is not written.
     */
    public void createPlaylist2(String playlistName, ArrayList<Track> tempQueue) {
        SQLiteDatabase db = getWritableDatabase();
        List<List<Track>> parts = chopped(tempQueue,400);
        int partCount = 0;
        for (List<Track> part : parts) {
            partCount += 1;
            String query = "INSERT INTO " + TABLE_PLAYLISTS + "(" + PLAYLISTS_PLAYLISTNAME + "," + ALLTRACKS_TITLE + "," +
                    ALLTRACKS_ARTIST + "," + ALLTRACKS_ALBUM + "," + ALLTRACKS_YEAR + "," +
                    ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + PLAYLISTS_TRACKID + ")";

            boolean firstTime = true;
            for (Track track : part) {
                if (firstTime) {
                    // Only the first SELECT names its columns with AS. INSERT matches values to
                    // its column list by position, and the later UNION terms use the same order:
                    // name, title, artist, album, year, genre, path, trackid.
                    query = query + " SELECT '" + playlistName.replaceAll("'","''") + "' AS " + PLAYLISTS_PLAYLISTNAME + ", '" + track.getTitle().replaceAll("'","''") + "' AS " + ALLTRACKS_TITLE + "," +
                            "'" + track.getArtist().replaceAll("'","''") + "' AS " + ALLTRACKS_ARTIST + "," + "'" + track.getAlbum().replaceAll("'","''") + "' AS " + ALLTRACKS_ALBUM + "," +
                            "'" + track.getYear().replaceAll("'","''") + "' AS " + ALLTRACKS_YEAR + ", " +
                            "'" + track.getGenre().replaceAll("'","''") + "' AS " + ALLTRACKS_GENRE + ", '" + track.getPath().replaceAll("'","''") +
                            "' AS " + ALLTRACKS_PATH + ", " + track.get_id() + " AS " + PLAYLISTS_TRACKID;
                    firstTime = false;
                } else {
                    // UNION drops identical rows. A track listed twice with the same values inside
                    // one part is inserted once, while the same track in two different parts is
                    // inserted twice.
                    query = query + " UNION SELECT '" + playlistName.replaceAll("'","''") + "', '" + track.getTitle().replaceAll("'","''") + "', '" +
                            track.getArtist().replaceAll("'","''") + "', '" + track.getAlbum().replaceAll("'","''") + "', '" +
                            track.getYear().replaceAll("'","''") + "', '" + track.getGenre().replaceAll("'","''") + "', '" +
                            track.getPath().replaceAll("'","''") + "', " + track.get_id();
                }
            }
            // Each part is sent as a separate execSQL call.
            db.execSQL(query);
        }

    }

    /**
     * Inserts one playlist row per track with one compiled statement inside a single transaction,
     * so the whole list commits together. Nothing checks for existing rows: using a name that
     * already exists appends to that playlist, and a track listed twice is stored twice.
     */
    public void createPlaylist(String playlistName, ArrayList<Track> tempQueue) {
        String sql = "INSERT INTO " + TABLE_PLAYLISTS + " ( " + PLAYLISTS_PLAYLISTNAME + "," +
        ALLTRACKS_ARTIST + "," + ALLTRACKS_TITLE + "," + ALLTRACKS_ALBUM + "," +
        ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + PLAYLISTS_TRACKID + "," + ALLTRACKS_RATING + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        // The statement is compiled once and re-bound for each track; clearBindings below empties
        // every parameter before the next one.
        for (Track tempTrack : tempQueue) {
            stmt.bindString(1, playlistName);
            stmt.bindString(2, tempTrack.getArtist());
            stmt.bindString(3, tempTrack.getTitle());
            stmt.bindString(4, tempTrack.getAlbum());
            stmt.bindString(5, tempTrack.getYear());
            stmt.bindString(6, tempTrack.getGenre());
            stmt.bindString(7, tempTrack.getPath());
            // Track id and rating are bound as text. The INTEGER affinity of trackid and rating
            // makes SQLite store numeric text such as 42 as the integer 42.
            stmt.bindString(8, String.valueOf(tempTrack.get_id()));
            stmt.bindString(9, String.valueOf(tempTrack.getRating()));
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Renames a playlist by rewriting playlistname on every row that has the old name. If
     * newListName already names a playlist, the two lists merge under that name.
     */
    public void renamePlaylist(String oldListName, String newListName) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE " + TABLE_PLAYLISTS + " SET " + PLAYLISTS_PLAYLISTNAME + "='" + newListName.replaceAll("'","''") + "' WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + oldListName.replaceAll("'","''") + "';";
        db.execSQL(sql);
    }

    /**
     * Adds one track unless the playlist already has a row with the same path. Returns false in
     * that case and true after inserting. Duplicates are judged by path alone, so the same file
     * with changed tags still counts as present.
     */
    public boolean addTrackToPlaylist(String playlistName, Track trackToAdd) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the number of matching rows matters here, so the rows themselves are never read.
        String existsQuery = "SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "' AND " + ALLTRACKS_PATH + " = '" + trackToAdd.getPath().replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(existsQuery,null);
        if (c.getCount() > 0) {
            c.close();
            System.out.println("File already exists in playlist.");
            return false;
        }
        else {
            c.close();
            // This column list puts artist before title, and the VALUES list follows the same
            // order. get_id and getRating are numbers and are written without quotes.
            String sql = "INSERT INTO " + TABLE_PLAYLISTS + " ( " + PLAYLISTS_PLAYLISTNAME + "," +
            ALLTRACKS_ARTIST + "," + ALLTRACKS_TITLE + "," + ALLTRACKS_ALBUM + "," +
            ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + PLAYLISTS_TRACKID + "," + ALLTRACKS_RATING + ") VALUES ('" + playlistName.replaceAll("'","''") + "'," +
            "'" + trackToAdd.getArtist().replaceAll("'","''") + "','" + trackToAdd.getTitle().replaceAll("'","''") + "','" + trackToAdd.getAlbum().replaceAll("'","''") + "'," +
            "'" + trackToAdd.getYear().replaceAll("'","''") + "','" + trackToAdd.getGenre().replaceAll("'","''") + "','" + trackToAdd.getPath().replaceAll("'","''") + "'," + trackToAdd.get_id() +
                    ", " + trackToAdd.getRating() + ")";
            db.execSQL(sql);
            return true;
        }
    }

    /**
     * Deletes every row of that playlist. An unknown name deletes nothing.
     */
    public void deletePlaylist(String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_PLAYLISTS + " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "';";

        db.execSQL(query);
    }

    /**
     * Removes only the artists row. The artist's tracks in alltracks remain.
     */
    public void deleteArtist(String artistName) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " = '" + artistName.replaceAll("'","''") + "';";

        db.execSQL(query);
    }

    /**
     * Removes the alltracks row for the path. Rows with the same path in playlists, recentlyadded,
     * trackedits and the lyrics table stay in place.
     */
    public void deleteTrack(String path) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_PATH + " = '" + path.replaceAll("'","''") + "';";
        db.execSQL(query);
    }

    /**
     * Returns the artist (position 2) of the first alltracks row with exactly this path, or an
     * empty string when no row matches.
     */
    public String getArtistName(String path) {
        SQLiteDatabase db = getWritableDatabase();
        String[] values = {path};
        Cursor c = db.query(TABLE_ALLTRACKS, null, ALLTRACKS_PATH + " = ? ", values, null, null, null);
        String artistName = "";
        if (c.moveToFirst()) {
            artistName = c.getString(2);
            System.out.println("Artist name: " + c.getString(2));
            c.close();
            return artistName;
        } else {
            c.close();
            return artistName;
        }
    }

    /**
     * Looks up the first alltracks row with exactly this artist and title, filling the fields from
     * id to path only; play count, last played and rating stay unset. Returns null, not an empty
     * Track, when nothing matches.
     */
    public Track getTrack(String artist, String title) {
        SQLiteDatabase db = getWritableDatabase();
        String[] values = {artist, title};
        Cursor c = db.query(TABLE_ALLTRACKS, null, ALLTRACKS_ARTIST + " = ? AND " + ALLTRACKS_TITLE + " = ?", values, null, null, null);
        Track returnTrack = new Track();
        if (c.moveToFirst()) {
            returnTrack.set_id(c.getInt(0));
            returnTrack.setTitle(c.getString(1));
            returnTrack.setArtist(c.getString(2));
            returnTrack.setAlbum(c.getString(3));
            returnTrack.setYear(c.getString(4));
            returnTrack.setGenre(c.getString(5));
            returnTrack.setPath(c.getString(6));
            c.close();
            return returnTrack;
        }
        else {
            c.close();
            return null;
        }
    }

    /**
     * Matches filename anywhere inside the stored path with LIKE '%...%'. So song.mp3 also matches
     * .../mysong.mp3, a % or _ in the name acts as a wildcard, and ASCII case is ignored. Returns
     * the first match with its first ten columns, or null when nothing matches.
     */
    public Track findTrackByFilename(String filename) {
        SQLiteDatabase db = getWritableDatabase();
        String[] values = {filename};
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_PATH + " LIKE " + "'%" + filename.replaceAll("'","''") + "%';";
        Track returnTrack = new Track();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returnTrack.set_id(c.getInt(0));
            returnTrack.setTitle(c.getString(1));
            returnTrack.setArtist(c.getString(2));
            returnTrack.setAlbum(c.getString(3));
            returnTrack.setYear(c.getString(4));
            returnTrack.setGenre(c.getString(5));
            returnTrack.setPath(c.getString(6));
            returnTrack.setPlayCount(c.getInt(7));
            returnTrack.setLastPlayed(c.getString(8));
            returnTrack.setRating(c.getInt(9));
        }
        else {
            c.close();
            return null;
        }
        c.close();
        return returnTrack;
    }

    /**
     * Returns the text of the first lyrics row for the path, or an empty string when none exists.
     * Callers therefore cannot tell missing lyrics from empty lyrics.
     */
    public String getLyrics(String path) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT " + LYRICS_LYRICS + " FROM " + TABLE_LYRICS + " WHERE " + LYRICS_PATH + " = '" + path.replaceAll("'","''") +"'";
        Cursor c = db.rawQuery(query, null);
        System.out.println("Cursor size: " + c.getCount());
        String returnLyrics = "";
        if (c.moveToFirst()) {
            returnLyrics = c.getString(0);
            c.close();
            return returnLyrics;
        }
        else {
            c.close();
            return returnLyrics;
        }
    }

    public void saveLyrics(String path, String lyrics) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LYRICS_LYRICS, lyrics);
        values.put(LYRICS_PATH, path);
        // path has no unique constraint, so an earlier row for it is deleted first.
        db.delete(TABLE_LYRICS, LYRICS_PATH + " = ?", new String[]{path});
        // insertWithOnConflict returns the new row id, or -1 when the insert fails; the value is
        // only printed.
        int rowId = (int) db.insertWithOnConflict(TABLE_LYRICS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        System.out.println("Row ID: " + rowId);
    }

    /**
     * Loads every alltracks row once and indexes the rows in memory. With key filename, the map
     * key is the last path segment, so /sdcard/Music/a.mp3 becomes a.mp3. With key artist~title,
     * the two tags are joined with a tilde, as in Artist~Title. Any other key gives an empty map.
     * When two rows produce the same key, put keeps the later one, and without ORDER BY SQLite
     * decides which row comes later.
     */
    public HashMap<String, Track> createAllTracksHashMap(String key) {
        HashMap<String, Track> returnMap = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Track trackToAdd = new Track();
                trackToAdd.set_id(c.getInt(0));
                trackToAdd.setTitle(c.getString(1));
                trackToAdd.setArtist(c.getString(2));
                trackToAdd.setAlbum(c.getString(3));
                trackToAdd.setYear(c.getString(4));
                trackToAdd.setGenre(c.getString(5));
                trackToAdd.setPath(c.getString(6));
                trackToAdd.setPlayCount(c.getInt(7));
                trackToAdd.setLastPlayed(c.getString(8));
                trackToAdd.setRating(c.getInt(9));
                File trackFile = new File(trackToAdd.getPath());
                String trackFilename = trackFile.getName();
                if (key.equals("filename")) {
                    returnMap.put(trackFilename, trackToAdd);
                }
                else if (key.equals("artist~title")) {
                    returnMap.put(trackToAdd.getArtist()+"~"+trackToAdd.getTitle(),trackToAdd);
                }
                c.moveToNext();
            }
        }
        c.close();

        return returnMap;
    }

    /**
     * Resolves names with one full-table load instead of one query per name. The result follows
     * the input order, names with no track are skipped, and a name given twice appears twice.
     * Files with the same name in different folders share one map entry, so only one of them can
     * be returned.
     */
    public ArrayList<Track> findTracksByFilenames(ArrayList<String> filenames) {
        ArrayList<Track> returnList = new ArrayList<Track>();
        HashMap<String, Track> hmAllTracks = createAllTracksHashMap("filename");
        for (String filename : filenames) {
            if (hmAllTracks.containsKey(filename)) {
                returnList.add(hmAllTracks.get(filename));
            }
        }
        return returnList;
    }

    /**
     * Stores a track's rating in alltracks, recentlyadded and playlists, matching rows by path,
     * then recomputes the artist's rating from all of that artist's rated tracks. The alltracks
     * update runs first so that the new rating is included in the average.
     */
    public void saveRating(Track track, int rating) {
        SQLiteDatabase db = getWritableDatabase();
        String strFilter = ALLTRACKS_PATH + "='" + track.getPath().replaceAll("'","''") + "'";
        ContentValues values = new ContentValues();
        values.put(ALLTRACKS_RATING,rating);
        db.update(TABLE_ALLTRACKS, values, strFilter, null);
        ContentValues valuesUpdate = new ContentValues();
        // This filter is reused for playlists below. RECENTLYADDED_PATH and PLAYLISTS_PATH are
        // both the string path, so it matches there too.
        strFilter = RECENTLYADDED_PATH + "='" + track.getPath().replaceAll("'","''") + "'";
        valuesUpdate.put(ALLTRACKS_RATING, rating);
        db.update(TABLE_RECENTLYADDED, valuesUpdate, strFilter, null);
        ContentValues valuesPlaylists = new ContentValues();
        // Playlist rows also take the track's current title, artist, album, year, genre and path,
        // not only the rating.
        valuesPlaylists.put(PLAYLISTS_TITLE, track.getTitle());
        valuesPlaylists.put(PLAYLISTS_ARTIST, track.getArtist());
        valuesPlaylists.put(PLAYLISTS_ALBUM, track.getAlbum());
        valuesPlaylists.put(PLAYLISTS_YEAR, track.getYear());
        valuesPlaylists.put(PLAYLISTS_GENRE, track.getGenre());
        valuesPlaylists.put(PLAYLISTS_PATH, track.getPath());
        valuesPlaylists.put(ALLTRACKS_RATING, rating);
        // rows counts the playlist entries changed, across every playlist that holds this path.
        int rows = db.update(TABLE_PLAYLISTS, valuesPlaylists, strFilter, null);
        System.out.println("Playlists: " + rows + " updated.");
        // Only ratings above 0 are counted, so unrated tracks neither lower nor raise the average.
        String query = "SELECT " + ALLTRACKS_RATING + " FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = '" + track.getArtist().replaceAll("'","''") + "' AND " + ALLTRACKS_RATING + " > 0";
        Cursor c = db.rawQuery(query, null);
        float average;
        int totalRating = 0;
        System.out.println("Tracks: " + c.getCount());
        // If the artist has no rated tracks left, this block is skipped and the stored artist
        // rating keeps its old value.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int trackRating = c.getInt(0);
                System.out.println("Rating: " + trackRating);
                totalRating += trackRating;
                c.moveToNext();
            }
            // An artist with an average above 3 gets one extra rating of 5 for every five rated
            // tracks. For example, ratings 4, 4, 4, 4, 5 sum to 21 over 5 tracks, giving an
            // average of 4.2 and bonusAdd 5 / 5 = 1, so (5 + 21) / (5 + 1) = 4.33 is stored.
            // Ratings 1, 2, 3 average 2.0 and get no bonus.
            int bonusAdd = c.getCount() / 5;
            System.out.println("Bonus Add: " + bonusAdd);
            average = (float)totalRating / (float)c.getCount();
            System.out.println("Average before bonus: " + average);
            if (average > 3) {
                average = (float) ((bonusAdd*5) + totalRating)/ (float)(c.getCount() + bonusAdd);
            }
            System.out.println("Average after bonus: " + average);
            System.out.println("Average to Save: " + average);
            // Fewer than three rated tracks store 0. For example, two tracks rated 5 give 0.0, so
            // an artist shows no rating until three tracks are rated.
            if (c.getCount() < 3) {
                average = 0.0f;
            }
            // The artists row is matched on the track's artist tag, which has to equal the stored
            // name exactly.
            strFilter = ARTISTS_NAME + "='" + track.getArtist().replaceAll("'","''") + "'";
            ContentValues artistValues = new ContentValues();
            artistValues.put(ARTISTS_RATING, average);
            db.update(TABLE_ARTISTS, artistValues, strFilter, null);
        }
        c.close();
    }

    /**
     * Applies the same average, bonus and three-track minimum as saveRating to every artist in the
     * artists table, with one query per artist. Artists whose tracks are all unrated are skipped
     * and keep their stored rating.
     */
    public void updateArtistRatings() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Artist> allArtists = getAllArtists();
        for (Artist tempArtist : allArtists) {
            String query = "SELECT " + ALLTRACKS_RATING + " FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = '" + tempArtist.getArtist().replaceAll("'","''") + "' AND " + ALLTRACKS_RATING + " > 0";
            Cursor c = db.rawQuery(query, null);
            float average;
            int totalRating = 0;
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int trackRating = c.getInt(0);
                    totalRating += trackRating;
                    c.moveToNext();
                }
                int bonusAdd = c.getCount() / 5;
                average = (float)totalRating / (float)c.getCount();
                if (average > 3) {
                    average = (float) ((bonusAdd*5) + totalRating)/ (float)(c.getCount() + bonusAdd);
                }
                if (c.getCount() < 3) {
                    average = 0.0f;
                }
                System.out.println("Updating Artist: " + tempArtist.getArtist() + " : " + average);
                String strFilter = ARTISTS_NAME + "='" + tempArtist.getArtist().replaceAll("'","''") + "'";
                ContentValues artistValues = new ContentValues();
                artistValues.put(ARTISTS_RATING, average);
                db.update(TABLE_ARTISTS, artistValues, strFilter, null);
            }
            c.close();
        }

    }

    /**
     * Writes a track's edited tags to three places, all keyed by its alltracks _id: the alltracks
     * row itself, its trackedits row, and every playlist row whose trackid equals that id.
     * wasedited is set to 1 in all three.
     */
    public void updateTrack(Track track) {
        SQLiteDatabase db = getWritableDatabase();
        String strFilter = ALLTRACKS_ID + "=" + track.get_id();
        ContentValues values = new ContentValues();
        values.put(ALLTRACKS_TITLE, track.getTitle());
        values.put(ALLTRACKS_ARTIST, track.getArtist());
        values.put(ALLTRACKS_ALBUM, track.getAlbum());
        values.put(ALLTRACKS_YEAR, track.getYear());
        values.put(ALLTRACKS_GENRE, track.getGenre());
        values.put(ALLTRACKS_PATH, track.getPath());
        values.put(ALLTRACKS_RATING, track.getRating());
        values.put(ALLTRACKS_WASEDITED, 1);
        db.update(TABLE_ALLTRACKS, values, strFilter, null);
        ContentValues valuesUpdate = new ContentValues();
        strFilter = PLAYLISTS_TRACKID + "=" + track.get_id();
        valuesUpdate.put(ALLTRACKS_TITLE, track.getTitle());
        valuesUpdate.put(ALLTRACKS_ARTIST, track.getArtist());
        valuesUpdate.put(ALLTRACKS_ALBUM, track.getAlbum());
        valuesUpdate.put(ALLTRACKS_YEAR, track.getYear());
        valuesUpdate.put(ALLTRACKS_GENRE, track.getGenre());
        valuesUpdate.put(ALLTRACKS_PATH, track.getPath());
        valuesUpdate.put(PLAYLISTS_TRACKID, track.get_id());
        valuesUpdate.put(ALLTRACKS_RATING, track.getRating());
        valuesUpdate.put(ALLTRACKS_WASEDITED, 1);
        // The trackedits update also checks whether a row exists. Zero changed rows means no edit
        // was stored for this track yet, so the same values are inserted as a new row, without
        // play count or last played.
        int rows = db.update(TABLE_TRACKEDITS, valuesUpdate, strFilter, null);
        if (rows == 0) {
            db.insert(TABLE_TRACKEDITS, null, valuesUpdate);
            System.out.println("+jb+ new Row created.");
        }
        else {
            System.out.println("+jb+ Row updated.");
        }
        // Playlists keep one copy of the tags per row, so every occurrence of the track in any
        // playlist is rewritten here.
        strFilter = PLAYLISTS_TRACKID + "=" + track.get_id();
        ContentValues valuesPlaylists = new ContentValues();
        valuesPlaylists.put(PLAYLISTS_TITLE, track.getTitle());
        valuesPlaylists.put(PLAYLISTS_ARTIST, track.getArtist());
        valuesPlaylists.put(PLAYLISTS_ALBUM, track.getAlbum());
        valuesPlaylists.put(PLAYLISTS_YEAR, track.getYear());
        valuesPlaylists.put(PLAYLISTS_GENRE, track.getGenre());
        valuesPlaylists.put(PLAYLISTS_PATH, track.getPath());
        valuesPlaylists.put(ALLTRACKS_RATING, track.getRating());
        valuesPlaylists.put(ALLTRACKS_WASEDITED, 1);
        rows = db.update(TABLE_PLAYLISTS, valuesPlaylists, strFilter, null);
        System.out.println("+jb+ " + rows + " updated.");
        }

    /**
     * Splits a list into consecutive parts of L elements, with a shorter last part. For example, 5
     * elements with L = 2 give [0,1], [2,3] and [4]. Each subList view is copied into a new
     * ArrayList, so later changes to the source list do not reach the parts. An empty list gives
     * no parts. L must be positive, because with L = 0 and a non-empty list the loop never
     * advances.
     */
    static <T> List<List<T>> chopped(List<T> list, final int L) {
        List<List<T>> parts = new ArrayList<List<T>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList<T>(
                    list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }

    /**
     * Inserts every track as a new alltracks row in one transaction. Unlike addTrack, it makes no
     * path check and writes nothing to recentlyadded, so a path that is already stored gets a
     * second row.
     */
    public void updateTracks(ArrayList<Track> updateList) {
        String sql = "INSERT INTO " + TABLE_ALLTRACKS + " ( " + ALLTRACKS_TITLE + "," + ALLTRACKS_ARTIST + "," + ALLTRACKS_ALBUM + "," +
                ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + ALLTRACKS_PLAYCOUNT + "," + ALLTRACKS_RATING + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (Track tempTrack : updateList) {
            System.out.println(tempTrack.getPath());
            stmt.bindString(1, tempTrack.getTitle());
            stmt.bindString(2, tempTrack.getArtist());
            stmt.bindString(3, tempTrack.getAlbum());
            stmt.bindString(4, tempTrack.getYear());
            stmt.bindString(5, tempTrack.getGenre());
            stmt.bindString(6, tempTrack.getPath());
            stmt.bindLong(7, tempTrack.getPlayCount());
            stmt.bindLong(8, tempTrack.getRating());
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Copies play counts and ratings from Rating objects onto alltracks rows matched by exact
     * artist and title. A Rating that matches no row changes nothing, and one that matches several
     * rows sets them all. Each update runs separately, with no enclosing transaction.
     */
    public void updateTracksFromRatings(ArrayList<Rating> allRatings) {
        SQLiteDatabase db = getWritableDatabase();
        String strFilter = new String();
        for (Rating tempRating : allRatings) {
            System.out.println("Rating: " + tempRating.getRating() + " Plays: " + tempRating.getPlayCount());
            strFilter = ALLTRACKS_ARTIST + "='" + tempRating.getArtist().replaceAll("'","''") + "' and " + ALLTRACKS_TITLE + "='" +  tempRating.getTitle().replaceAll("'","''") + "'";
            System.out.println("Updating: " + strFilter);
            ContentValues values = new ContentValues();
            values.put(ALLTRACKS_PLAYCOUNT, tempRating.getPlayCount());
            values.put(ALLTRACKS_RATING, tempRating.getRating());
            db.update(TABLE_ALLTRACKS, values, strFilter, null);
        }
    }

    /**
     * Inserts the list into recentlyadded in one transaction, without a duplicate check and
     * without ratings.
     */
    public void updateRecentlyAdded(ArrayList<Track> recentlyAddedList) {
        String sql = "INSERT INTO " + TABLE_RECENTLYADDED + " ( " + ALLTRACKS_TITLE + "," + ALLTRACKS_ARTIST + "," + ALLTRACKS_ALBUM + "," +
                ALLTRACKS_YEAR + "," + ALLTRACKS_GENRE + "," + ALLTRACKS_PATH + "," + ALLTRACKS_PLAYCOUNT + ") VALUES ( ?, ?, ?, ?, ?, ?, ?)";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (Track tempTrack : recentlyAddedList) {
            System.out.println(tempTrack.getPath());
            stmt.bindString(1, tempTrack.getTitle());
            stmt.bindString(2, tempTrack.getArtist());
            stmt.bindString(3, tempTrack.getAlbum());
            stmt.bindString(4, tempTrack.getYear());
            stmt.bindString(5, tempTrack.getGenre());
            stmt.bindString(6, tempTrack.getPath());
            stmt.bindLong(7, tempTrack.getPlayCount());
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Create an ArrayList to hold the years
     * Query the database to get the years and store them in the ArrayList
     * return the ArrayList
     */
    public ArrayList<Year> getYears() {
        SQLiteDatabase db = getWritableDatabase();
        // Years are TEXT, so they group and sort as strings; four-digit years come out newest
        // first. Each Year pairs a value with its number of tracks.
        String query = "SELECT "+ ALLTRACKS_YEAR + ", COUNT(*) as 'num' FROM " + TABLE_ALLTRACKS + " GROUP BY " + ALLTRACKS_YEAR + " ORDER BY + " + ALLTRACKS_YEAR + " DESC;";
        Cursor c = db.rawQuery(query, null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        ArrayList<Year> returnYears = new ArrayList<Year>();
        Year tempYear;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                tempYear = new Year(c.getString(0),c.getInt(1));
                returnYears.add(tempYear);
                c.moveToNext();
            }
        }
        c.close();
        return returnYears;
    }

    /**
     * Groups all tracks by album title with a track count. artist is not aggregated, so SQLite
     * takes it from one row of each group. Albums with the same title by different artists
     * therefore become one entry that shows a single artist.
     */
    public ArrayList<Album> getAlbums() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+ ALLTRACKS_ALBUM + ", COUNT(*) as 'num', " + ALLTRACKS_ARTIST + " FROM " + TABLE_ALLTRACKS + " GROUP BY " + ALLTRACKS_ALBUM + ";";
        Cursor c = db.rawQuery(query, null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        ArrayList<Album> returnAlbums = new ArrayList<Album>();
        Album tempAlbum;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                tempAlbum = new Album(c.getString(0),c.getInt(1),c.getString(2));
                returnAlbums.add(tempAlbum);
                c.moveToNext();
            }
        }
        c.close();
        return returnAlbums;
    }

    /**
     * Like getAlbums, but for one artist, whose name is bound as a parameter. COUNT(album) skips
     * NULL, so tracks without an album form a group with count 0.
     */
    public ArrayList<Album> getArtistAlbums(String artistName) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+ ALLTRACKS_ALBUM + ", COUNT(" + ALLTRACKS_ALBUM + ") as 'num', " + ALLTRACKS_ARTIST + " FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = ? GROUP BY " + ALLTRACKS_ALBUM + ";";
        String[] selectionArgs = {artistName};
        Cursor c = db.rawQuery(query, selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        ArrayList<Album> returnAlbums = new ArrayList<Album>();
        Album tempAlbum;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                tempAlbum = new Album(c.getString(0),c.getInt(1),c.getString(2));
                returnAlbums.add(tempAlbum);
                c.moveToNext();
            }
        }
        c.close();
        return returnAlbums;
    }

    /**
     * Builds one Genre per genre found in artists: the name, the number of artists whose main
     * genre it is, and the number of tracks tagged with it. Track counts are read into a map
     * first, so the artists cursor is turned into objects in one pass. The map returns null for a
     * genre that no track carries.
     */
    public ArrayList<Genre> getGenres() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+ ARTISTS_GENRE + ", COUNT(*) as 'num' FROM " + TABLE_ARTISTS + " GROUP BY " + ARTISTS_GENRE + ";";
        String tracksQuery = "SELECT "+ ALLTRACKS_GENRE + ", COUNT(*) as 'num' FROM " + TABLE_ALLTRACKS + " GROUP BY " + ALLTRACKS_GENRE + ";";
        Cursor tqCursor = db.rawQuery(tracksQuery, null);
        Genre tempGenre;
        HashMap<String, Integer> genreTrackCount = new HashMap<>();
        if (tqCursor.moveToFirst()) {
            while (!tqCursor.isAfterLast()) {
                genreTrackCount.put(tqCursor.getString(0),tqCursor.getInt(1));
                tqCursor.moveToNext();
            }
        }
        tqCursor.close();
        Cursor c = db.rawQuery(query, null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        ArrayList<Genre> returnGenres = new ArrayList<Genre>();

        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                tempGenre = new Genre(c.getString(0),c.getInt(1), genreTrackCount.get(c.getString(0)));
                returnGenres.add(tempGenre);
                c.moveToNext();
            }
        }
        c.close();
        return returnGenres;
    }

    /**
     * Lists stored playlists with their track counts, leaves out the one named queue, and marks
     * each result with type app.
     */
    public ArrayList<Playlist> getPlaylists() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+ PLAYLISTS_PLAYLISTNAME + ", COUNT(*) as 'num' FROM " + TABLE_PLAYLISTS + " GROUP BY " + PLAYLISTS_PLAYLISTNAME + ";";
        Cursor c = db.rawQuery(query, null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        ArrayList<Playlist> returnPlaylists = new ArrayList<Playlist>();
        Playlist tempPlaylist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                tempPlaylist = new Playlist(c.getString(0),c.getInt(1));
                if (!tempPlaylist.getPlaylist().equals("queue")) {
                    tempPlaylist.setType("app");
                    returnPlaylists.add(tempPlaylist);
                }
                c.moveToNext();
            }
        }
        c.close();
        return returnPlaylists;
    }

    /**
     * Returns true exactly when no playlists row carries this name, and false when the name is
     * stored. It always returns the opposite of playlistInTable.
     */
    public boolean isSystemPlaylist(String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+ PLAYLISTS_PLAYLISTNAME + " FROM " + TABLE_PLAYLISTS + " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(query, null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        boolean notStored = !(c.getCount() > 0);
        c.close();
        return notStored;
    }


    /**
     * Adds one play to the track and one to its artist. The track count is read from the first row
     * with this artist and title and written, plus one, to every such row: two rows with counts 3
     * and 7 both become 4 if the 3 is read first. If the artist has no artists row, only the track
     * count changes.
     */
    public void updatePlayCount(Track track) {
        System.out.println("Updating Play Count");
        SQLiteDatabase db = getWritableDatabase();
        int trackPlayCount = 0;
        // Tracks are matched by artist and title, not by id, so every row that carries the same
        // pair is treated as the same track.
        String query = "SELECT " + ALLTRACKS_PLAYCOUNT + " FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = '" + track.getArtist().replaceAll("'","''") + "' AND " + ALLTRACKS_TITLE + " = '" + track.getTitle().replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            trackPlayCount = c.getInt(0);
        }
        c.close();

        // Update track play count
        String strFilter = ALLTRACKS_ARTIST + "='" + track.getArtist().replaceAll("'","''") + "' and " + ALLTRACKS_TITLE + "='" + track.getTitle().replaceAll("'","''") + "'";
        ContentValues values = new ContentValues();
        values.put(ALLTRACKS_PLAYCOUNT, trackPlayCount + 1);
        db.update(TABLE_ALLTRACKS, values, strFilter, null);

        // Update artist play count
        int artistPlayCount = 0;
        // Here the artist name is bound as a parameter; the update below filters on the same name.
        query = "SELECT " + ARTISTS_PLAYCOUNT + " FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " = ?;";
        String[] selectionArgs = {track.getArtist()};
        c = db.rawQuery(query,selectionArgs);
        if (c.moveToFirst()) {
            artistPlayCount = c.getInt(0);
        }
        c.close();
        strFilter = ARTISTS_NAME + "='" + track.getArtist().replaceAll("'","''") + "'";
        ContentValues artistValues = new ContentValues();
        artistValues.put(ARTISTS_PLAYCOUNT, artistPlayCount + 1);
        db.update(TABLE_ARTISTS, artistValues, strFilter, null);
    }

    /**
     * Reads the play count by alltracks _id, returning 0 when no row has that id.
     */
    public int getTrackPlaycount(Track track) {
        SQLiteDatabase db = getWritableDatabase();
        int trackPlayCount = 0;
        String query = "SELECT " + ALLTRACKS_PLAYCOUNT + " FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ID + " = " + track.get_id() + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            trackPlayCount = c.getInt(0);
        }
        c.close();
        return trackPlayCount;
    }

    /**
     * Returns the artist's stored play count, or 0 when the artist has no row.
     */
    public int getArtistPlayCount(String artist) {
        SQLiteDatabase db = getWritableDatabase();
        int artistPlayCount = 0;
        String query = "SELECT " + ARTISTS_PLAYCOUNT + " FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " = '" + artist.replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            artistPlayCount = c.getInt(0);
        }
        c.close();
        return artistPlayCount;
    }


    /**
     Returns an ArrayList with the statistics stored.
     [0] - total plays
     [1] - total tracks in database
     [2] - total artists in database
     [3] - rated tracks
     [4] - stored lyrics
     [5] - playlists
     */
    public ArrayList<String> getDatabaseStats() {
        ArrayList<String> returnList = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT SUM(" + ALLTRACKS_PLAYCOUNT + ") FROM " + TABLE_ALLTRACKS + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            // SUM over an empty table yields a single NULL row rather than no row.
            returnList.add(Integer.toString(c.getInt(0)));
            c.close();
        }
        // COUNT(*) always yields exactly one row, so each of these queries adds exactly one entry
        // to the list.
        query = "SELECT Count(*) FROM " + TABLE_ALLTRACKS + ";";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returnList.add(Integer.toString(c.getInt(0)));
            c.close();
        }
        query = "SELECT Count(*) FROM " + TABLE_ARTISTS + ";";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returnList.add(Integer.toString(c.getInt(0)));
            c.close();
        }
        query = "SELECT Count(*) FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_RATING + " > 0;";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returnList.add(Integer.toString(c.getInt(0)));
            c.close();
        }
        query = "SELECT Count(*) FROM " + TABLE_LYRICS + ";";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returnList.add(Integer.toString(c.getInt(0)));
            c.close();
        }
        // The playlist figure counts distinct names, including queue, which getPlaylists leaves
        // out.
        query = "SELECT DISTINCT " + PLAYLISTS_PLAYLISTNAME + " FROM " + TABLE_PLAYLISTS + ";";
        c = db.rawQuery(query, null);
        returnList.add(Integer.toString(c.getCount()));
        c.close();
        return returnList;
    }


    /**
     * Returns every track ordered by artist, then title, with the first ten columns copied by
     * position; wasedited and duration are not read.
     */
    public ArrayList<Track> getAllTracks() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " ORDER BY " + ALLTRACKS_ARTIST + "," + ALLTRACKS_TITLE + ";";
        ArrayList<Track> allTracks = new ArrayList<Track>();
        Cursor c = db.rawQuery(query, null);
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                allTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return allTracks;
    }

    /**
     * Returns only the path column of every track, without ORDER BY.
     */
    public ArrayList<String> getAllTracksPaths() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT " + ALLTRACKS_PATH + " FROM " + TABLE_ALLTRACKS;
        ArrayList<String> allTracksPaths = new ArrayList<String>();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                allTracksPaths.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return allTracksPaths;
    }

    /**
     * Returns true only when alltracks is empty. COUNT(*) always returns one row, so the final
     * false is reached only when moveToFirst fails.
     */
    public boolean isFirstRun() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT COUNT(*) FROM " + TABLE_ALLTRACKS + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            int count = c.getInt(0);
            c.close();
            if (count > 0) {
                return false;
            }
            else {
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Same mapping as getAllTracks, but sorted by the full path string first; artist and title
     * only decide between equal paths.
     */
    public ArrayList<Track> getAllTracksPathSorted() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " ORDER BY " + ALLTRACKS_PATH + "," + ALLTRACKS_ARTIST + "," + ALLTRACKS_TITLE + ";";
        ArrayList<Track> allTracks = new ArrayList<Track>();
        Cursor c = db.rawQuery(query, null);
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                allTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return allTracks;
    }

    /**
     * Returns every artists row ordered by name. Genre (position 3) is not copied into the Artist
     * objects.
     */
    public ArrayList<Artist> getAllArtists() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ARTISTS + " ORDER BY " + ARTISTS_NAME + ";";
        ArrayList<Artist> allArtists = new ArrayList<Artist>();
        Cursor c = db.rawQuery(query, null);
        Artist artist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                artist = new Artist();
                artist.setArtist(c.getString(1));
                artist.setTrackCount(c.getInt(2));
                artist.setPlayCount(c.getInt(4));
                artist.setLastPlayed(c.getString(5));
                artist.setRating(c.getFloat(6));
                allArtists.add(artist);
                c.moveToNext();
            }
        }
        c.close();
        return allArtists;

    }

    /**
     * Builds a sectioned list from names given by the caller, with marker entries that carry their
     * role in lastPlayed. OnDeviceHeader's trackCount holds how many names were found in artists,
     * and AddAllItem is present only when at least one was found. The found artists follow by
     * name, then NotOnDeviceHeader with the number not found, then those names in input order,
     * flagged as not on device. Names match regardless of case. For example, alpha and Beta with
     * only ALPHA stored give OnDeviceHeader(1), AddAllItem, ALPHA, NotOnDeviceHeader(1), Beta. A
     * null list gives an empty result.
     */
    public ArrayList<Artist> getSimilarArtists(ArrayList<String> similarArtists) {
        ArrayList<Artist> allSimilarArtists = new ArrayList<>();
        ArrayList<Artist> foundSimilarArtists = new ArrayList<>();
        ArrayList<Artist> notFoundSimilarArtists = new ArrayList<>();


        if (similarArtists != null) {

            Artist onDeviceHeader = new Artist();
            onDeviceHeader.setLastPlayed("OnDeviceHeader");

            SQLiteDatabase db = getWritableDatabase();
            // The IN list is built by hand. Each name is upper-cased, its apostrophes are doubled
            // and a comma follows it, then the trailing comma is cut and the parenthesis closed.
            // For example, a and b' become ( 'A','B''').
            String inClause = "( ";
            for (String simartist : similarArtists) {
                inClause = inClause + "'" + simartist.toUpperCase().replaceAll("'", "''") + "',";
            }
            inClause = inClause.replaceAll(",$", "");
            inClause = inClause + ")";
            String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE UPPER(" + ARTISTS_NAME + ")" + " IN " + inClause + " ORDER BY " + ARTISTS_NAME;
            System.out.println("QUERY = " + query);
            Cursor c = db.rawQuery(query, null);
            Artist artist;
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    artist = new Artist();
                    artist.setArtist(c.getString(1));
                    artist.setTrackCount(c.getInt(2));
                    artist.setPlayCount(c.getInt(4));
                    // lastplayed is NULL for artists never played, so it is replaced by an empty
                    // string and every found artist has a non-null lastPlayed.
                    if (c.getString(5) != null) {
                        artist.setLastPlayed(c.getString(5));
                    } else {
                        artist.setLastPlayed("");
                    }
                    artist.setRating(c.getFloat(6));
                    foundSimilarArtists.add(artist);
                    c.moveToNext();
                }
            }
            // The header count is the cursor's row count, that is, how many stored artists
            // matched. It can be smaller than the number of names given.
            onDeviceHeader.setTrackCount(c.getCount());
            allSimilarArtists.add(onDeviceHeader);
            if (c.getCount() > 0) {
                Artist addAll = new Artist();
                addAll.setLastPlayed("AddAllItem");
                allSimilarArtists.add(addAll);
            }
            c.close();
            allSimilarArtists.addAll(foundSimilarArtists);
            Artist notOnDeviceHeader = new Artist();
            notOnDeviceHeader.setLastPlayed("NotOnDeviceHeader");
            // A name counts as found when a found artist equals it after both are upper-cased. The
            // check runs in Java, with one pass over the found list per input name.
            for (String simArtist : similarArtists) {
                boolean artistFound = false;
                for (Artist foundArtist : foundSimilarArtists) {
                    if (foundArtist.getArtist().toUpperCase().equals(simArtist.toUpperCase())) {
                        artistFound = true;
                    }
                }
                if (!artistFound) {
                    Artist notFoundArtist = new Artist(simArtist,"",0,0,0,"");
                    notFoundArtist.setOnDevice(false);
                    notFoundSimilarArtists.add(notFoundArtist);
                }
            }
            notOnDeviceHeader.setTrackCount(notFoundSimilarArtists.size());
            allSimilarArtists.add(notOnDeviceHeader);
            allSimilarArtists.addAll(notFoundSimilarArtists);
        }
        return allSimilarArtists;
    }

    /**
     * Uses the same upper-cased IN match as getSimilarArtists but only needs how many artists
     * match. A null list or no match gives 0.
     */
    public int getSimilarArtistsCount(ArrayList<String> similarArtists) {
        if (similarArtists != null) {
            SQLiteDatabase db = getWritableDatabase();
            String inClause = "( ";
            for (String simartist : similarArtists) {
                inClause = inClause + "'" + simartist.toUpperCase().replaceAll("'","''") + "',";
            }
            inClause = inClause.replaceAll(",$", "");
            inClause = inClause + ")";
            String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE UPPER (" + ARTISTS_NAME + ")" + " IN " + inClause + " ORDER BY " + ARTISTS_NAME;
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                c.close();
                return c.getCount();
            }
            c.close();
        }
        return 0;
    }

    /**
     * Returns every track by the given artists plus origArtist, ordered by artist; origArtist is
     * left out when it is empty. Unlike getSimilarArtists, names are compared exactly here,
     * without upper-casing, so they must match the stored artist tags including case.
     */
    public ArrayList<Track> getSimilarArtistsTracks(ArrayList<Artist> similarArtists, String origArtist) {
        ArrayList<Track> similarArtistsTracks = new ArrayList<>();

            SQLiteDatabase db = getWritableDatabase();
            String inClause = "( ";
            for (Artist simartist : similarArtists) {
                inClause = inClause + "'" + simartist.getArtist().replaceAll("'", "''") + "',";
            }
            if (!origArtist.equals("")) {
                inClause = inClause + "'" + origArtist.replaceAll("'", "''") + "',";
            }
            inClause = inClause.replaceAll(",$", "");
            inClause = inClause + ")";
            String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " IN " + inClause + " ORDER BY " + ALLTRACKS_ARTIST;
            Cursor c = db.rawQuery(query, null);
            Track track;
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    track = new Track();
                    track.set_id(c.getInt(0));
                    track.setTitle(c.getString(1));
                    track.setArtist(c.getString(2));
                    track.setAlbum(c.getString(3));
                    track.setYear(c.getString(4));
                    track.setGenre(c.getString(5));
                    track.setPath(c.getString(6));
                    track.setPlayCount(c.getInt(7));
                    track.setLastPlayed(c.getString(8));
                    track.setRating(c.getInt(9));
                    similarArtistsTracks.add(track);
                    c.moveToNext();
                }
            }
            c.close();
        return similarArtistsTracks;
    }


    /**
     * Returns artists whose average falls from rating up to, but not including, rating + 1, lowest
     * first. For example, 3.0 selects 3.0 ≤ r < 4.0, so 3.9 is included and 4.0 is not. A band
     * starting at 0 also includes artists stored with 0, which covers unrated ones and those with
     * fewer than three ratings.
     */
    public ArrayList<Artist> getArtistsByRating(float rating) {
        SQLiteDatabase db = getWritableDatabase();
        float ratingPlus = rating + 1.0f;
        // The floats are joined into the SQL text as Java prints them, for example 3.0 and 4.0.
        String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_RATING + " >= " + rating + " AND " + ARTISTS_RATING + " < " + ratingPlus + " ORDER BY " + ARTISTS_RATING + ";";
        ArrayList<Artist> allArtists = new ArrayList<Artist>();
        Cursor c = db.rawQuery(query, null);
        Artist artist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                artist = new Artist();
                artist.setArtist(c.getString(1));
                artist.setTrackCount(c.getInt(2));
                artist.setPlayCount(c.getInt(4));
                artist.setLastPlayed(c.getString(5));
                artist.setRating(c.getFloat(6));
                allArtists.add(artist);
                c.moveToNext();
            }
        }
        c.close();
        return allArtists;
    }


    /**
     * Returns played artists, most plays first, with ties broken by name. Unlike most artist
     * readers, it also copies genre.
     */
    public ArrayList<Artist> getPopularArtists() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_PLAYCOUNT + " > 0 ORDER BY " + ARTISTS_PLAYCOUNT + " desc," + ARTISTS_NAME +";";
        ArrayList<Artist> allArtists = new ArrayList<Artist>();
        Cursor c = db.rawQuery(query, null);
        Artist artist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                artist = new Artist();
                artist.setArtist(c.getString(1));
                artist.setTrackCount(c.getInt(2));
                artist.setGenre(c.getString(3));
                artist.setPlayCount(c.getInt(4));
                artist.setLastPlayed(c.getString(5));
                artist.setRating(c.getFloat(6));
                allArtists.add(artist);
                c.moveToNext();
            }
        }
        c.close();
        return allArtists;
    }

    /**
     * Takes the played artists in the same order as getPopularArtists and collects the genres of
     * the top fifth, in order of first appearance and without repeats. The cut-off is truncated:
     * 12 played artists give (int)(0.2 × 12) = 2, and fewer than five give 0, which makes the
     * result empty.
     */
    public ArrayList<String> getPopularGenres() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_PLAYCOUNT + " > 0 ORDER BY " + ARTISTS_PLAYCOUNT + " desc," + ARTISTS_NAME +";";
        ArrayList<Artist> allArtists = new ArrayList<Artist>();
        Cursor c = db.rawQuery(query, null);
        Artist artist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                artist = new Artist();
                artist.setArtist(c.getString(1));
                artist.setTrackCount(c.getInt(2));
                artist.setGenre(c.getString(3));
                artist.setPlayCount(c.getInt(4));
                artist.setLastPlayed(c.getString(5));
                artist.setRating(c.getFloat(6));
                allArtists.add(artist);
                c.moveToNext();
            }
        }
        c.close();
        ArrayList<String> popularGenres = new ArrayList<>();
        int topPercent = (int)(0.2*allArtists.size());
        for (int x = 0; x < topPercent; x++) {
            String genre = allArtists.get(x).getGenre();
            if (!popularGenres.contains(genre)) {
                popularGenres.add(genre);
            }
        }
        return popularGenres;
    }

    /**
     * Returns artists with a stored rating above 0, best first, with ties broken by name.
     */
    public ArrayList<Artist> getArtistRatings() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_RATING + " > 0 ORDER BY " + ARTISTS_RATING + " desc," + ARTISTS_NAME +";";
        ArrayList<Artist> allArtists = new ArrayList<Artist>();
        Cursor c = db.rawQuery(query, null);
        Artist artist;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                artist = new Artist();
                artist.setArtist(c.getString(1));
                artist.setTrackCount(c.getInt(2));
                artist.setPlayCount(c.getInt(4));
                artist.setLastPlayed(c.getString(5));
                artist.setRating(c.getFloat(6));
                allArtists.add(artist);
                c.moveToNext();
            }
        }
        c.close();
        return allArtists;
    }

    /**
     * Returns tracks played at least once, most plays first, with ties broken by artist.
     */
    public ArrayList<Track> getPopularTracks() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_PLAYCOUNT + " > 0 ORDER BY " + ALLTRACKS_PLAYCOUNT + " desc," + ALLTRACKS_ARTIST +";";
        ArrayList<Track> allTracks = new ArrayList<>();
        Cursor c = db.rawQuery(query, null);
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                allTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return allTracks;
    }

    /**
     * Returns distinct artist tags from alltracks rather than from artists, so a name appears here
     * once any track carries it, whether or not artists has a row for it.
     */
    public ArrayList<String> getArtistNames() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT DISTINCT artist FROM " + TABLE_ALLTRACKS + " ORDER BY artist;";
        ArrayList<String> allArtists = new ArrayList<String>();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                allArtists.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return allArtists;
    }

    /**
     * Returns the embedded ID3v2 album image of one randomly chosen track by the artist, so
     * repeated calls can give different pictures. nextInt(count) picks a position from 0 to count
     * − 1; with 4 tracks, that is 0 to 3. The result is null when the artist has no tracks, the
     * chosen file has no ID3v2 tag, or reading fails. Failures are logged, not thrown.
     */
    public byte[] getArtistPic(String artist) {
        SQLiteDatabase db = getWritableDatabase();
        byte[] imageData = null;
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        String[] selectionArgs = {artist};
        Cursor c = db.rawQuery(query,selectionArgs);
        if (c.moveToFirst()){
            Random randomNumberGenerator = new Random();
            int randomNumber;
            randomNumber = randomNumberGenerator.nextInt(c.getCount());
            c.moveToPosition(randomNumber);
            // Position 6 is the path in the alltracks layout.
            String path = c.getString(6);
            Mp3File mp3file;
            try {
                // The false argument tells mp3agic not to scan the audio frames, so only the tags
                // are parsed.
                mp3file = new Mp3File(path, false);
                if (mp3file.hasId3v2Tag()) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    imageData = id3v2Tag.getAlbumImage();
                }
            } catch (UnsupportedTagException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvalidDataException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        c.close();
        return imageData;

    }
    /**
     * Picks a random track the same way as getArtistPic, but by album title. All rows share that
     * album, so the ORDER BY leaves their order to SQLite. An ArrayIndexOutOfBoundsException
     * raised while reading the tag is also logged here.
     */
    public byte[] getAlbumPic(String album) {
        SQLiteDatabase db = getWritableDatabase();
        byte[] imageData = null;
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ALBUM + " = ? ORDER BY " + ALLTRACKS_ALBUM + ";";
        String[] selectionArgs = {album};
        Cursor c = db.rawQuery(query,selectionArgs);
        if (c.moveToFirst()){
            Random randomNumberGenerator = new Random();
            int randomNumber;
            randomNumber = randomNumberGenerator.nextInt(c.getCount());
            c.moveToPosition(randomNumber);
            String path = c.getString(6);
            Mp3File mp3file;
            try {
                mp3file = new Mp3File(path, false);
                if (mp3file.hasId3v2Tag()) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    imageData = id3v2Tag.getAlbumImage();
                }
            } catch (UnsupportedTagException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvalidDataException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                Logger.getLogger(Jukebox.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        c.close();
        return imageData;

    }

    /**
     * Inserts one artists row per key of artistGenres. The track count comes from
     * artistTrackCounts, play count and rating come from the other maps with 0 for missing
     * entries, and the genre is the one with the highest count in that artist's genre map. Every
     * key must also be in artistTrackCounts, because that Integer is unboxed into an int. Rows are
     * inserted, not merged, in one transaction, so an artist that is already stored gets a second
     * row.
     */
    public void updateAllArtists(HashMap<String, HashMap<String, Integer>> artistGenres,
                                 HashMap<String, Integer> artistTrackCounts,
                                 HashMap<String, Integer> artistPlayCounts,
                                 HashMap<String, Float> artistRatings) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Artist> updateList = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Integer>> agEntry : artistGenres.entrySet()) {
            String artist = agEntry.getKey();
            HashMap<String, Integer> genreMap = agEntry.getValue();
            int trackCount = artistTrackCounts.get(artist);
            String commonGenre = "";
            int count = 0;
            // The first entry is taken, and a later one replaces it only with a strictly greater
            // count, so a tie goes to whichever entry HashMap visits first. For example, {Rock=3,
            // Pop=5, Jazz=5} ends on Pop or Jazz depending on iteration order.
            for (Map.Entry<String, Integer> gmEntry : genreMap.entrySet()) {
                if (commonGenre.equals("")) {
                    commonGenre = gmEntry.getKey();
                    count = gmEntry.getValue();
                }
                else {
                    if (gmEntry.getValue() > count) {
                        commonGenre = gmEntry.getKey();
                        count = gmEntry.getValue();
                    }
                }
            }
            // Missing play counts and ratings fall back to 0 here, unlike the track count.
            Integer playcount = artistPlayCounts.get(artist);
            if (playcount == null) {
                playcount = 0;
            }
            Float rating = artistRatings.get(artist);
            if (rating == null) {
                rating = 0.0f;
            }
            Artist artistToAdd = new Artist(artist, commonGenre, trackCount, 0, playcount, "");
            artistToAdd.setRating(rating);
            updateList.add(artistToAdd);
        }
        String sql = "INSERT INTO " + TABLE_ARTISTS + " ( " + ARTISTS_NAME + "," +
                ARTISTS_TRACKCOUNT + "," + ARTISTS_GENRE + "," + ARTISTS_PLAYCOUNT + "," +
                ARTISTS_RATING + ") VALUES ( ?, ?, ?, ?, ?)";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (Artist tempArtist : updateList) {
            stmt.bindString(1, tempArtist.getArtist());
            stmt.bindLong(2, tempArtist.getTrackCount());
            stmt.bindString(3, tempArtist.getGenre());
            stmt.bindLong(4, tempArtist.getPlayCount());
            stmt.bindDouble(5, tempArtist.getRating());
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Recomputes one artist's row from alltracks: the number of tracks, the sum of their play
     * counts and the most frequent genre. It then updates the row, or inserts it when artistExists
     * finds none. Rating and last played are not written. An artist with no tracks is still
     * written, with count 0, play count 0 and an empty genre.
     */
    public void updateArtist(String artistName) {
        SQLiteDatabase db = getWritableDatabase();
        int trackCount = 0;
        Artist artistObject = new Artist();
        HashMap<String,Integer> genreMap = new HashMap<String,Integer>();

        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = '" + artistName.replaceAll("'","''") + "' ORDER BY " + ALLTRACKS_TITLE + ";";
        Cursor c = db.rawQuery(query,null);
        int totalPlaycounts = 0;
        if (c.moveToFirst()){
            trackCount = c.getCount();
            while (!c.isAfterLast()) {
                totalPlaycounts += c.getInt(7);
                // Counts tracks per genre. For example, three Rock tracks and one Pop track give
                // {Rock=3, Pop=1}, and Rock is picked below.
                if (!genreMap.containsKey(c.getString(5))) {
                    genreMap.put(c.getString(5),1);
                }
                else {
                    genreMap.put(c.getString(5),genreMap.get(c.getString(5)) + 1);
                }
                c.moveToNext();
            }
        }
        c.close();
        String commonGenre = "";
        int count = 0;
        // Same tie rule as updateAllArtists: a later genre wins only with a strictly greater
        // count.
        for (Map.Entry<String, Integer> entry : genreMap.entrySet()) {
            if (commonGenre.equals("")) {
                commonGenre = entry.getKey();
                count = entry.getValue();
            }
            else {
                if (entry.getValue() > count) {
                    commonGenre = entry.getKey();
                    count = entry.getValue();
                }
            }
        }

        String strFilter = ARTISTS_NAME + " = '" + artistName.replaceAll("'","''") + "'";
        ContentValues values = new ContentValues();
        values.put(ARTISTS_NAME, artistName);
        values.put(ARTISTS_TRACKCOUNT,trackCount);
        values.put(ARTISTS_GENRE,commonGenre);
        values.put(ARTISTS_PLAYCOUNT,totalPlaycounts);
        // artistExists runs its own query. The values include the name, so an insert creates a
        // complete row.
        if (artistExists(artistName)) {
            db.update(TABLE_ARTISTS, values, strFilter, null);
        }
        else {
            db.insert(TABLE_ARTISTS, null, values);
        }
    }

    /**
     * Returns distinct genres from artists, where each row has one main genre. A genre that only a
     * minority of an artist's tracks carry is therefore not listed.
     */
    public ArrayList<String> getAllGenres() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT DISTINCT " + ARTISTS_GENRE + " FROM " + TABLE_ARTISTS + " ORDER BY " + ARTISTS_GENRE + ";";
        ArrayList<String> genreList = new ArrayList<String>();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                genreList.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return genreList;
    }

    /**
     * The first two entries are markers with paths "JBP-ALBUMS" and "JBP-SIMILAR". The albums
     * marker's playCount holds the artist's distinct album count, the similar marker's 0 until the
     * similar-artists count is known, and the real tracks follow, sorted by title. COUNT
     * always returns one row, so both markers are present even when the artist has no tracks.
     */
    public ArrayList<Track> getArtistTracks(String artist) {
        SQLiteDatabase db = getWritableDatabase();
        String query;
        ArrayList<Track> searchTracks = new ArrayList<>();

        // COUNT(DISTINCT album) ignores NULL, so an artist whose tracks have no album tag reports
        // 0 albums.
        String albumsQuery = "SELECT COUNT(DISTINCT " + ALLTRACKS_ALBUM + ") FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = ? ORDER BY " + ALLTRACKS_ALBUM + ";";
        String[] selectionArgs = {artist};
        Cursor albumsCursor = db.rawQuery(albumsQuery,selectionArgs);
        if (albumsCursor.moveToFirst()){
            Track albumsTrack = new Track();
            albumsTrack.setArtist(artist);
            albumsTrack.setPath("JBP-ALBUMS");
            albumsTrack.setPlayCount(albumsCursor.getInt(0));
            searchTracks.add(albumsTrack);
            Track similarArtistsTrack = new Track();
            similarArtistsTrack.setArtist(artist);
            similarArtistsTrack.setPath("JBP-SIMILAR");
            similarArtistsTrack.setPlayCount(0);
            searchTracks.add(similarArtistsTrack);
        }
        albumsCursor.close();

        // Real tracks are appended after the two markers, so they start at list position 2.
        query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Returns tracks whose genre tag equals genre exactly, ordered by title.
     */
    public ArrayList<Track> getGenreTracks(String genre) {
        SQLiteDatabase db = getWritableDatabase();
        String query;
        ArrayList<Track> searchTracks = new ArrayList<>();

        query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_GENRE + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        String[] selectionArgs = {genre};
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Counts the artist's tracks by loading the matching rows and taking the cursor's row count.
     */
    public int getArtistTrackCount(String artist) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ARTIST + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        String[] selectionArgs = {artist};
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        int artistTrackCount = c.getCount();
        c.close();
        return artistTrackCount;
    }

    /**
     * Returns true when at least one artists row has exactly this name; updateArtist uses it to
     * choose between update and insert.
     */
    public boolean artistExists(String artist) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " = ?;";
        String[] selectionArgs = {artist};
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /**
     * Returns tracks whose album tag equals album exactly, ordered by title. Albums with the same
     * title by different artists come back together.
     */
    public ArrayList<Track> getAlbumTracks(String album) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_ALBUM + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        ArrayList<Track> searchTracks = new ArrayList<>();
        String[] selectionArgs = {album};
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Returns tracks whose year text equals year exactly, ordered by title, so 1999 does not match
     * 1999-01-01.
     */
    public ArrayList<Track> getYearTracks(String year) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_YEAR + " = ? ORDER BY " + ALLTRACKS_TITLE + ";";
        ArrayList<Track> searchTracks = new ArrayList<>();
        String[] selectionArgs = {year};
        Cursor c = db.rawQuery(query,selectionArgs);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Returns tracks with exactly this rating, ordered by title. Asking for 0 returns tracks rated
     * 0 but not those whose rating is NULL, because NULL = 0 is not true in SQL.
     */
    public ArrayList<Track> getTrackRatings(int rating) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_RATING + " = " + rating + " ORDER BY " + ALLTRACKS_TITLE + ";";
        ArrayList<Track> searchTracks = new ArrayList<Track>();
        Cursor c = db.rawQuery(query,null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Reads recentlyadded ordered by title, using the same positions as alltracks. The rating at
     * position 9 is not copied, so each Track's rating is left unset.
     */
    public ArrayList<Track> getRecentlyAdded() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_RECENTLYADDED + " ORDER BY " + ALLTRACKS_TITLE + ";";
        ArrayList<Track> searchTracks = new ArrayList<Track>();
        Cursor c = db.rawQuery(query,null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Reads every stored edit ordered by title. Positions are one higher than in alltracks because
     * trackid sits at 1. The Track id is set from trackid, so each result points at the alltracks
     * row it edits.
     */
    public ArrayList<Track> getTrackEdits() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_TRACKEDITS + " ORDER BY " + ALLTRACKS_TITLE + ";";
        ArrayList<Track> searchTracks = new ArrayList<Track>();
        Cursor c = db.rawQuery(query,null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(1));
                track.setTitle(c.getString(2));
                track.setArtist(c.getString(3));
                track.setAlbum(c.getString(4));
                track.setYear(c.getString(5));
                track.setGenre(c.getString(6));
                track.setPath(c.getString(7));
                track.setPlayCount(c.getInt(8));
                track.setLastPlayed(c.getString(9));
                track.setRating(c.getInt(10));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }

    /**
     * Finds tracks by a title substring, a genre, both, or neither; a null genre means no genre
     * filter. genreString opens a parenthesis without closing it, and each branch that uses it
     * adds the closing one. For example, love with genre Rock gives WHERE (title LIKE '%love%')
     * AND  (genre = 'Rock') ORDER BY title. An empty string with Rock orders by artist, then
     * title, and with neither filter every track is returned by title. LIKE ignores ASCII case.
     */
    public ArrayList<Track> search(String searchString, String genre) {
        SQLiteDatabase db = getWritableDatabase();
        String query;
        String genreString = new String();
        if (genre != null) {
            genreString = " (" + ALLTRACKS_GENRE + " = '" + genre.replaceAll("'","''") + "'";
        }
        ArrayList<Track> searchTracks = new ArrayList<Track>();

        if (searchString.length() > 0) {
            query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE (" + ALLTRACKS_TITLE + " LIKE '%" + searchString.replaceAll("'","''") + "%')";
            if (genreString.length() > 0) {
                query = query + " AND " + genreString + ")";
            }
            query = query + " ORDER BY " + ALLTRACKS_TITLE + ";";
        }
        else {
            if (genreString.length() > 0) {
                query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + genreString + ") ORDER BY " + ALLTRACKS_ARTIST + "," + ALLTRACKS_TITLE + ";";
            }
            else {
                query = "SELECT * FROM " + TABLE_ALLTRACKS + " ORDER BY " + ALLTRACKS_TITLE + ";";
            }
        }
        System.out.println("Query: " + query);

        Cursor c = db.rawQuery(query,null);
        System.out.println("Query: " + query);
        System.out.println("Count: " + c.getCount());
        Track track;
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                searchTracks.add(track);
                c.moveToNext();
            }
        }
        c.close();
        return searchTracks;
    }


    /**
     * The artist counterpart of search. The genre filter uses ALLTRACKS_GENRE, whose value genre
     * is also the artists column name, so it tests each artist's main genre. ORDER BY name is
     * appended in every branch, and genre is not copied into the results.
     */
    public ArrayList<Artist> searchArtists(String searchString, String genre) {
        SQLiteDatabase db = getWritableDatabase();
        String query;
        String genreString = new String();
        if (genre != null) {
            genreString = " (" + ALLTRACKS_GENRE + " = '" + genre.replaceAll("'","''") + "'";
        }
        ArrayList<Artist> searchArtists = new ArrayList<Artist>();
        if (searchString.length() > 0) {
            query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " LIKE '%" + searchString.replaceAll("'","''") +"%'";
            if (genreString.length() > 0) {
                query = query + " AND " + genreString + ")";
            }
        }
        else {
            if (genreString.length() > 0) {
                query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + genreString + ")";
            }
            else {
                query = "SELECT * FROM " + TABLE_ARTISTS;
            }
        }
        query = query + " ORDER BY " + ARTISTS_NAME;
        Cursor cArtists = db.rawQuery(query,null);
        if (cArtists.moveToFirst()){
            while (!cArtists.isAfterLast()) {
                Artist artist = new Artist();
                artist.setArtist(cArtists.getString(1));
                artist.setTrackCount(cArtists.getInt(2));
                artist.setPlayCount(cArtists.getInt(4));
                artist.setLastPlayed(cArtists.getString(5));
                artist.setRating(cArtists.getFloat(6));
                searchArtists.add(artist);
                cArtists.moveToNext();
            }
        }
        cArtists.close();
        return searchArtists;
    }

    /**
     * Builds one mixed list of headers and results. A Matching Artists (n) header and its ARTIST
     * entries come first, then a Matching Songs (n) header and its TRACK entries, each section
     * only when it has matches. When neither has matches, the list holds a single No results
     * found. header. For example, 2 artists and 0 songs give [header, artist, artist].
     */
    ArrayList<SearchResult> fullSearch(String searchString) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c;
        String query;
        ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();


        // Search Artists
        query = "SELECT * FROM " + TABLE_ARTISTS + " WHERE " + ARTISTS_NAME + " LIKE '%" + searchString.replaceAll("'","''") + "%' ORDER BY " + ARTISTS_NAME ;
        Cursor cArtists = db.rawQuery(query,null);
        // getCount gives the total number of matches before any row is read, so the header can
        // show it first.
        if (cArtists.getCount() > 0) {
            SearchResult artistheader = new SearchResult("HEADER");
            artistheader.setHeaderText("Matching Artists (" + cArtists.getCount() + ")");
            searchResults.add(artistheader);
        }
            if (cArtists.moveToFirst()){
                while (!cArtists.isAfterLast()) {
                    SearchResult artistResult = new SearchResult("ARTIST");
                    Artist artist = new Artist();
                    artist.setArtist(cArtists.getString(1));
                    artist.setTrackCount(cArtists.getInt(2));
                    artist.setPlayCount(cArtists.getInt(4));
                    artist.setLastPlayed(cArtists.getString(5));
                    artist.setRating(cArtists.getFloat(6));
                    artistResult.setArtist(artist);
                    searchResults.add(artistResult);
                    cArtists.moveToNext();
            }
        }
        cArtists.close();

        // Search Tracks
        query = "SELECT * FROM " + TABLE_ALLTRACKS + " WHERE " + ALLTRACKS_TITLE + " LIKE '%" + searchString.replaceAll("'","''") + "%' ORDER BY " + ALLTRACKS_TITLE;
        c = db.rawQuery(query,null);
        if (c.getCount() > 0) {
            SearchResult trackheader = new SearchResult("HEADER");
            trackheader.setHeaderText("Matching Songs (" + c.getCount() + ")");
            searchResults.add(trackheader);
        }
        if (c.moveToFirst()){
            while (!c.isAfterLast()) {
                SearchResult trackResult = new SearchResult("TRACK");
                Track track = new Track();
                track.set_id(c.getInt(0));
                track.setTitle(c.getString(1));
                track.setArtist(c.getString(2));
                track.setAlbum(c.getString(3));
                track.setYear(c.getString(4));
                track.setGenre(c.getString(5));
                track.setPath(c.getString(6));
                track.setPlayCount(c.getInt(7));
                track.setLastPlayed(c.getString(8));
                track.setRating(c.getInt(9));
                trackResult.setTrack(track);
                searchResults.add(trackResult);
                c.moveToNext();
            }
        }
        c.close();
        if (searchResults.size() == 0) {
            SearchResult noneHeader = new SearchResult("HEADER");
            noneHeader.setHeaderText("No results found.");
            searchResults.add(noneHeader);
        }

        return searchResults;
    }

    /**
     * Wraps each distinct playlist name, including queue, in a File object. Creating a File does
     * not touch the file system, so the names are not checked there.
     */
    ArrayList<File> getPlaylistsFiles() {
        ArrayList<File> returnList = new ArrayList<File>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT DISTINCT " + PLAYLISTS_PLAYLISTNAME +
                " FROM " + TABLE_PLAYLISTS +
                " ORDER BY " + PLAYLISTS_PLAYLISTNAME + ";";
        Cursor c = db.rawQuery(query, null);
        File tempFile;
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                tempFile = new File(c.getString(0));
                returnList.add(tempFile);
                c.moveToNext();
            }
        }
        c.close();
        return returnList;
    }

    /**
     * Returns distinct playlist names, sorted, without queue.
     */
    ArrayList<String> getPlaylistNames() {
        ArrayList<String> returnList = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT DISTINCT " + PLAYLISTS_PLAYLISTNAME +
                " FROM " + TABLE_PLAYLISTS +
                " ORDER BY " + PLAYLISTS_PLAYLISTNAME + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                if (!c.getString(0).equals("queue")) {
                    returnList.add(c.getString(0));
                }
                c.moveToNext();
            }
        }
        c.close();
        return returnList;
    }

    /**
     * Returns true when at least one playlists row has this name.
     */
    boolean playlistInTable(String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT DISTINCT " + PLAYLISTS_PLAYLISTNAME +
                " FROM " + TABLE_PLAYLISTS +
                " WHERE " + PLAYLISTS_PLAYLISTNAME + " = '" + playlistName.replaceAll("'","''") + "';";
        Cursor c = db.rawQuery(query, null);
        if (c.getCount() == 0) {
            c.close();
            return false;
        }
        else {
            c.close();
            return true;
        }
    }

}
