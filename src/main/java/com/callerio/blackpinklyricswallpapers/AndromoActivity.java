/*
 * Abstract base activity that fixes the order in which every screen is set up. onCreate lets the
 * subclass set its layout and title, turns on the Up arrow for screens that are not top level, and
 * calls reloadAds when the subclass allows ads. onPostCreate, which runs after the subclass's own
 * onCreate has finished, passes the theme's colorPrimary as the toolbar background to
 * applyToolbarColors. Subclasses supply the layout, title and flags through the abstract methods.
 * The options menu and the Up button handling are shared by every subclass.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout and title before the subclass's
 * onCreate goes on, gives the toolbar colours to the subclass and shows ads where the gate allows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether ads of the given type are shown; "none" means no ads.
     */
    public static class AdGate {
        /**
         * Any adType other than the exact string "none", including null, counts as enabled. The
         * context argument is not consulted.
         */
        public boolean isEnabled(Context context, String adType) {
            return !"none".equals(adType);
        }
    }

    protected abstract boolean isTopLevelActivity();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    /**
     * Gives the toolbar's background and foreground colours to the screen; -1 means not set.
     */
    protected void applyToolbarColors(int backgroundColor, int foregroundColor) {
    }

    public void reloadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so by the time a subclass's own onCreate continues past
        // its super call, its layout is already in place.
        setContentLayout();
        setTitle(getActivityTitle());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isTopLevelActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (isAdEnabled()) {
            reloadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once the subclass has built its views, so they can take the colours.
        applyToolbarColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the option items that every screen has.
     */
    protected boolean addCommonMenuItems(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return addCommonMenuItems(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On a screen that is not top level, Up simply finishes the activity and returns to
        // whatever launched it, rather than starting a parent screen.
        if (item.getItemId() == android.R.id.home && !isTopLevelActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
