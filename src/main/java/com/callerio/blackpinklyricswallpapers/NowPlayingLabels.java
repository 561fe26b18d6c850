/*
 * Finds a section's title by name: the class name at the index plus "_activity_title" names a
 * string resource.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;

/**
 * The title of the app's section at an index of activity_000_classes, or the app's name when the
 * index names none.
 */
public class NowPlayingLabels {
    public static String get(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no such string exists, and the code then falls back to
            // the app name.
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
