/*
 * Picks a RecyclerView grid's column count from the view's measured width so each cell stays close
 * to a reference cell width, when DisplayHelper allows that adjustment. The count given through
 * setSpanCount is kept as the starting point; each attach recomputes from it and passes the result
 * only to the grid. If the view has no width yet, a one-shot layout listener repeats the
 * computation after layout. The view is held weakly and cleared on detach.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Starts empty, so computeSpanCount falls back to the given count until a view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries the starting count and up to eight more, keeping the count whose width per column is
     * nearest the reference, and stops as soon as the gap grows. Example: a reference of 1080 and
     * a start of 2 give a 540 target; a 1920-wide view gives gaps 420, 100, 60 and 156 for 2 to 5
     * columns, so 4 is returned.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
            return defaultSpanCount;

        if (recyclerView.getWidth() == 0) {
            // Each call made before layout adds its own listener; each one removes itself after
            // its first run.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        int spanCount = defaultSpanCount;
        Context context = recyclerView.getContext();
        if (DisplayHelper.isColumnAdjustmentEnabled(context)) {
            int width = recyclerView.getWidth();
            int cellSize = DisplayHelper.getReferenceWidth(context) / defaultSpanCount;
            int cellDifference = Integer.MAX_VALUE;
            int extraColumns = 0;
            // Picks the column count whose cell width comes closest to the reference cell width
            while (extraColumns < 9) {
                int spanNum = extraColumns + defaultSpanCount;
                int diff = Math.abs(width / spanNum - cellSize);
                if (diff < cellDifference) {
                    spanCount = spanNum;
                    cellDifference = diff;
                } else if (diff > cellDifference) {
                    return spanCount;
                }
                extraColumns++;
                cellDifference = diff;
            }

            return spanCount;
        } else {
            spanCount = defaultSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The adjusted count goes to the grid alone, so the next computation starts again from the
        // count that was set.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int defaultSpanCount) {
        super.setSpanCount(defaultSpanCount);
        spanCount = defaultSpanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; below Jelly Bean only the older removal
            // method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
