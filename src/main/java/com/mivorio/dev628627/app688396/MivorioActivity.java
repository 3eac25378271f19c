/*
 * onCreate stores the application context in AppSettings, then calls the subclass's
 * setContentView(), then installs the toolbar only when enabled and present in the layout. It
 * shows the Up arrow according to isParentReachable(). Up starts the first parent class found by
 * reflection with CLEAR_TOP and finishes this screen. onStart and onStop bracket the screen's
 * analytics tracking.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass inflates its layout in setContentView(), then the
 * toolbar is installed, and Up returns to the screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up may lead from a screen to its parent in the given theme.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * Only the theme name "material" counts, and only for a MivorioActivity with at least one
         * parent class name.
         */
        boolean isReachable(Activity a, String themeName) {
            return "material".equals(themeName) && (a instanceof MivorioActivity)
                    && ((MivorioActivity) a).getParentClassNamesArray().length > 0;
        }
    }

    protected Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView() and every abstract hook runs.
        AppSettings.context = getApplicationContext();
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar leaves toolbar null, and no support action bar is set
            // here.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Without an action bar, no Up arrow is shown, even if a parent is reachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar keeps the theme's colours: no swatch is known.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Falls back to the window title when there is no action bar.
     */
    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /**
     * Registers a receiver of the app's own broadcasts (from Android 13 the flag keeps it to them).
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns result unchanged.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent is reachable; otherwise the base class gets it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // Only the first parent name is used. An unknown class name makes the method
                // return false without navigating.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // If the parent is already in the task, the activities above it are removed, so it
                // comes to the front instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen name is type, colon, title; e.g. type "List" and title "Home" give "List:
        // Home".
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with trackScreen in onStart, so tracking covers only the visible period.
        Analytics.stopTracking(this);
    }
}
