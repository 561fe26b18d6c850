/*
 * Opens the URL with MediaMetadataRetriever on a background thread and reads its tags through the
 * inherited readDetails. The result goes to the callback on the main thread.
 */
package com.callerio.blackpinklyricswallpapers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
class DetailsInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final DetailsCallback callback;

    DetailsInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A source that cannot be opened releases the retriever and yields null, which
            // onPostExecute still passes on, so the callback learns of the failure.
            release(retriever);
            return null;
        }
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetailsLoaded(details);
    }
}
