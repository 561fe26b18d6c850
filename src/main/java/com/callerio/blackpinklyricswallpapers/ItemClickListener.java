/*
 * Adapters call this with the position of the tapped item.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * Told which adapter position was tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
