package com.ixraria.brirelor.ui.diary.edit.workout.cardiogym;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.edit.workout.BaseWorkoutActivity;
import com.brirelor.R;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Edits one entry of the "cardiogym_activities" list held in BackgroundData under
 * "background_data_cardio", chosen by the "position" extra. Changes go straight into that shared
 * entry, so the list screen sees them without any result data.
 */
public class CardioGymEditActivityActivity extends BaseWorkoutActivity{

    /** The model as it was when we loaded it. */
    private Model originalModel;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            // Restore the pre-edit copy so that cancelling after the activity is recreated can
            // still put the entry back.
            originalModel = (Model)savedInstanceState.getSerializable("originalModel");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would have no copy to restore on cancel.
        outState.putSerializable("originalModel", originalModel);
    }

    public CardioGymEditActivityActivity(){
        super();
        setDialogEnabled(false);
    }

    @Override
    protected void doLoadWorkout(){
        List<Model> cardiogym_activities = BackgroundData.get("background_data_cardio").getModelList("cardiogym_activities");
        // A missing extra falls back to the first entry. An empty list throws here.
        int position = getIntent().getIntExtra("position", 0);
        Model model = cardiogym_activities.get(position);
        // Take a deep copy through serialization before the puts below. The entry is edited in
        // place, so this copy is the only way to undo.
        originalModel = SerializationUtils.clone(model);
        model.put("notation_type", "workout");
        model.put("type", "cardiogym");
        workoutLoaded(model);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.save){
            // Saving is left to the base class: its time check runs first, and onSave below
            // closes the screen, because the edits already live in the shared entry.
        } else if (item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            List<Model> cardiogym_activities = BackgroundData.get("background_data_cardio").getModelList("cardiogym_activities");
            int position = getIntent().getIntExtra("position", 0);
            Model model = cardiogym_activities.get(position);
            // Entries created by the add button carry "new", so cancelling drops them instead of
            // restoring them.
            if (model.containsKey("new")){
                cardiogym_activities.remove(model);
            } else {
                // Put the unedited copy back where the edited one was
                cardiogym_activities.remove(model);
                // Reinsert at the same index so the order and the positions the list screen holds
                // stay valid.
                cardiogym_activities.add(position, originalModel);
            }
            finish();
        } else if (item.getItemId() == R.id.delete){
            List<Model> cardiogym_activities = BackgroundData.get("background_data_cardio").getModelList("cardiogym_activities");
            int position = getIntent().getIntExtra("position", 0);
            // This is the int overload, so it removes by index and not by object.
            cardiogym_activities.remove(position);
            finish();
        }
        // Every branch still reaches super, including after finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSave(){
        // Hands the entry back to the list screen, which saves the whole workout. A saved entry is
        // no longer new, so a later cancel restores it instead of dropping it.
        Model model = getCurrentModel();
        if (loaded) {
            model.remove("new");
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.save_delete, menu);
        return true;
    }
}
