/*
 * Hosts the settings screen: it inflates a layout, places the preferences fragment in its content
 * container, and shows an action bar with an up arrow and a fixed title. Screen tracking starts in
 * onStart and stops in onStop, so it runs only while the screen is started.
 */
package com.mivorio.dev628627.app688396;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class MivorioPreferencesActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.preferences_layout);

        // Replacing instead of adding leaves a single preferences fragment in the container.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.pref_content, new MivorioPreferencesFragment()).commit();

        this.toolbar = this.findViewById(R.id.toolbar);
        if(this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen, and the event is still passed on to the
                // superclass.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopTracking(this);
    }
}
