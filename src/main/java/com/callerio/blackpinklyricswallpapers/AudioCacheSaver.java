/*
 * Saves, on the IntentService's worker thread, the cache map that AudioCacheService holds in
 * memory for a file name, then reports the outcome by local broadcast. onStartCommand puts the
 * service in the foreground before the intent is queued. onHandleIntent then looks up the map,
 * writes it with the map's own writeTo, and sends SAVED or ERROR together with the file name.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files and broadcasts
 * SAVED, or ERROR. It is started as a foreground service, so it shows a notification meanwhile.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service writing a cache map, on the "audio_cache" channel that
     * {@link AudioCacheService} creates.
     */
    static Notification savingNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while the write runs; AudioCacheUpdater shows
        // the same notification for its own saves.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the super call, which only queues the intent, so the
        // notification is up before the write begins.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // ERROR is the default, so both an unregistered name (a null map) and a failed write end
        // as ERROR; only a completed writeTo turns it into SAVED.
        String result = "ERROR";
        try {
            if (map != null) {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            // Reported as ERROR.
        }
        // The action ends in SAVED or ERROR, so a listener picks an outcome by its filter; the
        // file name extra tells it which map was meant.
        Intent broadcast = new Intent("com.callerio.blackpinklyricswallpapers.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
