package com.mivorio.dev628627.app688396;

import android.content.Context;

/**
 * The app's label and theme.
 */
public class AppLabelHelper {

    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
