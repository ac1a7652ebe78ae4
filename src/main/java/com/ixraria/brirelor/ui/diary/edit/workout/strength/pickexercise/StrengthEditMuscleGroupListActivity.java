/*
 * Shows StrengthEditMuscleGroupListFragment with an empty argument bundle. The fragment is added
 * only on first creation, and Up ends the activity with RESULT_CANCELED.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

public class StrengthEditMuscleGroupListActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            StrengthEditMuscleGroupListFragment fragment = new StrengthEditMuscleGroupListFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Setting RESULT_CANCELED tells the caller that no exercise was picked.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
