/*
 * Opens the settings screen after a content screen has run and checks its title, its preferences
 * and its up button. Clicking the checkboxes must change what AppSettings returns straight away:
 * cache on to off, and resuming downloads off to on. Pressing home then finishes the activity.
 */
package com.mivorio.dev628627.app688396;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsTitleAndPreferencesThatTheAppReadsAndUpCloses() {
        // A screen has run first, as from the launcher, so the settings reach AppSettings.
        Robolectric.buildActivity(Custompage506856.class).setup();
        MivorioPreferencesActivity settings = Robolectric.buildActivity(MivorioPreferencesActivity.class).setup().get();
        assertEquals("Settings", settings.getSupportActionBar().getTitle());

        // The preferences live in a fragment placed in pref_content, so they are looked up by key
        // through that fragment.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_content);
        assertNotNull(fragment.findPreference("player_type"));
        // Caching starts enabled, and one click on its checkbox turns it off in AppSettings.
        assertTrue(AppSettings.isCacheEnabled());
        ((CheckBoxPreference) fragment.findPreference("cache_enabled")).performClick();
        assertFalse(AppSettings.isCacheEnabled());
        // Resuming downloads starts disabled, and one click turns it on.
        assertFalse(AppSettings.isResumeDownloadsEnabled());
        ((CheckBoxPreference) fragment.findPreference("resume_downloads")).performClick();
        assertTrue(AppSettings.isResumeDownloadsEnabled());

        // The action bar's home item closes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
