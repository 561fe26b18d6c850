/*
 * Its one method receives each item's uri together with its new cache status.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * Told of every change to an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
