/*
 * Reads the app's label resource id, the label text and the theme resource id from the application
 * info of the given context.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;

/**
 * The app's label and theme.
 */
public class AppLabelHelper {

    /**
     * The string resource of the app's label.
     */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The labelId must name a string resource, such as the value getLabelId returns; the context
     * resolves it in its current locale.
     */
    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }

    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
