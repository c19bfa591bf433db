package com.tortevik.jukebox;

/**
 * Time labels and seek bar conversions for the now playing screen.
 */
public class Utilities {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on: 185000 gives "3:05" and
     * 3723000 gives "1:02:03". Negative values count as 0.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The played part as a percentage from 0 to 100. An unknown (0 or negative) length gives 0.
     */
    public double getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        double percentage = (double) currentDuration * 100 / totalDuration;
        return Math.max(0, Math.min(100, percentage));
    }

    /**
     * Converts a 0-100 seek bar position back to milliseconds of a track of totalDuration ms.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
