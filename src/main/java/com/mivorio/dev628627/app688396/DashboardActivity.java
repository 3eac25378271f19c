package com.mivorio.dev628627.app688396;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the launcher screen.
 */
public class DashboardActivity extends AppCompatActivity {
}
