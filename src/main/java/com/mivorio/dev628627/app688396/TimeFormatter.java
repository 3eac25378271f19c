/*
 * Formats milliseconds as minutes and seconds.
 */
package com.mivorio.dev628627.app688396;

import java.util.Locale;

/**
 * Formats a track time.
 */
public class TimeFormatter {

    /**
     * "m:ss", e.g. 65000 gives "1:05".
     */
    static String format(int millis) {
        // Partial seconds are dropped and minutes never roll over into hours: 3725000 gives
        // "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
