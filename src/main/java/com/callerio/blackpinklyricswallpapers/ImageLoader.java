/*
 * A process-wide singleton, created lazily from the first context passed in. ImageLoadTask writes
 * decoded drawables into its cache field, and getDrawable reads them and starts a task on a miss.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * Keeps the thumbnails that ImageLoadTask decodes from the assets in a memory cache of an eighth
 * of the app's memory class, keyed by asset path.
 */
public class ImageLoader {
    private static ImageLoader instance;

    final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The budget is in bytes; for example, a memory class of 64 gives 64*1024*1024/8 = 8388608
        // bytes. sizeOf charges each bitmap's byte count against it, and least recently used
        // entries are evicted first.
        cache = new LruCache<String, BitmapDrawable>(memoryClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of the asset, or starts the task that loads it and returns null.
     */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // Runs on the shared thread pool so several thumbnails decode in parallel. An
            // AsyncTask executes only once, so each call needs a fresh task.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }
}
