package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implements a version of ViewPager that is smart enough to handle WebViews that scroll horizontally.
 */
public class WebViewPager extends ViewPager {
    // Constructor
    public WebViewPager (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Special handling if the page being scrolled is an ExtendedWebView.
     */
    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // An ExtendedWebView decides for itself whether it can still scroll. Its children and the
        // checkV flag are not consulted.
        if (v instanceof ExtendedWebView) {
            ExtendedWebView wv = (ExtendedWebView)v;
            // dx is the drag distance, and its sign is flipped to give the direction the content
            // would scroll.
            return wv.canScrollHorizontalDirection(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
