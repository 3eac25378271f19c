package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: shows no ad and leaves the container as it is.
 */
public class AdBanner {

    static void setup(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        Log.i("AdBanner", "no ad for " + placement);
    }

    static void onActivityRestart() {
        Log.i("AdBanner", "no ad to reload");
    }
}
