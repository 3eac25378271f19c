/*
 * Reads the player type picked on the settings screen, with STREAM as the default.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' settings of the settings screen (res/xml/preferences.xml).
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        // An unset "player_type" gives STREAM; valueOf throws IllegalArgumentException if the
        // stored string names no PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
