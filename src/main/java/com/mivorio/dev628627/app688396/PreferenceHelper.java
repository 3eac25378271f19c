/*
 * Adds every preference declared in R.xml.preferences to the given fragment's screen in one call.
 */
package com.mivorio.dev628627.app688396;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fills the settings screen.
 */
public class PreferenceHelper {

    static void initPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
