/*
 * The view's layout width sets the target size. doInBackground decodes the asset twice, once for
 * bounds and once for pixels, and onPostExecute applies the result on the main thread.
 * ImageLoader.getDrawable starts the task when the cache misses.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset picture off the main thread, scaled down to about the size of the target view,
 * puts it in ImageLoader's cache and shows it if the view's tag still names that asset (a recycled
 * view may have moved on to another picture).
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView target;
    private final String assetPath;
    private final Resources resources;
    private final int size;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
        resources = target.getResources();
        // The layout width is used as set, so MATCH_PARENT, WRAP_CONTENT (both negative) or 0 turn
        // off the downscaling loop.
        size = target.getLayoutParams().width;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles while the shorter side, divided by the doubled sample size,
            // still reaches the view size. For a 1000x800 picture and a size of 150: 800/2=400 and
            // 800/4=200 pass, 800/8=100 fails, so inSampleSize stays 4 and the picture decodes at
            // 250x200.
            while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Cached before returning, so a later request for the asset hits even when this view
            // has been recycled.
            ImageLoader.getInstance(target.getContext()).cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = resources.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // The tag check drops a result whose view now shows another asset; the drawable stays
        // cached all the same.
        if (drawable != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
        }
    }
}
