/*
 * Keeps per-URI download records in an access-ordered map so the least recently used one can be
 * evicted and its file deleted. Every setter goes through put, which creates a record on first
 * use, and then tells the status listener outside the map's lock. readFrom and writeTo round-trip
 * the tab-separated form, and merge folds another map in. File paths are built from the app's
 * audio_cache directory plus each record's file name.
 */
package com.callerio.blackpinklyricswallpapers;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by download URI, least recently used first. Once the map holds more items than its
 * capacity, the oldest is dropped and its file deleted. Safe to use from several threads.
 * <p>
 * Saved as plain text, one item a line: status, cached flag (0 or 1), size, file name and URI,
 * separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Told when the map has tried to delete the file of an item it dropped.
     */
    public interface DeletionListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Capacity zero means any item put into EMPTY is evicted straight away.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so the listeners can be set from any thread and read without the lock.
     */
    volatile StatusListener statusListener;
    volatile DeletionListener deletionListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeletionListener listener) {
        deletionListener = listener;
        // With access order true, get and put move an entry to the end, so the head is the least
        // recently used. removeEldestEntry runs after every put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 2, putting a third URI gives size 3 > 2, so the eldest is dropped.
                // At most one entry goes per put.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                // Only a record marked downloaded and having a file name gets its file deleted and
                // the listener told. The listener runs on the putting thread, inside the map's
                // lock when reached through put.
                if (eldest.getValue().downloaded && path.length() > 0) {
                    boolean success = new File(path).delete();
                    DeletionListener l = deletionListener;
                    if (l != null) {
                        l.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Reads a map saved by {@link #writeTo(File)}.
     * @throws java.io.FileNotFoundException If there is no such file.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // If the file holds more lines than the default size, the earliest lines (least recently
        // used) are evicted while reading, and a downloaded one's file is deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit 5 keeps later tabs inside the URI. A line with six tab-separated parts
                // yields five fields, the last holding the final two joined by a tab.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                // valueOf and parseInt throw IllegalArgumentException on bad text
                // (NumberFormatException is one). The catch below turns it into IOException so
                // callers see one failure type.
                item.status = CacheItem.CacheStatus.valueOf(fields[0]);
                // Any value other than "1" reads as not downloaded.
                item.downloaded = "1".equals(fields[1]);
                item.size = Integer.parseInt(fields[2]);
                item.fileName = fields[3];
                // Putting straight into items bypasses put and changed, so no status listener is
                // told while loading.
                map.items.put(fields[4], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * Writes the map to a temporary file that then replaces the given one.
     */
    synchronized void writeTo(File file) throws IOException {
        // The original file is untouched until the rename, so it stays whole if writing fails
        // partway.
        File temp = new File(file.getPath() + ".tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
        try {
            // Iterating entrySet doesn't change access order, and entries come out least recently
            // used first, so readFrom restores the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + (item.downloaded ? 1 : 0) + "\t" + item.size + "\t"
                        + item.fileName + "\t" + entry.getKey() + "\n");
            }
        } finally {
            writer.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Copies the items of another map into this one. Where both have a URI, the other's status
     * wins, and so does its file record unless it has none.
     */
    public synchronized void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue(), item = items.get(entry.getKey());
                // The whole record is replaced, with its size and cached flag as well as the name.
                // New puts here can evict this map's eldest entries.
                if (item == null || !TextUtils.isEmpty(from.fileName)) {
                    item = new CacheItem();
                    item.downloaded = from.downloaded;
                    item.size = from.size;
                    item.fileName = from.fileName;
                    items.put(entry.getKey(), item);
                }
                item.status = from.status;
            }
        }
    }

    /**
     * containsKey is not an access, so unlike getItem this leaves the item's place in the eviction
     * order unchanged.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return The item of the URI, or an empty one if there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        // put adds the record if it is missing. The status is then assigned, and the listener is
        // told outside the lock.
        changed(uri, put(uri).status = status);
    }

    public void setItemSize(String uri, int size) {
        // The status is kept and still reported, so listeners hear of size-only changes.
        CacheItem item = put(uri);
        item.size = size;
        changed(uri, item.status);
    }

    public void setItemSize(String uri, int size, CacheItem.CacheStatus status) {
        CacheItem item = put(uri);
        item.size = size;
        changed(uri, item.status = status);
    }

    public void setFileCached(String uri, boolean cached) {
        CacheItem item = put(uri);
        // A record marked cached is one whose file eviction will delete.
        item.downloaded = cached;
        changed(uri, item.status);
    }

    public synchronized boolean isFileCached(String uri) {
        CacheItem item = items.get(uri);
        // A URI without a record counts as not cached, and the check adds none.
        return item != null && item.downloaded;
    }

    /**
     * Makes a file name for a URI: a hash of the URI and its last path segment.
     */
    public String createFileName(String url) {
        // For a URL ending in /track(1).mp3 the name part becomes track_1_.mp3, and a URL with no
        // path gives download. toHexString prints a negative hash in unsigned form, so no minus
        // sign appears.
        String segment = Uri.parse(url).getLastPathSegment();
        String name = segment == null ? "download" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public void setItemFileName(String uri, String fileName) {
        CacheItem item = put(uri);
        item.fileName = fileName;
        changed(uri, item.status);
    }

    /**
     * @return Path of the cached file of the URI, or an empty string if it has no file name.
     */
    public synchronized String getDownloadedFilePath(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives an empty path rather than an empty record. get still refreshes the
        // item's recency.
        return item == null ? "" : pathOf(item);
    }

    /**
     * @return Path that {@link FileDownloader} writes the URI's file to until it is complete.
     */
    public String getPartialFilePath(String uri) {
        String path = getDownloadedFilePath(uri);
        // Empty when there is no file name, so callers test length rather than null.
        return path.length() > 0 ? path + FileDownloader.PARTIAL_SUFFIX : "";
    }

    public String getCurrentDirectory() {
        // Resolved from the application's files directory on each call. The directory is not
        // created here.
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getPath();
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getCurrentDirectory(), item.fileName).getPath() : "";
    }

    /**
     * @return The item of the URI, added if it wasn't there.
     */
    private synchronized CacheItem put(String uri) {
        // Synchronized so lookup and insert are one step, and two threads adding the same URI
        // share one record. A new record can evict the eldest.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheStatus status) {
        // Read once into a local so a concurrent reset of the field can't null it between the
        // check and the call.
        StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(uri, status);
        }
    }
}
