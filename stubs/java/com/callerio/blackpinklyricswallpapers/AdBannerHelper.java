package com.callerio.blackpinklyricswallpapers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app names none ("none"), so no ad is loaded or shown and the
 * ad container stays hidden.
 */
public class AdBannerHelper {
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityCreated() {
    }

    public static void reset() {
    }
}
