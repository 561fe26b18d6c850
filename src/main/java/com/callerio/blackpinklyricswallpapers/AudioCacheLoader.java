/*
 * Handles each load request on the IntentService worker thread, so loads run one at a time and off
 * the main thread. The caller learns the outcome only from a local broadcast whose action ends in
 * the result name.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files, one file at a time, registers it
 * with {@link AudioCacheService#registerMap(String, AudioCacheMap)} and broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR. The broadcasts carry the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map is registered only if the whole file was read. Any failure leaves the registry
            // as it was.
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.callerio.blackpinklyricswallpapers.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FILENAME among them, lets a receiver tell which load
        // finished.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
