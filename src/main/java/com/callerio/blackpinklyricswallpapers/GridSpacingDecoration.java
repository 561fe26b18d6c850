/*
 * Gives every item the same inset from the grid_spacing dimension, which is read once in pixels
 * when the decoration is made.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the grid_spacing gap on every side of a grid cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each side gets the full spacing, so neighbouring cells end up two spacings apart and
        // edge cells one spacing from the edge.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
