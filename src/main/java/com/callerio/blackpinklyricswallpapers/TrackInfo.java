/*
 * Holds the values parsed from a SHOUTcast status line, with one shared instance that marks a
 * failure.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() stands for a failed lookup
 * and is compared by reference.
 */
public class TrackInfo {
    /**
     * A single shared instance, so callers must never modify what empty() returns.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty so a result without a title never returns null.
     */
    String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
