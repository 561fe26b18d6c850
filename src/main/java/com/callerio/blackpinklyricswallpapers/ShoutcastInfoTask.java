/*
 * Fetches a SHOUTcast status page in the background and parses it into a TrackInfo. The HTML tags
 * are stripped, the remaining text is split on commas, and six integers plus a title are read. Any
 * failure records an ERROR_ code and yields TrackInfo.empty(). onPostExecute reports that code,
 * then always delivers the result on the main thread.
 */
package com.callerio.blackpinklyricswallpapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, /7.html:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    /** The page could not be fetched. */
    static final int ERROR_IO = -1;
    /** The server answered with an error status. */
    static final int ERROR_HTTP = -2;
    /** The page does not hold the status values. */
    static final int ERROR_PARSE = -3;

    interface ItemCallback {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * The lookup of the stream at url failed with one of the ERROR_ codes.
         */
        void onTrackError(String url, int code);
    }

    private final ItemCallback callback;
    /**
     * url and error are written in doInBackground and read in onPostExecute; an error of 0 means
     * the lookup succeeded.
     */
    private String url;
    private int error;

    ShoutcastInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first url is looked up.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as an HTTP error, without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return TrackInfo.empty();
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops line breaks, so the lines are joined with nothing between them.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                // Stripping tags leaves only the values:
                // "<html><body>12,1,30,100,9,128,Song</body></html>" becomes
                // "12,1,30,100,9,128,Song".
                return parse(page.toString().replaceAll("<[^>]*>", ""));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed url (MalformedURLException) and a network failure both land here as
            // ERROR_IO.
            error = ERROR_IO;
            return TrackInfo.empty();
        }
    }

    private TrackInfo parse(String text) {
        // The song title may itself hold commas.
        String[] values = text.split(",", 7);
        // A non-numeric field throws NumberFormatException, and a page with fewer than six fields
        // throws ArrayIndexOutOfBoundsException; both are treated as a parse error.
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            // With exactly six fields there is no title, and it is left empty.
            info.songTitle = values.length > 6 ? values[6].trim() : "";
            return info;
        } catch (RuntimeException e) {
            error = ERROR_PARSE;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (error != 0) {
            // On failure the callback gets onTrackError first, then onTrackInfo with the empty
            // instance, which it can recognise by reference.
            callback.onTrackError(url, error);
        }
        callback.onTrackInfo(info);
    }
}
