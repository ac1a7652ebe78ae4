package com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Hosts StrengthEditExerciseListFragment for the "group" extra. The fragment sets the result
 * ("selected_exercise" with RESULT_OK) and finishes this activity.
 */
public class StrengthEditExerciseListActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. The extras, "group" among them, become the arguments.
        if (savedInstanceState == null) {
            StrengthEditExerciseListFragment fragment = new StrengthEditExerciseListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up reports RESULT_CANCELED, so the group list stays open for another pick.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
