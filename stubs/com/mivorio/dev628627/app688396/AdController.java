package com.mivorio.dev628627.app688396;

import android.util.Log;

/**
 * Stand-in for the ad network's controller: shows no ad; it only logs that an interstitial is done.
 */
public class AdController {

    static void onInterstitialDone() {
        Log.i("AdController", "interstitial done");
    }
}
