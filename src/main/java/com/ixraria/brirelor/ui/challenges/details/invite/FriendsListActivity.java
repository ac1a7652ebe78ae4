package com.ixraria.brirelor.ui.challenges.details.invite;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Hosts FriendsListFragment. Its Save puts the ticked friends into BackgroundData and finishes
 * this activity with RESULT_OK.
 */
public class FriendsListActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new FriendsListFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up reports RESULT_CANCELED, so the caller adds nobody.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
