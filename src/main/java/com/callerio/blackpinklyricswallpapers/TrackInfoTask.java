/*
 * Base for background track lookups, with helpers that read artist, album and year from a
 * MediaMetadataRetriever. The retriever is always released, and missing tags become empty strings.
 */
package com.callerio.blackpinklyricswallpapers;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's info off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the source set on the retriever, and releases it.
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details;
        } finally {
            // The retriever is released in finally, so it is freed even when an extraction throws.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so a failure here never replaces
            // readDetails' result or its original exception.
            retriever.release();
        } catch (Exception ignore) {
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag.
        return value == null ? "" : value;
    }
}
