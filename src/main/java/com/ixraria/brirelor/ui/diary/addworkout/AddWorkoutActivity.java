package com.ixraria.brirelor.ui.diary.addworkout;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.WorkoutEditActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Hosts PickWorkoutActivityFragment for the "date" extra. A picked activity comes back through
 * newWorkout, which opens the matching editor and closes this screen.
 */
public class AddWorkoutActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. After recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            String date = getIntent().getStringExtra("date");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PickWorkoutActivityFragment.newInstance(date)).commit();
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

    /**
     * Picks the editor by workout type as editNotation does, but hands over the unsaved workout as
     * the "model" extra, since it has no "id" yet.
     */
    public void newWorkout(Model workout) {
        Intent intent;
        if (workout.is("type", "cardiogym")) {
            intent = new Intent(this, CardioGymEditWorkoutActivity.class);
        } else if (workout.is("type", "strength")) {
            intent = new Intent(this, StrengthEditActivity.class);
        } else {
            intent = new Intent(this, WorkoutEditActivity.class);
        }
        intent.putExtra("model", workout);
        startActivity(intent);
        finish();
    }
}
