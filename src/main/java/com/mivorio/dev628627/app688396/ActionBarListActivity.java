package com.mivorio.dev628627.app688396;

import android.widget.AdapterView;

/**
 * Subclasses must supply onItemClick; this base adds nothing beyond MivorioActivity.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {}
