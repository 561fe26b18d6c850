package com.callerio.blackpinklyricswallpapers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files on demand and keeps track of them in an {@link AudioCacheMap}.
 * <p>
 * Cache maps are loaded, saved and updated by {@link AudioCacheLoader}, {@link AudioCacheSaver} and
 * {@link AudioCacheUpdater}, and files are downloaded by {@link FileDownloader}. Their results arrive
 * as local broadcasts, and the changes are broadcast again by this service.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Cache maps registered by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Listener for status changes in the {@link AudioCacheMap} managed by this service.
     * <p>
     * Status changes update the last change timestamp, are broadcast and are passed on to
     * {@link #listener} if there is one.
     */
    private final StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // This timestamp drives hasPendingChanges, so every status change makes the next
            // saveIfChanged write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, so receivers convert it back with valueOf.
            broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.STATUS", status.name());
            broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Listener for file deletions in this service's {@link AudioCacheMap}.
     */
    private final AudioCacheMap.DeletionListener mapListener = new AudioCacheMap.DeletionListener() {
        /**
         * Called when the map has tried to delete the file of an item.
         * @param uri Download URI of the item.
         * @param path File path that was being deleted.
         * @param success {@code true} if the file was deleted.
         */
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
                return;
            }
            // A failed delete becomes an error broadcast naming the path; the item's flags are
            // left as they were.
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Current {@link AudioCacheMap} being used by this service, registered under
     * {@link #currentFilename}.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Filename for the map currently being used by this service.
     */
    private String currentFilename = "";
    /**
     * Filename for the map currently being saved.
     */
    private String savingFilename;
    /**
     * Filename of a map to load once the current save has finished.
     */
    private String queuedFilename = "";
    /**
     * Filename for the map currently being loaded.
     */
    private String loadingFilename;
    /**
     * Time of the last status change to any cache item.
     */
    private long lastChangeTime;
    /**
     * Time of the last successful save of the current cache map. Used to determine if saving the
     * map is necessary.
     */
    private long lastSaveTime;
    /**
     * Time the running save started; it becomes {@link #lastSaveTime} once that save has succeeded.
     */
    private long saveStartTime;
    /**
     * Local {@link BroadcastReceiver} intercepting events from the {@link FileDownloader} instances used
     * to download files on-demand.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Local {@link BroadcastReceiver} to handle notifications from an instance of {@link AudioCacheSaver}
     * saving the current cache map to disk.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Local {@link BroadcastReceiver} to handle notifications from an instance of {@link AudioCacheLoader}
     * reading a cache map from disk.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Local {@link BroadcastReceiver} to handle notifications from an instance of {@link AudioCacheUpdater}
     * modifying a cache map for a file that isn't the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcast manager used to register/unregister and send broadcasts pertaining to service
     * status.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set of URIs for files whose download has been asked for but hasn't finished.
     */
    private Set<String> pendingDownloads;
    /**
     * Listener passed each status change of the current map, if set.
     */
    private StatusListener listener;
    /**
     * Builder for the progress {@link Notification} shown when downloads are pending.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Manager that displays service notifications.
     */
    private NotificationManager notificationManager;
    /**
     * Number of downloads currently active. Foreground mode ends when it drops to 0.
     */
    private int activeDownloads;

    /**
     * Default size for the list of items in {@link #currentMap}.
     *
     * @return Default cache size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download and keeps the service in the foreground with the given
     * {@link Notification notification}.
     * @param notification Notification to display while there are active downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Every active download shares this one notification id, so each call replaces the
        // notification instead of stacking them.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts an {@link AudioCacheUpdater} to record a finished download in a cache map that isn't
     * the current one. Nothing happens unless all the names are non-empty.
     * @param cacheFilename Filename of the cache map to update.
     * @param key Download URI of the item.
     * @param path Path of the downloaded file.
     * @param sourceIntent Intent whose extras are passed on, or {@code null}.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent) {
        // All three names are needed by the updater; if any is null or empty nothing is started
        // and the other map is not updated.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // The source extras are copied first so the explicit filename, key and path set
                // below override any extras of the same name.
                updaterIntent.putExtras(sourceIntent.getExtras());
            }
            updaterIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.KEY", key);
            updaterIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PATH", path);
            // On API 26 and above a service started this way must call startForeground soon after
            // starting, or the system stops it.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Registers an {@link AudioCacheMap} with a specific filename.
     * @param filename Filename whose cache map is being registered.
     * @param map Cache map to register. If the value is {@code null}, the filename is unregistered.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The registry is static, so registrations outlive a single service instance and are
            // shared with the loader, saver and updater.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // ConcurrentHashMap rejects null keys and values, so a null map removes the entry
            // instead of being stored, and empty names are never stored.
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the AudioCacheMap currently registered for the given filename.
     * @param filename File whose map is being fetched.
     * @return Registered map or {@code null} if not found.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        AudioCacheMap cacheMap = null;
        // Before the first registration there is no registry at all, and every lookup returns
        // null.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Stores a flag in the shared preferences saying that the given file has been merged and deleted
     * or wasn't found, so it isn't tried again.
     * @param context Context for the shared preferences.
     * @param filename File to mark.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // The flag key is the filename with a prefix; a file named a.map is stored as
                    // notfound_a.map. apply writes it to disk asynchronously.
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Starts up a background instance of {@link AudioCacheSaver} for the given map.
     * @param filename File name to save the map under. Nothing happens if it's empty or already
     * being saved.
     * @param map Map to save. Nothing happens if it's {@code null}.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A save of a different filename is not blocked and replaces savingFilename, so results
        // for the earlier name are then ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is registered under that name
            // before the saver starts.
            AudioCacheService.registerMap(filename, map);
            saverIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
            // savingFilename blocks a second save of the same name until the saver receiver clears
            // it on SAVED, CANCELLED or ERROR.
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map registered for the given filename the current one. If none is registered, a new
     * empty map is registered and the file is loaded in the background.
     * @param filename New current file name.
     * @param mergeCurrent If {@code true}, the previous current map is merged into the registered one.
     */
    private void switchCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getRegisteredMap(filename);
        // An empty map becomes current right away (or the current one is kept, when it is to be
        // merged), so requests made while the file loads are recorded. The loader's LOADED
        // broadcast later calls this method again with mergeCurrent set, which merges those
        // entries into the loaded map.
        if (map == null) {
            if (!mergeCurrent || currentMap == null) {
                currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
                currentMap.statusListener = itemListener;
            }
            registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            map.deletionListener = mapListener;
            map.statusListener = itemListener;
            // Merging only when the maps differ keeps a map from being merged into itself when the
            // registered map is already current.
            if (mergeCurrent && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Checks whether the given file has been marked by {@link #markNotFound(Context, String)}.
     * @param context Context for the shared preferences.
     * @param filename File to check.
     * @return {@code true} if the file is marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // Unmarked files read as false, so every file counts as found until markNotFound
                // records it.
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Called when an instance of {@link AudioCacheLoader} has loaded a map to merge and delete.
     * The current map is merged into the loaded one, which becomes the current map; the loaded
     * file is deleted, marked and unregistered.
     *
     * @param filename Name of the file whose cache map has been loaded.
     * @return {@code true} if the map was found and adopted.
     */
    private boolean adoptMergedMap(String filename) {
        // Merging the current file into itself and then deleting it would remove the live cache
        // file, so the current name is refused.
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newMap = getRegisteredMap(filename);
        if (newMap != null) {
            newMap.deletionListener = mapListener;
            newMap.statusListener = itemListener;
            if (newMap != currentMap && currentMap != null) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
            // The adopted map takes the current filename's registration; the source name is
            // unregistered below, so only one name points at it.
            registerMap(currentFilename, currentMap);
            File mapFile = getFileStreamPath(filename);
            String mapPath = mapFile.getAbsolutePath();
            if (mapFile.exists()) {
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                    }
                });
                deleter.execute(mapPath);
            }
            // Marking the file makes later calls to mergeAndDeleteFile return at once, whether or
            // not the delete succeeds.
            markNotFound(this, filename);
            // Unregister the map.
            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                AudioCacheService.cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the current cache map if it has changed since it was last saved.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Sends a broadcast that a file to download is already in the cache.
     * @param uri Download URI.
     * @param path Path of the cached file.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", uri);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Registers the current map and starts saving it.
     */
    private void saveCurrentFile() {
        registerMap(currentFilename, currentMap);
        saveFile(currentFilename);
    }

    /**
     * @return {@code true} if a change has been made since the last save.
     */
    private boolean hasPendingChanges() {
        // Example: a change at 1000 and a save started at 1500 leave nothing pending once it has
        // succeeded; a change at 1600, while it runs or after, makes this true again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the builder for the download progress notification, creating it if needed.
     * @return Notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so progress updates change only the text and bar of the same
            // notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Gets the last path segment of the given path, split at forward or else backward slashes.
     * @param path File path.
     * @return Last path segment.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // Forward slashes take precedence, so "a\b/c" gives "c"; backslashes are used only when
        // none is present, so "C:\music\x.mp3" gives "x.mp3". A path ending in a slash gives an
        // empty string, and null gives "".
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        return path;
    }

    /**
     * Saves the current cache map under the given filename.
     * @param filename File name to save the map under.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Tracks a file URI as having a pending download.
     * @param uri File URI to track.
     * @see #isPendingDownload(String)
     */
    private void trackPendingDownload(String uri) {
        // The set is created lazily; the receivers set it back to null once it empties, so every
        // reader checks for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Loads the cache file for a specific filename in an instance of {@link AudioCacheLoader}.
     * @param filename File name whose cache is being loaded.
     */
    final void startLoader(String filename) {
        // loadingFilename blocks a second load of the same file; the loader receiver clears it on
        // a current-file LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Clearing the queued name here stops the saver receiver from loading the same file a
            // second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    public final void setItemSize(String uri, int length) {
        if (currentMap != null) {
            currentMap.setItemSize(uri, length);
        }
    }

    public final void setItemSize(String uri, int length, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setItemSize(uri, length, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setItemStatus(uri, status);
        }
    }

    /**
     * Sends a broadcast that a file has been downloaded.
     * @param uri Download URI.
     * @param path Path of the downloaded file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", uri);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets whether the file of an item is cached.
     * @param uri Download URI of the item.
     * @param cached New value of the flag.
     */
    public final void setFileCached(String uri, boolean cached) {
        if (currentMap != null) {
            currentMap.setFileCached(uri, cached);
        }
    }

    /**
     * Downloads a file in an instance of {@link FileDownloader}, unless it's already pending or cached.
     * @param url Download URL and key.
     * @param overwrite If {@code false}, an existing cached file is accepted as valid.
     * @param autoplay Whether the autoplay intent is to be sent once the download is done.
     * @param autoplayIntent Pending intent to send for autoplay, or {@code null}.
     * @return {@code true} if the download is pending, was queued or the file is already cached.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the notification step so a repeated request for a URI already
        // downloading does not add to activeDownloads a second time.
        if (isPendingDownload(url)) {
            return true;
        }
        if (currentMap == null || url == null || url.length() == 0) {
            return false;
        }
        // The map's cached flag alone is not enough; the file is checked on disk, and a missing
        // file falls through to a fresh download.
        if (!overwrite && currentMap.isFileCached(url)) {
            String filePath = currentMap.getDownloadedFilePath(url);
            if (new File(filePath).exists()) {
                currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, filePath);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Ignored.
                    }
                }
                return true;
            }
        }
        if (!ConnectivityChecker.isNetworkConnected()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        startForegroundNotification(notification);
        // Send off to the downloader.
        currentMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        File cacheMapDirectory = new File(currentMap.getCurrentDirectory());
        // The return value of mkdirs is not checked; it is false both on failure and when the
        // directory already exists.
        cacheMapDirectory.mkdirs(); // Make sure the cache directory exists.
        // The file name must be stored before TO_PATH is read from the map below, otherwise the
        // downloader would get the previous path.
        String fileName = currentMap.createFileName(url);
        currentMap.setItemFileName(url, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", url);
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH",
                currentMap.getDownloadedFilePath(url));
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", autoplay);
        // The receiver uses the cache filename to tell which map the download belongs to.
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.callerio.blackpinklyricswallpapers.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(downloadIntent);
        // trackPendingDownload is also called on the DOWNLOADING broadcast; the set ignores the
        // duplicate.
        trackPendingDownload(url);
        return true;
    }

    /**
     * Returns the directory of the current cache map.
     * @return Cache directory, or an empty string.
     */
    public final String getCurrentDirectory() {
        if (currentMap != null) {
            return currentMap.getCurrentDirectory();
        }
        return "";
    }

    /**
     * Sends a broadcast that a cached file has been deleted.
     * @param uri Download URI.
     * @param path Path of the deleted file.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", uri);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error broadcast without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Merges the cache map of another file into the current one and deletes that file. This runs
     * through an instance of {@link AudioCacheLoader}.
     * @param filename Name of the file to merge and delete. No action results if it's marked as not
     * found or matches the current cache file name.
     */
    public final void mergeAndDeleteFile(String filename) {
        // The filename must not be null. Only a non-empty file that is neither marked nor current
        // is sent to the loader.
        if (filename.length() == 0 || isMarkedNotFound(this, filename) || filename.equals(currentFilename)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag is echoed back by the loader and tells the loader receiver to
        // merge rather than switch files.
        loaderIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Sends an error broadcast with a message.
     * @param file File the error is about.
     * @param message Error message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Switches to the cache map of the given file. If there is a current file, its map is saved first.
     * @param filename File name of the cache map to use.
     */
    public final void setCurrentFile(String filename) {
        // The filename must not be null. An empty name is ignored and leaves the current file as
        // it is.
        if (filename.length() > 0) {
            if (currentMap != null) {
                // Asking for the current file again does nothing, so neither a save nor a reload
                // happens.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current filename the map in use has no name to save under, since
                // startSaver ignores empty names, so its items are merged into the new file's map
                // instead.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                // The save runs in the background under the old filename; the map stays registered
                // under that name, so switching below does not disturb it.
                saveCurrentFile();
            }
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Checks whether a download of the given URI has been asked for and hasn't finished.
     * @param uri File URI to check.
     * @return {@code true} if there's a download pending.
     * @see #trackPendingDownload(String)
     */
    final boolean isPendingDownload(String uri) {
        // A null URI is never pending, and nothing is pending while the set is null.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Downloads a file unless it's already cached, without autoplay.
     * @param url Download URL and key.
     * @return {@code true} if the download is pending, was queued or the file is already cached.
     */
    public final boolean queueDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Cancels the download of a queued or downloading item by sending a cancel request to
     * {@link FileDownloader}.
     * @param url Download URL to cancel.
     */
    public final void cancelDownload(String url) {
        if (currentMap == null || url == null || url.length() == 0) {
            return;
        }
        CacheItem.CacheStatus status = currentMap.getItemStatus(url);
        // Only queued or downloading items are cancelled. activeDownloads is lowered later, when
        // FileDownloader's CANCELLED broadcast arrives.
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }
        Intent fileCancelIntent = new Intent(
                "com.callerio.blackpinklyricswallpapers.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        fileCancelIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", url);
        fileCancelIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TIMESTAMP",
                System.currentTimeMillis());
        // The current filename lets the result be matched to this map by the downloader receiver.
        fileCancelIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(fileCancelIntent);
    }

    /**
     * Deletes the cached file of an item in the background and sets the item as not cached.
     * @param url Download URL whose file will be deleted.
     * @return {@code true} if the item was cached and there is connectivity, {@code false} otherwise.
     */
    public final boolean deleteCachedFile(String url) {
        if (currentMap == null || url == null || url.length() == 0 || !ConnectivityChecker.isNetworkConnected()) {
            return false;
        }
        // Returns true for any cached item, even when the path is empty or the delete is still
        // running; the result arrives later as a DELETED or ERROR broadcast.
        if (currentMap.isFileCached(url)) {
            String filePath = currentMap.getDownloadedFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                currentMap.setFileCached(url, false);
                                currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, filePath);
                                return;
                            }
                            broadcastErrorMessage(url,
                                    getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    currentMap.setFileCached(url, false);
                    currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the cache item for a download URI.
     * @param uri Download URI.
     * @return Cache item.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Checks whether a cache entry for a download URI exists.
     * @param uri Download URI whose entry is being checked.
     * @return {@code true} if it exists and {@code false} otherwise.
     */
    public final boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.hasItem(uri);
        }
        return false;
    }

    /**
     * Checks whether a URI is cached.
     * @param uri Download URI key.
     * @return {@code true} if the current map reports the file as cached.
     */
    public final boolean isFileCached(String uri) {
        if (currentMap != null) {
            return currentMap.isFileCached(uri);
        }
        return false;
    }

    /**
     * Returns the path of the downloaded file for a given key.
     * @param uri Download URI key.
     * @return File path, or an empty string.
     */
    public final String getDownloadedFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getDownloadedFilePath(uri);
        }
        return "";
    }

    /**
     * Returns the path in the cache directory of a cache item's file name.
     * @param fileName {@link CacheItem#fileName} of the item.
     * @return File path.
     */
    public final String getItemFilePath(String fileName) {
        return new File(getCurrentDirectory(), fileName).getPath();
    }

    /**
     * Returns the partial file path for a given key.
     * @param uri Download URI key.
     * @return File path, or an empty string.
     */
    public final String getPartialFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getPartialFilePath(uri);
        }
        return "";
    }

    /**
     * Sends a broadcast that a cache map has been loaded.
     * @param filename File whose map has been loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a broadcast that loading or saving a cache map has been cancelled.
     * @param filename File whose load or save has been cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a binder giving access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Set up the API 26 notification channel, without lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the notification builder. IMPORTANCE_LOW
            // shows the notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer only sets the deletion listener, so the status listener is
        // attached here.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Clearing the in-progress names at creation lets the first save and load of any
            // file start.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save if there were changes.
        saveIfChanged();
        if (currentMap != null) {
            // Detach the listeners so the map can be discarded.
            currentMap.statusListener = null;
            currentMap.deletionListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the save, load, download and delete actions.
     *
     * @return {@link #START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action throws here. START and SET_ITEM
        // only start the service and return.
        String action = intent.getAction();
        String cacheFilename;
        if (!action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.START")) {
            if (action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.SAVE_CACHE")) {
                cacheFilename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                // A save without a filename falls back to the current file; the current map is
                // saved under whichever name is given.
                if ((cacheFilename == null || cacheFilename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    cacheFilename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless hasPendingChanges reports a
                // change.
                if (!intent.getBooleanExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.ONLY_IF_CHANGED",
                        false) || hasPendingChanges()) {
                    saveFile(cacheFilename);
                }
            } else if (action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.LOAD_CACHE")) {
                cacheFilename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                if ((cacheFilename == null || cacheFilename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    cacheFilename = currentFilename;
                }
                startLoader(cacheFilename);
            } else if (!action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD")) {
                    downloadFile(
                            intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI"),
                            intent.getBooleanExtra(
                                    "com.callerio.blackpinklyricswallpapers.extra.OVERWRITE", false),
                            intent.getBooleanExtra(
                                    "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra(
                                    "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.callerio.blackpinklyricswallpapers.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra(
                            "com.callerio.blackpinklyricswallpapers.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed with
        // no pending start intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * {@link BroadcastReceiver} handling the results of an instance of {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from, to;
            if ("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                from = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.KEY");
                if (from == null || from.length() == 0) {
                    return;
                }
                to = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false);
                // The autoplay flag and intent arrive here because startUpdater copies the
                // downloader's extras into the updater's intent.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored.
                        }
                    }
                }
                // Only tracked URIs lower activeDownloads, so a key unknown here is broadcast
                // without changing the counter.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    --activeDownloads;
                    // The counter is clamped at 0 so that extra finish broadcasts cannot make it
                    // negative. When the last download ends, the map is saved before the service
                    // leaves the foreground, and stopForeground(true) also removes the
                    // notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A finished download is broadcast even when it was not tracked here, but only
                    // tracked ones change activeDownloads.
                    broadcastDownloaded(from, to);
                }
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.KEY");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.KEY");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} handling the broadcasts of running instances of {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(
                    "com.callerio.blackpinklyricswallpapers.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the current cache map.
            boolean filenameMatch = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI");
                // Downloads for other maps that have no item here are neither tracked nor
                // rebroadcast as downloading.
                if (from != null && from.length() > 0 && (filenameMatch ||
                        currentMap.hasItem(from))) {
                    String to = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH");
                    currentMap.setItemStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    trackPendingDownload(from);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", from);
                    broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            // Item download completed. Handle its result.
            if ("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (filenameMatch || currentMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already sees the file as cached.
                        currentMap.setFileCached(from, true);
                        currentMap.setItemStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }
                        boolean pendingDownload = filenameMatch || isPendingDownload(from);
                        // pendingDownload is read before the URI is removed below. A download counts
                        // toward activeDownloads if it belongs to the current file or was tracked
                        // here; an untracked item of another file that only exists in the current
                        // map does not.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (pendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache map: update that one in the background.
                    if (!filenameMatch) {
                        String path = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH");
                        startUpdater(cacheFilename, from, path, intent);
                    }
                }
            } else if ("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (filenameMatch || currentMap.hasItem(from)) {
                        long currentBytes = intent.getLongExtra("com.callerio.blackpinklyricswallpapers.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.callerio.blackpinklyricswallpapers.extra.TOTAL_BYTES", 0L);
                        String to = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.TO_PATH");
                        String text = to != null ? fileNameOf(to) : "";
                        Notification notification = getNotificationBuilder().setContentText(text)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // Using the same id as startForeground replaces the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (filenameMatch || currentMap.hasItem(from)) {
                        currentMap.setItemStatus(from, CacheItem.CacheStatus.CANCELLED);
                        // Cancelled and failed downloads lower the counter under the same rule as
                        // completed ones, so every download that raised it also lowers it.
                        boolean pendingDownload = filenameMatch || isPendingDownload(from);
                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.callerio.blackpinklyricswallpapers.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (filenameMatch || currentMap.hasItem(from)) {
                        currentMap.setItemStatus(from, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILE", from);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // With no message, the error broadcast carries an empty FILE extra.
                            broadcastError();
                        }
                        boolean pendingDownload = filenameMatch || isPendingDownload(from);
                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} handling the results of an instance of {@link AudioCacheLoader}.
     * <p>
     * A loaded map is either merged into the current one and its file deleted, or adopted as the
     * current map if it belongs to the current filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.MERGE_AND_DELETE", false);
                // Merge loads are started without setting loadingFilename, so this branch leaves
                // it alone and never affects a regular load.
                if (mergeAndDelete) {
                    if (adoptMergedMap(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // Merging the placeholder map into the loaded one keeps statuses recorded
                    // while the file was loading.
                    switchCurrentFile(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    // Counting the load as a change makes the next saveIfChanged write the merged
                    // result back to disk.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                // Only the file being loaded is reported as cancelled; results for other names are
                // ignored.
                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so it is not asked for again; markNotFound
                    // itself ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastError();
                loadingFilename = "";
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not marked as not found, so a later mergeAndDeleteFile
                // tries the same file again.
                if (mergeAndDelete || filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * {@link BroadcastReceiver} handling the results of an instance of {@link AudioCacheSaver}.
     * <p>
     * Once the save of the current file has finished, a queued file is loaded via
     * {@link AudioCacheLoader}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                // Results for any name other than the file being saved are ignored, including
                // saves superseded by a later startSaver call.
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // lastSaveTime is the time the save started, so a change made while it ran stays
                // pending for hasPendingChanges.
                lastSaveTime = saveStartTime;
                Intent broadcast = new Intent();
                broadcast.setAction("com.callerio.blackpinklyricswallpapers.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                savingFilename = "";
                // If a file to load is queued, do it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                // If a file to load is queued, do it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callerio.blackpinklyricswallpapers.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                // If a file to load is queued, do it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }
}
