/*
 * Holds the state of one cached URI. The fields are volatile, so a value written on a worker
 * thread is seen by readers on other threads without locking.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * One entry of an {@link AudioCacheMap}: the state of a download URI in the cache.
 */
public class CacheItem {
    /**
     * States of a cache entry, sent in broadcasts by {@link Enum#name()}.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile CacheStatus status = CacheStatus.NONE;
    /**
     * Whether the file of the item is in the cache.
     */
    public volatile boolean downloaded;
    /**
     * Name of the cached file in the cache directory, or an empty string.
     */
    public volatile String fileName = "";
    /**
     * Size value set through {@link AudioCacheService#setItemSize(String, int)}.
     */
    volatile int size;

    /**
     * @return An empty item, for when there is no cache map to ask.
     */
    static CacheItem empty() {
        // Callers get NONE, false, an empty file name and a zero size instead of having to handle
        // null.
        return new CacheItem();
    }
}
