package com.ixraria.brirelor.ui.shared;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;

import com.brirelor.R;

/**
 * Activity with the app's navigation drawer. Subclasses put their screen into the FrameLayout
 * R.id.container and implement NavigationDrawerFragment.NavigationDrawerCallbacks. No action bar
 * is needed here; a subclass may set its own toolbar after super.onCreate.
 */
public class DrawerActivity extends BrireLorActivity {

    private NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_activity);

        // The fragment is created by the layout, so it is attached once setContentView returns.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    public void openDrawer() {
        navigationDrawerFragment.openDrawer();
    }

    public void updateTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // Null until a subclass has set its toolbar as the action bar.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
