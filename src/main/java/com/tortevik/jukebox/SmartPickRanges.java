/*
 * Lays integer ranges end to end on one number line, one range per pick category, using the counts
 * passed to the constructor. The constructor walks the categories in a fixed order with a running
 * cursor. Each placed range starts one past the previous end and ends at its start plus its count,
 * so every later range depends on all earlier ones. Among the first eight categories, a zero count
 * is skipped and marked by start and end both 0, while the genre range and the four level ranges
 * are always placed. The getters expose the resulting bounds, and rangeEnd is the last end of all.
 */
package com.tortevik.jukebox;

public class SmartPickRanges {
    /**
     * Each Start/End pair below is set only by the constructor. A pair of 0 and 0 marks a category
     * whose count was zero, because placed ranges start at 1 or higher when counts are positive.
     */
    int fiveStarTrackStart;
    int fiveStarTrackEnd;

    int fourStarTrackStart;
    int fourStarTrackEnd;

    int threeStarTrackStart;
    int threeStarTrackEnd;

    int threeStarArtistTrackStart;
    int threeStarArtistTrackEnd;

    int fourStarArtistTrackStart;
    int fourStarArtistTrackEnd;

    int artistWithFiveStarTrackStart;
    int artistWithFiveStarTrackEnd;

    int artistWithFourStarTrackStart;
    int artistWithFourStarTrackEnd;

    int artistWithThreeStarTrackStart;
    int artistWithThreeStarTrackEnd;

    int genreTrackFromPopularStart;
    int genreTrackFromPopularEnd;

    /**
     * Always equals levelOnePercentStart; together with topPercentArtistTrackEnd it spans the four
     * level ranges as one block.
     */
    int topPercentArtistTrackStart;

    int levelOnePercentStart;
    int levelOnePercentEnd;

    int levelTwoPercentStart;
    int levelTwoPercentEnd;

    int levelThreePercentStart;
    int levelThreePercentEnd;

    int levelFourPercentStart;
    int levelFourPercentEnd;

    int topPercentArtistTrackEnd;

    /**
     * Highest end assigned, always equal to topPercentArtistTrackEnd and levelFourPercentEnd.
     */
    int rangeEnd;

    /**
     * Worked example: fiveStar 10, threeStar 5, genre 3, levels 1, 2, 3 and 4, and every other
     * count 0. This gives five-star 1 to 11, four-star 0 and 0, three-star 12 to 17, genre 18 to
     * 21, level one 22 to 23, level two 24 to 26, level three 27 to 30 and level four 31 to 35.
     * Top percent spans 22 to 35, and rangeEnd is 35. Each end is its start plus the count, so
     * start and end differ by exactly the count.
     */
    public SmartPickRanges(int fiveStarTrack,
    int fourStarTrack,
    int threeStarTrack,
    int threeStarArtistTrack,
    int fourStarArtistTrack,
    int artistWithFiveStarTrack,
    int artistWithFourStarTrack,
    int artistWithThreeStarTrack,
    int genreTrackFromPopular,
    int levelOnePercent,
    int levelTwoPercent,
    int levelThreePercent,
    int levelFourPercent) {
        // Running cursor holding the last end placed so far. Each placed category starts at cursor
        // plus one and then moves the cursor to its own end, so reordering these blocks shifts
        // every later range.
        int startingPoint = 0;
        if (fiveStarTrack != 0){
            this.fiveStarTrackStart = 1;
            this.fiveStarTrackEnd = this.fiveStarTrackStart + fiveStarTrack;
            startingPoint = this.fiveStarTrackEnd;
        }else {
            // A zero count leaves the cursor untouched, so the next category starts where this one
            // would have. Any nonzero count, a negative one included, takes the placing branch
            // instead.
            this.fiveStarTrackStart = 0;
            this.fiveStarTrackEnd = 0;
        }
            if (fourStarTrack != 0) {
                this.fourStarTrackStart = startingPoint + 1;
                this.fourStarTrackEnd = this.fourStarTrackStart + fourStarTrack;
                startingPoint = this.fourStarTrackEnd;
            } else {
                this.fourStarTrackStart = 0;
                this.fourStarTrackEnd = 0;
            }
            if (threeStarTrack != 0) {
                this.threeStarTrackStart = startingPoint + 1;
                this.threeStarTrackEnd = this.threeStarTrackStart + threeStarTrack;
                startingPoint = this.threeStarTrackEnd;
            }else{
                this.threeStarTrackStart = 0;
                this.threeStarTrackEnd = 0;
            }
            if (threeStarArtistTrack != 0) {
                this.threeStarArtistTrackStart = startingPoint + 1;
                this.threeStarArtistTrackEnd = this.threeStarArtistTrackStart + threeStarArtistTrack;
                startingPoint = this.threeStarArtistTrackEnd;
            }else{
                this.threeStarArtistTrackStart = 0;
                this.threeStarArtistTrackEnd = 0;
            }
            if (fourStarArtistTrack != 0) {
                this.fourStarArtistTrackStart = startingPoint + 1;
                this.fourStarArtistTrackEnd = this.fourStarArtistTrackStart + fourStarArtistTrack;
                startingPoint = this.fourStarArtistTrackEnd;
            }else{
                this.fourStarArtistTrackStart = 0;
                this.fourStarArtistTrackEnd = 0;
            }
            if (artistWithFiveStarTrack != 0) {
                this.artistWithFiveStarTrackStart = startingPoint+1;
                this.artistWithFiveStarTrackEnd = this.artistWithFiveStarTrackStart+artistWithFiveStarTrack;
                startingPoint = this.artistWithFiveStarTrackEnd;
            }else{
                this.artistWithFiveStarTrackStart = 0;
                this.artistWithFiveStarTrackEnd = 0;
            }
            if (artistWithFourStarTrack != 0){
                this.artistWithFourStarTrackStart = startingPoint+1;
                this.artistWithFourStarTrackEnd = this.artistWithFourStarTrackStart + artistWithFourStarTrack;
                startingPoint = this.artistWithFourStarTrackEnd;
            }else{
                this.artistWithFourStarTrackStart = 0;
                this.artistWithFourStarTrackEnd = 0;
            }
            if (artistWithThreeStarTrack != 0){
                this.artistWithThreeStarTrackStart = startingPoint+1;
                this.artistWithThreeStarTrackEnd = this.artistWithThreeStarTrackStart + artistWithThreeStarTrack;
                startingPoint = this.artistWithThreeStarTrackEnd;
            }else{
                this.artistWithThreeStarTrackStart = 0;
                this.artistWithThreeStarTrackEnd = 0;
            }
            // Genre and level ranges have no zero check. A genre count of 0 still gives start and
            // end both at cursor plus one, so with all earlier counts zero the genre range is 1 to
            // 1.
            this.genreTrackFromPopularStart = startingPoint + 1;
            this.genreTrackFromPopularEnd =  this.genreTrackFromPopularStart + genreTrackFromPopular;
            startingPoint = this.genreTrackFromPopularEnd;

            // The top percent block begins where level one begins; it has no count of its own and
            // only frames the four level ranges.
            this.topPercentArtistTrackStart = startingPoint + 1;
            this.levelOnePercentStart = startingPoint+1;
            this.levelOnePercentEnd = this.levelOnePercentStart + levelOnePercent;
            // Each level starts one past the previous level's end, so the levels are chained to
            // each other rather than to the cursor.
            this.levelTwoPercentStart = levelOnePercentEnd+1;
            this.levelTwoPercentEnd = this.levelTwoPercentStart + levelTwoPercent;
            this.levelThreePercentStart = levelTwoPercentEnd+1;
            this.levelThreePercentEnd= this.levelThreePercentStart + levelThreePercent;
            this.levelFourPercentStart = levelThreePercentEnd+1;
            this.levelFourPercentEnd = this.levelFourPercentStart + levelFourPercent;

            // Both closing values take level four's end, so the last level bounds the whole
            // layout.
            topPercentArtistTrackEnd = levelFourPercentEnd;
            rangeEnd = topPercentArtistTrackEnd;
    }

    /**
     * Same value as getTopPercentArtistTrackEnd; with positive counts every placed range lies
     * between 1 and this value.
     */
    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getFiveStarTrackStart() {
        return fiveStarTrackStart;
    }

    public int getFiveStarTrackEnd() {
        return fiveStarTrackEnd;
    }

    public int getFourStarTrackStart() {
        return fourStarTrackStart;
    }

    public int getFourStarTrackEnd() {
        return fourStarTrackEnd;
    }

    public int getThreeStarTrackStart() {
        return threeStarTrackStart;
    }

    public int getThreeStarTrackEnd() {
        return threeStarTrackEnd;
    }

    public int getThreeStarArtistTrackStart() {
        return threeStarArtistTrackStart;
    }

    public int getThreeStarArtistTrackEnd() {
        return threeStarArtistTrackEnd;
    }

    public int getFourStarArtistTrackStart() {
        return fourStarArtistTrackStart;
    }

    public int getFourStarArtistTrackEnd() {
        return fourStarArtistTrackEnd;
    }

    public int getArtistWithFiveStarTrackStart() {
        return artistWithFiveStarTrackStart;
    }

    public int getArtistWithFiveStarTrackEnd() {
        return artistWithFiveStarTrackEnd;
    }

    public int getArtistWithFourStarTrackStart() {
        return artistWithFourStarTrackStart;
    }

    public int getArtistWithFourStarTrackEnd() {
        return artistWithFourStarTrackEnd;
    }

    public int getArtistWithThreeStarTrackStart() {
        return artistWithThreeStarTrackStart;
    }

    public int getArtistWithThreeStarTrackEnd() {
        return artistWithThreeStarTrackEnd;
    }

    public int getGenreTrackFromPopularStart() {
        return genreTrackFromPopularStart;
    }

    public int getGenreTrackFromPopularEnd() {
        return genreTrackFromPopularEnd;
    }

    public int getTopPercentArtistTrackStart() {
        return topPercentArtistTrackStart;
    }

    public int getTopPercentArtistTrackEnd() {
        return topPercentArtistTrackEnd;
    }

    public int getLevelOnePercentStart() {
        return levelOnePercentStart;
    }

    public int getLevelOnePercentEnd() {
        return levelOnePercentEnd;
    }

    public int getLevelTwoPercentStart() {
        return levelTwoPercentStart;
    }

    public int getLevelTwoPercentEnd() {
        return levelTwoPercentEnd;
    }

    public int getLevelThreePercentStart() {
        return levelThreePercentStart;
    }

    public int getLevelThreePercentEnd() {
        return levelThreePercentEnd;
    }

    public int getLevelFourPercentStart() {
        return levelFourPercentStart;
    }

    public int getLevelFourPercentEnd() {
        return levelFourPercentEnd;
    }

    /**
     * Prints bounds to standard output for the eight star and artist categories and the combined
     * top percent block. The genre range and the four level ranges are not printed separately.
     */
    public void printRanges(){
        System.out.println("5 Star Track Start: " + this.fiveStarTrackStart + " end: " + this.fiveStarTrackEnd);
        System.out.println("4 Star Track Start: " + this.fourStarTrackStart + " end: " + this.fourStarTrackEnd);
        System.out.println("3 Star Track Start: " + this.threeStarTrackStart + " end: " + this.threeStarTrackEnd);
        System.out.println("threeStarArtistTrack: " + this.threeStarArtistTrackStart +  " end: " + this.threeStarArtistTrackEnd);
        System.out.println("fourStarArtistTrack: " + this.fourStarArtistTrackStart + " end: " +this.fourStarArtistTrackEnd);
        System.out.println("artistwithFiveStarTrack: " + this.artistWithFiveStarTrackStart + " end: " +this.artistWithFiveStarTrackEnd);
        System.out.println("artistwithFourStarTrack: " + this.artistWithFourStarTrackStart + " end: " + this.artistWithFourStarTrackEnd);
        System.out.println("artistwithThreeStarTrack: " + this.artistWithThreeStarTrackStart + " end: " + this.artistWithThreeStarTrackEnd);
        System.out.println("topPercentArtistTrack: " + this.topPercentArtistTrackStart + " end: " + this.topPercentArtistTrackEnd);
    }
}
