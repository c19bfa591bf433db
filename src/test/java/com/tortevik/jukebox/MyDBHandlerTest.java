/*
 * Each test starts from four tracks added in addTracks with addTrack, after which updateArtist is
 * called once for each of the three artists; the handler is closed after the test. Queries are
 * checked as lists of strings built with map, titles and describe, so the order of rows counts as
 * much as their content. Tests cover the search, browse and popularity queries, full-text search,
 * the .m3u import through PlaylistLoaderThread and M3U_Parser, and the edits, ratings and lyrics
 * tables.
 */
package com.tortevik.jukebox;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The library on a real SQLite database: tracks added as the incremental update adds them
 * (addTrack, then updateArtist per artist), then the lists the browse screen asks for, through
 * the MyDBHandler calls Jukebox.ThreadSearch makes for each search type, and the .m3u import.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDBHandlerTest {

    /**
     * Holds the .m3u files the import tests write.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MyDBHandler db;

    @Before
    public void addTracks() {
        db = new MyDBHandler(Host.app(), null, null, 1);
        // Gamma is added first, yet title-sorted results list it last, so ordering by insertion
        // would fail those checks.
        add("Gamma", "Beta", "Second", "1999", "Jazz", "/music/Beta/b1.mp3");
        add("Beta Song", "Alpha", "First", "2001", "Rock", "/music/Alpha/a2.mp3");
        add("Alpha Song", "Alpha", "First", "2001", "Rock", "/music/Alpha/a1.mp3");
        // Delta Song has an empty album, which getAlbums lists first as ":1:Gamma".
        add("Delta Song", "Gamma", "", "2010", "Jazz", "/music/Gamma/c1.mp3");
        // The artist rows checked by getAllArtists, getPopularArtists and searchArtists are read
        // after these calls.
        for (String artist : asList("Alpha", "Beta", "Gamma")) db.updateArtist(artist);
    }

    @After
    public void close() {
        db.close();
    }

    private void add(String title, String artist, String album, String year, String genre, String path) {
        db.addTrack(new Track(title, artist, album, year, genre, path));
    }

    /**
     * Applies f to each element and keeps the list's order.
     */
    private static <T> List<String> map(List<T> list, Function<T, String> f) {
        List<String> out = new ArrayList<>();
        for (T t : list) out.add(f.apply(t));
        return out;
    }

    private static List<String> titles(List<Track> tracks) {
        return map(tracks, Track::getTitle);
    }

    @Test
    public void addedTracksFillAllTracksAllArtistsAndRecentlyAdded() {
        // "Song" with no text (All Tracks), "AllArtists", "RecentlyAdded"
        assertEquals(asList("Alpha Song", "Beta Song", "Delta Song", "Gamma"), titles(db.search("", null)));
        assertEquals("/music/Alpha/a1.mp3", db.search("", null).get(0).getPath());
        List<Artist> artists = db.getAllArtists();
        assertEquals(asList("Alpha", "Beta", "Gamma"), map(artists, Artist::getArtist));
        // Alpha has two tracks, Beta and Gamma one each.
        assertEquals(asList("2", "1", "1"), map(artists, a -> "" + a.getTrackCount()));
        assertEquals(asList("Alpha Song", "Beta Song", "Delta Song", "Gamma"), titles(db.getRecentlyAdded()));

        // A path already stored is not added a second time.
        add("Alpha Song", "Alpha", "First", "2001", "Rock", "/music/Alpha/a1.mp3");
        // The duplicate carries a stored path, so the count stays at four.
        assertEquals(4, db.search("", null).size());
    }

    @Test
    public void albumsYearsAndGenresGroupTheTracks() {
        // "BrowseAlbums", "ArtistAlbums", "BrowseYears", "BrowseGenres"
        assertEquals(asList(":1:Gamma", "First:2:Alpha", "Second:1:Beta"),
                map(db.getAlbums(), a -> a.getAlbumTitle() + ":" + a.getCount() + ":" + a.getArtist()));
        assertEquals(asList("First:2"), map(db.getArtistAlbums("Alpha"), a -> a.getAlbumTitle() + ":" + a.getCount()));
        // Years come newest first; 2001 counts the two Alpha tracks.
        assertEquals(asList("2010:1", "2001:2", "1999:1"), map(db.getYears(), y -> y.getYear() + ":" + y.getCount()));
        // genre : artists : tracks
        assertEquals(asList("Jazz:2:2", "Rock:1:2"),
                map(db.getGenres(), g -> g.getGenre() + ":" + g.getCount() + ":" + g.getTrackCount()));
    }

    @Test
    public void oneArtistAlbumYearOrGenreListsItsTracks() {
        // "ArtistTracks": two marker rows (album count), then the tracks by title
        List<Track> artistTracks = db.getArtistTracks("Alpha");
        // The two marker rows come before the tracks; a1 precedes a2 because "Alpha Song" sorts
        // before "Beta Song".
        assertEquals(asList("JBP-ALBUMS", "JBP-SIMILAR", "/music/Alpha/a1.mp3", "/music/Alpha/a2.mp3"),
                map(artistTracks, Track::getPath));
        // The first marker's play count holds the album count: Alpha has only the album First, so
        // 1.
        assertEquals(1, artistTracks.get(0).getPlayCount());
        // "AlbumTracks", "YearTracks", "GenreTracks", and the genre's artists ("GenreArtist")
        assertEquals(asList("Alpha Song", "Beta Song"), titles(db.getAlbumTracks("First")));
        assertEquals(asList("Alpha Song", "Beta Song"), titles(db.getYearTracks("2001")));
        assertEquals(asList("Delta Song", "Gamma"), titles(db.getGenreTracks("Jazz")));
        // Empty text with the genre Jazz gives the artists with Jazz tracks.
        assertEquals(asList("Beta", "Gamma"), map(db.searchArtists("", "Jazz"), Artist::getArtist));
    }

    @Test
    public void playsRankTheMostPlayedTracksAndArtists() {
        // MusicService counts a play through updatePlayCount; "PopularSongs", "PopularArtists"
        Track gamma = db.search("Gamma", null).get(0);
        db.updatePlayCount(gamma);
        db.updatePlayCount(gamma);
        db.updatePlayCount(db.search("Alpha Song", null).get(0));
        // Gamma was played twice and Alpha Song once; tracks with no plays are absent.
        assertEquals(asList("Gamma:2", "Alpha Song:1"), map(db.getPopularTracks(), t -> t.getTitle() + ":" + t.getPlayCount()));
        // Beta:2 comes from the two plays of the track Gamma, by Beta; Alpha:1 from Alpha Song.
        assertEquals(asList("Beta:2", "Alpha:1"), map(db.getPopularArtists(), a -> a.getArtist() + ":" + a.getPlayCount()));
    }

    @Test
    public void fullSearchListsMatchingArtistsThenSongs() {
        // "FullSearch", as typed in the search box
        assertEquals(asList("HEADER Matching Artists (1)", "ARTIST Beta", "HEADER Matching Songs (1)", "TRACK Beta Song"),
                map(db.fullSearch("beta"), MyDBHandlerTest::describe));
        // No artist name contains "Song", so only the songs header and three titles appear.
        assertEquals(asList("HEADER Matching Songs (3)", "TRACK Alpha Song", "TRACK Beta Song", "TRACK Delta Song"),
                map(db.fullSearch("Song"), MyDBHandlerTest::describe));
        // With no match the result is a single header row.
        assertEquals(asList("HEADER No results found."), map(db.fullSearch("zzz"), MyDBHandlerTest::describe));
    }

    private static String describe(SearchResult r) {
        switch (r.getType()) {
            case "HEADER": return "HEADER " + r.getHeaderText();
            case "ARTIST": return "ARTIST " + r.getArtist().getArtist();
            default: return "TRACK " + r.getTrack().getTitle();
        }
    }

    @Test
    public void m3uImportMakesAPlaylistOfTheStoredTracksItNames() throws Exception {
        File m3u = tmp.newFile("Road Trip.m3u");
        try (FileWriter w = new FileWriter(m3u)) {
            // Stored paths differ from these, and a1 sits in another directory; both match, since
            // the parser yields file names. missing.mp3 has no track and is dropped.
            w.write("#EXTM3U\n/sdcard/Music/Beta/b1.mp3\n/storage/other/a1.mp3\n/sdcard/Music/missing.mp3\n");
        }
        // run() is called directly, so the import finishes on the test thread before the asserts.
        new PlaylistLoaderThread(db, m3u, null).run();
        new PlaylistLoaderThread(db, m3u, null).run(); // importing again replaces the playlist

        List<Track> playlist = db.loadPlaylist("Road Trip");
        // The playlist holds Alpha Song then Gamma, not the file's order of b1 then a1.
        assertEquals(asList("Alpha Song", "Gamma"), titles(playlist));
        assertEquals(asList("/music/Alpha/a1.mp3", "/music/Beta/b1.mp3"), map(playlist, Track::getPath));
        // Two tracks after two imports: the second import did not add them twice.
        assertEquals(asList("Road Trip:2"), map(db.getPlaylists(), p -> p.getPlaylist() + ":" + p.getCount()));
        assertTrue(Jukebox.playlistLoaded);
        assertEquals("Playlist: Road Trip created.", Jukebox.toastMessage);
    }

    @Test
    public void emptiedEditsAndRecentlyAddedTablesStillTakeEditsAndRatings() {
        // The edits table is made afresh and Recently Added is emptied before the edit.
        db.createEditsTable();
        db.deleteRecentlyAdded();
        Track gamma = db.search("Gamma", null).get(0);
        gamma.setTitle("Gamma Edit");
        gamma.setRating(4);
        db.updateTrack(gamma);
        // The edit is recorded with both the new title and the rating of 4.
        assertEquals(asList("Gamma Edit:4"), map(db.getTrackEdits(), t -> t.getTitle() + ":" + t.getRating()));
        db.saveRating(gamma, 5);
        // Rating the track 5 finds it again under its edited title.
        assertEquals(asList("Gamma Edit"), titles(db.getTrackRatings(5)));
    }

    @Test
    public void savedLyricsReplaceTheOldOnes() {
        db.saveLyrics("/music/Beta/b1.mp3", "old words");
        db.saveLyrics("/music/Beta/b1.mp3", "new words");
        // The second save replaces the first for the same path.
        assertEquals("new words", db.getLyrics("/music/Beta/b1.mp3"));
    }

    @Test
    public void m3uParserSkipsDirectiveAndBlankLines() throws Exception {
        File m3u = tmp.newFile("ext.m3u");
        try (FileWriter w = new FileWriter(m3u)) {
            w.write("#EXTM3U\n#EXTINF:215,Beta - Gamma\n/sdcard/Music/Beta/b1.mp3\n\n/sdcard/Music/a1.mp3\n");
        }
        // The #EXTINF line and the blank line yield nothing; each path gives its file name only.
        assertEquals(asList("b1.mp3", "a1.mp3"), new M3U_Parser().parseFile(m3u));
    }
}
