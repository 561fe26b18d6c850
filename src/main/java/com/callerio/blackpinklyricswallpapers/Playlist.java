/*
 * A Playlist holds a final track list plus an order array that shuffle() permutes. currentIndex
 * always indexes the list, with -1 for none. position() maps it into the order when SHUFFLE is on,
 * so next() and previous() walk the order while the index stays a list index. Task gives
 * PlaylistLoader and PlaylistExpander a volatile state that another thread can set to CANCELLED.
 * The expander fetches podcast feeds over HTTP, and the loader reads and writes JSON in private
 * storage.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of an audio section with the current track and the shuffle and repeat modes.
 * PlaylistExpander builds it from the section's four resource arrays, PlaylistLoader saves it to
 * and reads it from a JSON file in the app's private files.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** COMPLETED is a track that played to its end; it stays on the track under ONE_TRACK. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator, shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    /** The section's key, e.g. "Audio437125/playlist_2"; it is also the asset folder. */
    public String id;
    /**
     * Set by the expander or by the loaded file. For built playlists, folder equals id.
     */
    public String title, description, author, category, language, folder, activityClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the tracks were expanded; a saved playlist keeps it, so it goes stale a day later. */
    long timestamp;

    private final List<AudioItem> items;
    /** The shuffled play order; SEQUENTIAL ignores it, so turning shuffle off restores the list order. */
    private final int[] order;
    /**
     * -1 means no current track. A new playlist starts here, so its first next() moves to order
     * position 0.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        // The order is the identity until shuffle() runs, so a fresh playlist plays in list order
        // even under SHUFFLE.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when the types array holds an entry that expanding turns into several tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only entries present in both arrays count; for example, with 5 types and 3 files, only
        // the first 3 types are checked.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.of(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check. An invalid index makes getCurrentItem return null, and next()
        // then starts from order position 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameItem; when the list holds duplicates, the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison. A null argument never matches, because equals(null) is
            // false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id never counts as the same, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // Equal order arrays also mean equal track counts, since each array has one entry per
        // track, so the loop below never runs past the other list.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || !hasSameOrder((Playlist) other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // Fisher-Yates: each step swaps slot i with a random slot in 0..i, so every permutation is
        // equally likely. currentIndex is left alone, so the current track stays and only what
        // follows it changes.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves the current index to the next track of the play order; past the last track it wraps
     * only under ALL_TRACKS. Nothing plays. Returns false when it does not move.
     */
    public boolean next(AdvanceReason reason) {
        // Under ONE_TRACK, a completed track stays current and reports true, so the caller replays
        // it. A MANUAL skip still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From position -1 this gives 0, so with no current track next() goes to the first track
        // of the order.
        return moveTo(position() + 1);
    }

    /** Moves to the previous track of the play order; before the first it wraps only under ALL_TRACKS. */
    public boolean previous() {
        int position = position();
        // With no current track, previous() also goes to position 0 rather than wrapping to the
        // end.
        return moveTo(position == -1 ? 0 : position - 1);
    }

    private int position() {
        // Under SHUFFLE, the current list index is looked up in the order to find where playback
        // stands; -1 when it is not there.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private boolean moveTo(int position) {
        int count = items.size();
        // Outside ALL_TRACKS, a move past either end fails and leaves currentIndex as it was. An
        // empty list always fails.
        if (count == 0 || (repeatMode != RepeatMode.ALL_TRACKS && (position < 0 || position >= count))) {
            return false;
        }
        // Wraps at both ends; with 5 tracks, position 5 becomes 0 and -1 becomes 4.
        position = (position + count) % count;
        // Under SHUFFLE the order position is turned back into a list index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    /** State shared by the loader and the expander, which the managers cancel from the main thread. */
    static class Task {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel() from the main thread is seen by the worker's isCancelled()
         * checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void cancel() {
            state = LoaderState.CANCELLED;
        }

        /** A cancel that came before the start stays in force. */
        void start() {
            // Any other state, including DONE or FAILED from an earlier run, goes back to RUNNING,
            // so a task object can be run again.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        void finish(LoaderState end) {
            // Only a running task takes the end state, so a cancel during the run is not
            // overwritten by DONE or FAILED.
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }
    }

    /** Reads a saved playlist (load, then getPlaylist) or writes one (save). */
    public static class PlaylistLoader extends Task {
        /** The expansion time stored in the file that load read. */
        public long timestamp;
        /**
         * Set only by the saving constructor; load() leaves it null.
         */
        private Playlist playlist;
        /**
         * Filled by load(). getPlaylist reads it, so a load must have succeeded first.
         */
        private JSONObject json;

        /**
         * For reading: call load, then getPlaylist.
         */
        public PlaylistLoader() {
        }

        /**
         * For writing through save.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            start();
            // Reads the whole file into memory before parsing. The try-with-resources closes the
            // stream on every path, including the rethrows.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp throws JSONException, so the file is rejected
                // as not a playlist.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Parse errors are wrapped in IOException, so load throws a single exception type.
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            // A missing items array gives an empty playlist.
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Missing strings become null, and a missing type defaults to audio.
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.of(o.optString("type", "audio")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // Shuffle, repeat and load modes are not stored in the file, so a loaded playlist has
            // the defaults and plays in list order.
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.language = json.optString("language", null);
            p.folder = json.optString("folder", null);
            p.activityClassName = json.optString("activityClassName", null);
            p.timestamp = timestamp;
            return p;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                // playlist is set only by the saving constructor, so save needs that constructor.
                for (AudioItem item : playlist.items) {
                    // Type names are written in lower case and read back through Type.of. A null
                    // value makes JSONObject.put remove the key, so null fields are left out and
                    // read back as null through optString's default.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name().toLowerCase(Locale.US))
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("language", playlist.language)
                        .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("timestamp", playlist.timestamp).put("items", items);
                // Written with a two-space indent, in UTF-8, the same charset load decodes with.
                out.write(o.toString(2).getBytes("UTF-8"));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of a section (files, titles, descriptions,
     * types). A podcast entry is fetched and gives its episodes as tracks, so build() is for a
     * worker thread when the arrays hold one.
     */
    public static class PlaylistExpander extends Task {
        public String key, title, description, author, category, language, activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Context context;
        private String[] files = {}, titles = {}, descriptions = {}, types = {};

        public PlaylistExpander(Context context) {
            // Keeps the application context, so a long-running expander holds no activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Uses the application instance as the context for callers that have none; only key and
         * title are set.
         */
        public PlaylistExpander(String id, String title) {
            this.context = AndromoApplication.getInstance();
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * The arrays are kept as given, not copied. build() walks files and reads the other three
         * at the same position, so they need at least as many entries.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns null when cancelled or when a feed cannot be read. */
        public Playlist build() {
            start();
            List<AudioItem> items = new ArrayList<>();
            try {
                // Cancel is checked before each entry, so a cancel takes effect between files or
                // feeds.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    String file = files[i];
                    // Entries other than AUDIO that have no scheme are made absolute with
                    // media_base_url; for example, "show.xml" becomes media_base_url followed by
                    // "show.xml". AUDIO entries stay as given.
                    if (type != AudioItem.Type.AUDIO && !file.contains("://")) {
                        file = context.getString(R.string.media_base_url) + file;
                    }
                    if (type.isExpandable()) {
                        addEpisodes(file, items);
                    } else {
                        items.add(new AudioItem(file, titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable feed fails the whole build, not only its own entry.
                e.printStackTrace();
                finish(LoaderState.FAILED);
                return null;
            }
            // finish does nothing after a cancel, so the state stays CANCELLED and the check below
            // returns null.
            finish(LoaderState.DONE);
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = key;
            // The key also serves as the asset folder.
            playlist.folder = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Stamped at build time; the loader saves and restores this value.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        /** Reads an RSS feed: each item with an enclosure is an episode. */
        private void addEpisodes(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connect and read timeouts of 15 seconds keep a stalled feed from holding the worker
            // without end.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the XML itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // Cancel is also checked on every parse event, so a long feed stops early.
                // Episodes already added stay in the list, but build() then returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    // Fields are taken only while inside an item, so the channel's own title and
                    // description are skipped.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(name)) {
                        // The enclosure URL is resolved against the feed URL, so a relative url
                        // works.
                        episode.uri = new URL(new URL(feedUrl), parser.getAttributeValue(null, "url")).toString();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure URL are dropped, since they have nothing to
                        // play.
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
