/*
 * Every method only writes one info line under the Analytics tag; context arguments go unused, so
 * both stopTracking overloads log the same.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: each event is written to the
 * log and nothing is sent.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    static void logDetail(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }

    static void logAction(String category, String action, String label) {
        Log.i(TAG, "action " + category + " / " + action + " / " + label);
    }

    static void logEnd(String category) {
        Log.i(TAG, "end " + category);
    }

    static void flush() {
        Log.i(TAG, "flush");
    }

    static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    static void stopTracking() {
        Log.i(TAG, "stop");
    }

    static void stopTracking(Context context) {
        Log.i(TAG, "stop");
    }
}
