/*
 * The two string arrays item_titles and item_classes are parallel. The tapped position selects a
 * class name at the same index, so both arrays must keep the same order and length. One class is
 * run through its runIntent instead of being started, and the options menu opens the preferences
 * screen.
 */
package com.mivorio.dev628627.app688396;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's items; a tap opens the item's screen or runs its store link.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar(findViewById(R.id.toolbar));
        ListView list = findViewById(R.id.list);
        // The row position given to onItemClick is the index into the titles array shown here.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_item_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adding a title without a class name at the same index would throw
        // ArrayIndexOutOfBoundsException on tap.
        String className = getResources().getStringArray(R.array.activity_000_item_classes)[position];
        if (className.equals(Market144624.class.getName())) {
            new Market144624().runIntent(this);
        } else {
            // Starts the class by name within this app's package.
            startActivity(new Intent().setClassName(this, className));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_000_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        }
        // Items other than preferences go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
