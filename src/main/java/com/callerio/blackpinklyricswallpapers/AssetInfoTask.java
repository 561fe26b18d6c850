/*
 * Background task that points a MediaMetadataRetriever at an asset's file descriptor, reads the
 * tags through the parent's readDetails, and hands the result to the callback on the main thread.
 * When the source cannot be set, the retriever is released and the callback gets null.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final DetailsCallback callback;

    AssetInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                // The descriptor is closed in every case, after setDataSource has either taken it
                // or failed, so the caller never has to close it.
                files[0].close();
            } catch (IOException ignore) {
            }
        }
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetailsLoaded(details);
    }
}
