/*
 * An ImageView that tints its drawable with a color state list, taken either from the tint XML
 * attribute or from setTint. The color that matches the current drawable state is applied as a
 * color filter. Both constructors read the attributes and then apply the tint. When the drawable
 * state changes and the list is stateful, the filter is recomputed, so state-specific colors
 * follow the view.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        loadAttributes(context, attributeSet, defaultStyle);
    }

    private void loadAttributes(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        try {
            if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defaultStyle, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource reference goes through AppCompatResources so that color state list
                // resources resolve. A literal color value is read directly instead.
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) { }
    }

    private void applyTint() {
        if (tintList != null) {
            // A color of 0 is used when the list has no entry for the current state and no
            // default.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public final void setTint(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // Passing a null list removes any existing filter rather than keeping the old tint.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives the same color in every state, so it is not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
