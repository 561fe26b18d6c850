/*
 * Always returns false, so no item is consumed here and the caller's own handling goes on.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of dashboard_options_menu, which holds none besides the share item that
 * DashboardActivity adds and handles itself.
 */
public class OptionsMenuHandler {
    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        return false;
    }
}
