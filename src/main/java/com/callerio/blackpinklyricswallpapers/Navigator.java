/*
 * Routes every activity start through one method, which passes the intent straight to
 * Activity.startActivity.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens.
 */
public class Navigator {
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
