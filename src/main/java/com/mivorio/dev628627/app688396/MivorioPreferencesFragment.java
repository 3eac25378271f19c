package com.mivorio.dev628627.app688396;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * All preference setup is delegated to PreferenceHelper.
     */
    @Override
    public final void a() {
        PreferenceHelper.initPreferences(this);
    }
}
