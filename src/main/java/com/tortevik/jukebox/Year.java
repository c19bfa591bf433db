package com.tortevik.jukebox;

/**
 * One year with its track count. The untagged group has the year "".
 */
public class Year {

    private String year;
    private int count;

    public Year(String year, int count) {
        this.year = year == null ? "" : year;
        this.count = count;
    }

    public String getYear() {
        return year;
    }

    public int getCount() {
        return count;
    }
}
