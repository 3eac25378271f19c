/*
 * Opens the launcher screen and checks that its list shows the custom page and the rating entry,
 * each opening the right activity, and that the menu opens the settings.
 */
package com.mivorio.dev628627.app688396;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheItemsAndOpensEachOneAndTheSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        assertEquals("Custom page", list.getAdapter().getItem(0));
        assertEquals("Rate this app", list.getAdapter().getItem(1));

        // performItemClick takes a position and an id; a null view is enough to run the list's
        // item handler.
        list.performItemClick(null, 0, 0);
        assertEquals(Custompage506856.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(null, 1, 1);
        Intent store = shadowOf(main).getNextStartedActivity();
        // The rating entry opens a store link for this app's package id.
        assertEquals("market://details?id=com.mivorio.dev628627.app688396", store.getDataString());

        shadowOf(main).clickMenuItem(R.id.preferences);
        assertEquals(MivorioPreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
