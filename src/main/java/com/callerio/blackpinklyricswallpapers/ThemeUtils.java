/*
 * Resolves theme attributes to colours and resource ids, wraps a context in a theme, and derives a
 * dimmed tint from a colour.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute points to a colour resource, the colour is loaded from resources;
        // otherwise the attribute's inline value is used.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource that the attribute names, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        // Attribute lookups through the returned context see themeResId rather than the caller's
        // own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive tint: the primary colour at half its opacity.
     */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        // The alpha byte is halved by shifting: 0xFF336699 has alpha 0xFF, 0xFF >>> 1 is 0x7F,
        // giving 0x7F336699 with unchanged RGB.
        return (primaryColor & 0x00FFFFFF) | ((primaryColor >>> 25) << 24);
    }
}
