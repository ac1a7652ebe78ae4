package com.ixraria.brirelor.ui.statistics;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Shows one statistics web page. The "url" extra is the template the fragment fills in, and the
 * "title" extra goes on the action bar.
 */
public class StatisticsWebViewDetailsActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("url");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, StatisticsWebViewDetailsFragment.newInstance(url)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
