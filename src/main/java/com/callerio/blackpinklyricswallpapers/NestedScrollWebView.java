/*
 * Keeps the code constructor and the AttributeSet constructor, which layout inflation uses, so the
 * view can be created in code or declared in XML.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView under the photo pages (ExtendedWebView). The photo pages sit in a WebViewPager, not
 * in a nested-scrolling parent, so this adds nothing to WebView beyond its constructors.
 */
public class NestedScrollWebView extends WebView {
    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
