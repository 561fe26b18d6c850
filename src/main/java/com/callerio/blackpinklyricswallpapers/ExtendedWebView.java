/*
 * Web view with a horizontal scroll test that has a one-pixel tolerance at the right edge. It
 * keeps the nested scrolling behaviour of NestedScrollWebView.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative direction asks about scrolling left, and any other value asks about scrolling
     * right. With a range of 1000 and an extent of 400 the limit is 600, so an offset of 599
     * already counts as the end.
     */
    public final boolean canScrollHorizontalDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        if (range != 0) {
            if (direction < 0) {
                return offset > 0;
            } else {
                return offset < (range - 1);
            }
        }

        return false;
    }
}
