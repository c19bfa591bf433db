/*
 * Stores what a search list was built from, which is its type, genre, search string,
 * similar-artist names and folder node, together with the two lines describing it and the scroll
 * position to return to. The search fields are fixed by the constructor; node, index and top have
 * setters because they can be filled in after the entry is created.
 */
package com.tortevik.jukebox;

import java.util.ArrayList;

/**
 * One entry of the search back stack: what was searched, how the list was described, and the
 * first visible row (index) with its pixel offset (top) to scroll back to.
 */
public class SearchTerms {

    private String searchType;
    private String genre;
    private String searchString;
    private String listDescription;
    private String sublistDescription;
    /**
     * Held as given, not copied, so changes to that list show here too.
     */
    private ArrayList<String> similarArtists;
    /**
     * Null for entries not tied to a folder node.
     */
    private MusicNode node = null;
    /**
     * Index and top start at 0, the top of the list, until the setters record the scroll position.
     */
    private int index = 0;
    private int top = 0;

    public SearchTerms(String searchType, String genre, String searchString, String listDescription,
                       String sublistDescription, ArrayList<String> similarArtists) {
        this.searchType = searchType;
        this.genre = genre;
        this.searchString = searchString;
        this.listDescription = listDescription;
        this.sublistDescription = sublistDescription;
        this.similarArtists = similarArtists;
    }

    public String getSearchType() {
        return searchType;
    }

    public String getGenre() {
        return genre;
    }

    public String getSearchString() {
        return searchString;
    }

    public String getListDescription() {
        return listDescription;
    }

    public String getSublistDescription() {
        return sublistDescription;
    }

    public ArrayList<String> getSimilarArtists() {
        return similarArtists;
    }

    public MusicNode getNode() {
        return node;
    }

    public void setNode(MusicNode node) {
        this.node = node;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
