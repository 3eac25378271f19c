/*
 * Resolves theme attributes to colour values or resource ids, and reads the primary and secondary
 * text colours of a style. Each obtainAttributes call must be followed by exactly one of the two
 * getters, because each getter recycles the array.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeAttrs {
    /**
     * Index 0 is the primary and index 1 the secondary text colour; the getters read the array by
     * these positions.
     */
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final value, so data holds the colour
        // itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource a theme attribute points at; 0 when the theme does not set it.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference, so data is the resource id rather than the value
        // it points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The text colours of a style, read by getTextColor and getSecondaryTextColor.
     */
    static TypedArray obtainAttributes(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, TEXT_COLORS);
    }

    static int getTextColor(TypedArray attributes) {
        // White when the style sets no primary text colour.
        int color = attributes.getColor(0, Color.WHITE);
        // After recycle the array cannot be read again, so only one getter may run per
        // obtainAttributes.
        attributes.recycle();
        return color;
    }

    static int getSecondaryTextColor(TypedArray attributes, int fallback) {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
