/*
 * Repeats a Runnable on the main thread's Handler every 500 ms between start() and stop(). The
 * first tick comes one interval after start(), not at once.
 */
package com.mivorio.dev628627.app688396;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second while blinking, e.g. to toggle the elapsed time of a paused track.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing any pending tick first stops repeated start() calls from running two chains at
        // double rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
