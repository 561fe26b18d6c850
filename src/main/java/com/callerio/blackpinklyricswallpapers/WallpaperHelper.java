/*
 * Fixed switches for the wallpaper flow: the chooser is always used, no fallback screen exists,
 * and runFallback only starts the system picker.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * How the galleries set a wallpaper: the "Set as" chooser, and when no app takes it, a fallback.
 * The app ships no fallback screen of its own, so the galleries then set the photo themselves
 * through WallpaperManager.
 */
public class WallpaperHelper {
    public static boolean useChooser() {
        // Constant true, so callers always take the chooser path.
        return true;
    }

    public static boolean hasFallback() {
        // Constant false, so callers never rely on a fallback screen.
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void runFallback(Activity activity) {
        // Throws ActivityNotFoundException if no app handles ACTION_SET_WALLPAPER.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
