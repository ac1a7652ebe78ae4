/*
 * Marks a workout as performed through /diary/performPlannedWorkout. getRequest picks the payload
 * from the stored model. onResult then asks OfflineDataManager to refresh that same model, not the
 * server response.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.service.OfflineDataManager;

public class PerformPlannedWorkoutRequest extends ModelRequest {


    private Model model;

    public PerformPlannedWorkoutRequest(Model model) {
        this.model = model;
    }

    @Override
    public String getPath() {
        return "/diary/performPlannedWorkout";
    }

    @Override
    public Model getRequest() {
        Model planned_workout_info = model.getModel("planned_workout_info");
        if (planned_workout_info != null) {
            String scheduled_day_id = planned_workout_info.getString("scheduled_day_id");
            String scheduled_diaryscheme_id = planned_workout_info.getString("scheduled_diaryscheme_id");
            // When scheduled_day_id is present, the scheme, day and date identify the workout.
            // Otherwise, including when planned_workout_info is absent, only workout_id is sent.
            if (scheduled_day_id != null) {
                return Model.of("diaryscheme_id", scheduled_diaryscheme_id,
                        "day_id", scheduled_day_id,
                        "date", this.model.get("date"));
            }
        }

        return Model.of("workout_id", this.model.get("id"));
    }

    @Override
    public void onResult(Model result) throws Exception {
        OfflineDataManager.instance.refreshData(model, false);
    }
}
