/*
 * Records a finished download in a cache map and saves it, on the IntentService's worker thread.
 * onHandleIntent takes the map AudioCacheService holds in memory, falls back to reading the saved
 * file, and starts a new map when no file exists yet. It then marks the key as cached and
 * downloaded and writes the whole map back. The SAVED or ERROR broadcast echoes every extra of the
 * request, so the sender can match the reply to its download.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the finished download of KEY at PATH in the cache map of
 * AUDIO_CACHE_FILENAME (the registered one, else the saved one, else a new one), saves that file
 * and broadcasts SAVED, or ERROR, with the request's extras. It is started as a foreground
 * service, so it shows a notification meanwhile.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification under its own id, so both services can be in the
        // foreground at once without replacing each other's notification.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.KEY");
        String path = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                try {
                    // Only a missing file starts a new map; any other read failure is an
                    // IOException and ends the request as ERROR without writing.
                    map = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, so a PATH of /x/y/abc.mp3 records abc.mp3.
            map.setItemFileName(key, new File(path).getName());
            map.setFileCached(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.callerio.blackpinklyricswallpapers.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies KEY, PATH and AUDIO_CACHE_FILENAME, so the listener can tell which
        // download this reply belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
