package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Plays the part of Android for the app under Robolectric: starts the activities it asks for.
 */
public class AppHost {

    static Activity launch(Activity from, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
