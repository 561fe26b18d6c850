/*
 * DetailsInfoTask hands the tags it read back through this callback.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * Receives the tags of a file on the main thread, or null when they could not be read.
 */
interface DetailsCallback {
    void onDetailsLoaded(TrackDetails details);
}
