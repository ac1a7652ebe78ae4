/*
 * Hosts ExerciseInformationFragment in the single-container layout and closes when Up is pressed.
 * The fragment's arguments are attached before the fragment is added.
 */
package com.ixraria.brirelor.ui.information;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Hosts ExerciseInformationFragment. The "video_id" and "description" extras become the
 * fragment's arguments.
 */
public class ExerciseInformationActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            Fragment fragment = ExerciseInformationFragment.newInstance();
            // The whole extras bundle is passed on as the arguments, not only the keys the
            // fragment reads.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity, so the caller's screen comes back unchanged.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
