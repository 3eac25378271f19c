/*
 * An abstract DashboardActivity whose subclasses must supply the AdapterView item-click handler.
 */
package com.mivorio.dev628627.app688396;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
