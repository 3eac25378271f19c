/*
 * Builds its preference hierarchy by handing itself to PreferenceHelper; onCreatePreferences is
 * final, so subclasses cannot change it.
 */
package com.mivorio.dev628627.app688396;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceHelper.initPreferences(this);
    }
}
