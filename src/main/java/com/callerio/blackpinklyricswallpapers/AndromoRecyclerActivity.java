package com.callerio.blackpinklyricswallpapers;

/**
 * Base of the screens that list their entries in a RecyclerView.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
}
