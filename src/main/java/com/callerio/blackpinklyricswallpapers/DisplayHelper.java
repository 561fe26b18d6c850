/*
 * Reads two resource values, a boolean flag and a pixel width, that let column counts be scaled by
 * screen width.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;

/**
 * The display facts that ColumnGridLayoutManager sizes its columns by.
 */
public class DisplayHelper {
    public static boolean isColumnAdjustmentEnabled(Context context) {
        // Comes from resources, so it can differ by configuration qualifier.
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The width, in pixels, that the default column count was designed for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
