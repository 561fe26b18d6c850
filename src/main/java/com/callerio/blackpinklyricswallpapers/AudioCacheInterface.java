package com.callerio.blackpinklyricswallpapers;

import android.app.PendingIntent;

/**
 * What the audio screens ask of the download cache, which {@link AudioCacheService} serves. Items
 * are keyed by their download URI.
 */
public interface AudioCacheInterface {
    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean cached);

    void setItemSize(String uri, int size);

    /**
     * @return Path in the cache directory of a {@link CacheItem#fileName}.
     */
    String getItemFilePath(String fileName);

    boolean queueDownload(String url);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    void setCurrentFile(String filename);

    void mergeAndDeleteFile(String filename);
}
