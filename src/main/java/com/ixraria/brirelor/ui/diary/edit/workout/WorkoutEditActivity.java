/*
 * Supplies the workout to the shared edit screen by trying a persisted BackgroundData copy, then a
 * server load by the intent's id, then a model passed in the intent, and hands the result to
 * workoutLoaded.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class WorkoutEditActivity extends BaseWorkoutActivity {

    @Override
    protected void doLoadWorkout() {
        // Use persisted data first, otherwise load from the server or the intent
        Model workoutModel = BackgroundData.getPersisted("background_data_workout");

        if (workoutModel == null) {
            String id = getIntent().getStringExtra("id");
            if (id != null) {
                GetWorkoutRequest getWorkoutRequest = new GetWorkoutRequest(id);

                getWorkoutRequest.setExpire(-1L);

                getBrireLorManager().loadOnce(getWorkoutRequest,
                        new ToastingModelListener(getActivity()) {
                            @Override
                            protected void onSuccess(Model model) {
                                workoutLoaded(model);
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                // Without a workout there is nothing to edit, so the screen closes
                                // after the inherited failure handling.
                                super.onRequestFailure(spiceException);

                                finish();
                            }
                        });
            } else {
                // With neither a persisted copy nor an id, the intent must carry a model, which is
                // tagged with notation_type workout before display.
                Model model = (Model) getIntent().getSerializableExtra("model");
                assert model != null;
                model.put("notation_type", "workout");

                workoutLoaded(model);
            }
        } else {
            workoutLoaded(workoutModel);
        }
    }


}
