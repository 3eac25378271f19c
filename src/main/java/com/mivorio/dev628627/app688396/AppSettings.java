/*
 * Answers the cache and download checks from the default shared preferences, reached through the
 * static context that outside code sets. Until that context is set, every check returns its
 * default. The storage check reads Environment directly and needs no context.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The settings of the settings screen (res/xml/preferences.xml); defaults while no screen has
 * given the application context.
 */
public class AppSettings {

    /**
     * Set from outside this class; while it is null, getBoolean returns the default and
     * AudioCacheMap's no-argument constructor uses an empty folder.
     */
    static Context context;

    /**
     * True keeps a downloaded entry whose file exists; false resets every downloaded flag.
     */
    static boolean isCacheEnabled() {
        return getBoolean("cache_enabled", true);
    }

    /**
     * True restarts the downloads still queued.
     */
    static boolean isResumeDownloadsEnabled() {
        return getBoolean("resume_downloads", false);
    }

    static boolean isStorageWritable() {
        // True only for the mounted read-write state; MEDIA_MOUNTED_READ_ONLY and every other
        // state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return context == null ? defaultValue
                : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
