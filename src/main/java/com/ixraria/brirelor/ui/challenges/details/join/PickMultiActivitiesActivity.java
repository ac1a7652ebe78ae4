package com.ixraria.brirelor.ui.challenges.details.join;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.diary.addworkout.PickWorkoutActivityFragment;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Lets the user pick several activities for joining a challenge. The fragment reads the "selected"
 * and "highlighted" extras and returns the picked map under "selected" with RESULT_OK on Save.
 */
public class PickMultiActivitiesActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PickMultiActivitiesFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up reports RESULT_CANCELED, so the caller sees no pick.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * PickWorkoutActivityFragment in multi mode with the Save menu. Both switches are protected and
     * must be set before the view and menu are made, hence the constructor.
     */
    public static class PickMultiActivitiesFragment extends PickWorkoutActivityFragment {

        public PickMultiActivitiesFragment() {
            setMulti();
            setSave();
        }
    }
}
