package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private Activity activity;

    @Before
    public void launch() {
        // setup() creates, starts and resumes the activity, so its shadow can record started
        // intents and toasts can show.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the latest
     * runIntent. It gives null when nothing started, and the call would then throw here; the
     * second test reads the shadow directly for that reason.
     */
    private String runAndGetLink(Context context) {
        new Market144624().runIntent(context);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void opensTheStoreOfTheDevice() {
        assertEquals("market://details?id=com.mivorio.dev628627.app688396", runAndGetLink(activity));
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.mivorio.dev628627.app688396", runAndGetLink(activity));
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev628627.app688396", runAndGetLink(activity));
    }

    @Test
    public void showsAToastWhenTheStoreHasNoIdForTheLink() {
        ShadowBuild.setManufacturer("Amazon");
        final Resources res = activity.getResources();
        // Answers only the sublink id with the developer path and leaves every other id to the
        // activity's own assets, display metrics and configuration.
        final Resources developerLink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market144624_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        // Only getApplicationContext is overridden, so the swapped string counts only if runIntent
        // reads the sublink through the application context. Activity starts still reach the
        // activity and land in the shadow checked below.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public Resources getResources() {
                        return developerLink;
                    }
                };
            }
        };
        new Market144624().runIntent(context);
        // Null here means runIntent started no intent at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }
}
