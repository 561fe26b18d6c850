/*
 * Shared base for dashboard screens. On creation it either hides the action bar or finds this
 * activity's position in the list from getActivityClassNames. It then loads a banner into the
 * content-ad layout when the subclass asks for one, and tells AdBannerHelper that an activity was
 * created. The options menu inflates the dashboard menu and adds a share action. Share is handled
 * here; other items go to OptionsMenuHandler first and then to the superclass.
 */
package com.callerio.blackpinklyricswallpapers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    protected abstract boolean hidesActionBar();

    protected abstract boolean hasContentAd();

    private ImageView wallpaperImage;

    /**
     * Position of this activity in the getActivityClassNames list; -1 means not found, and it
     * stays -1 when the action bar is hidden or no name matches.
     */
    int currentIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (currentIndex == -1) {
            String[] menuActivities = getActivityClassNames();

            int length = menuActivities.length;

            String className = getClass().getName();

            String pkgName = getPackageName() + ".";

            // Find this activity's position among the menu activities.
            for (int index = 0; index < length; index++) {
                // Listed names are relative to the package, so an entry such as "Foo" matches only
                // the class named package + "." + "Foo".
                if (className.equals(pkgName + menuActivities[index])) {
                    currentIndex = index;
                    break;
                }
            }
        }

        if (hasContentAd()) {
            LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);

            AdBannerHelper.loadBanner(this, view);
        }

        AdBannerHelper.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code after inflation and is always shown as an action-bar
        // icon.
        MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (wallpaperImage != null) {
            wallpaperImage.setImageDrawable(null);
            wallpaperImage.setBackgroundDrawable(null);
            wallpaperImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(AppConfig.createShareIntent(this));

            return true;
        }

        // Short-circuit: the superclass handler runs only when OptionsMenuHandler returns false
        // for the item.
        return (OptionsMenuHandler.handleItemSelected(this, item) ||
                super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
