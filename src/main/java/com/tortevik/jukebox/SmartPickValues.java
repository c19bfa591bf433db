/*
 * Holds eight mutable integer counts, one per star-rated track or artist category, each read and
 * written through its own getter and setter. No constructor is declared, so every count starts at
 * 0 until it is set. The field names parallel the first eight counts taken by the SmartPickRanges
 * constructor, though this class carries no genre or level counts.
 */
package com.tortevik.jukebox;

public class SmartPickValues {
    /**
     * Any int is accepted, including negative values; nothing here checks a range or keeps the
     * counts consistent with each other.
     */
    int fiveStarTrack;
    int fourStarTrack;
    int threeStarTrack;
    int threeStarArtist;
    int fourStarArtist;
    int artistWithFiveStar;
    int artistWithFourStar;
    int artistWithThreeStar;

    public int getFiveStarTrack() {
        return fiveStarTrack;
    }

    public void setFiveStarTrack(int fiveStarTrack) {
        this.fiveStarTrack = fiveStarTrack;
    }

    public int getFourStarTrack() {
        return fourStarTrack;
    }

    public void setFourStarTrack(int fourStarTrack) {
        this.fourStarTrack = fourStarTrack;
    }

    public int getThreeStarTrack() {
        return threeStarTrack;
    }

    public void setThreeStarTrack(int threeStarTrack) {
        this.threeStarTrack = threeStarTrack;
    }

    public int getThreeStarArtist() {
        return threeStarArtist;
    }

    public void setThreeStarArtist(int threeStarArtist) {
        this.threeStarArtist = threeStarArtist;
    }

    public int getFourStarArtist() {
        return fourStarArtist;
    }

    public void setFourStarArtist(int fourStarArtist) {
        this.fourStarArtist = fourStarArtist;
    }

    public int getArtistWithFiveStar() {
        return artistWithFiveStar;
    }

    public void setArtistWithFiveStar(int artistWithFiveStar) {
        this.artistWithFiveStar = artistWithFiveStar;
    }

    public int getArtistWithFourStar() {
        return artistWithFourStar;
    }

    public void setArtistWithFourStar(int artistWithFourStar) {
        this.artistWithFourStar = artistWithFourStar;
    }

    public int getArtistWithThreeStar() {
        return artistWithThreeStar;
    }

    public void setArtistWithThreeStar(int artistWithThreeStar) {
        this.artistWithThreeStar = artistWithThreeStar;
    }


}
