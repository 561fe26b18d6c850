/*
 * TrackInfoTask.readDetails fills each field, using an empty string for a missing tag.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
    String artist;
    String album;
    String year;
}
