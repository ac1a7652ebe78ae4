package com.ixraria.brirelor.ui.messaging;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Hosts ConversationFragment for the other user's "userId" extra.
 */
public class ConversationActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            // ConversationListFragment puts the id as an Integer through putExtra(String,
            // Serializable), so it is read back the same way.
            Integer userId = (Integer) getIntent().getSerializableExtra("userId");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ConversationFragment.newInstance(userId)).commit();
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
