/*
 * Adds a state-aware color tint to ImageView by applying a color filter picked from a
 * ColorStateList. The tint comes from the tint XML attribute at construction or from setTint at
 * run time. Each later drawable state change reapplies the color for the new state when the list
 * is stateful. tintList and tintMode are the shared state that every apply path reads.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Implements an ImageView that has a tint color support.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color, so opaque pixels take the tint and
     * transparent pixels stay clear.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // A null list means no tint, and the existing color filter is left untouched.
        if (tintList != null) {
            // Uses transparent when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * Initializes the tint.
     */
    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // A resource lookup failure ends in the empty catch, which leaves tintList as it was and
        // applies no filter.
        if (context != null) {
            try {
                final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);

                // A referenced color resource is resolved through AppCompatResources. Otherwise
                // the literal color of the tint attribute is read.
                int tintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                array.recycle();

                applyTint();
            } catch (Resources.NotFoundException ignore) {
            }
        }
    }

    /**
     * Applies a tint to the image.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        // A null list clears the filter outright rather than applying transparent.
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // tintList is still null while the ImageView constructor runs, because fields are set only
        // after super returns, so this check also covers state changes during construction. A
        // stateless list gives the same color for every state, so reapplying it would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
