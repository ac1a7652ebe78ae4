/*
 * Deletes one diary notation, or removes a planned workout when the model carries
 * planned_workout_info. getPath and getRequest each inspect the same model to choose between the
 * two cases. getRequest also rewrites notationType from "steps" to "step". Because getPath reads
 * that field, the order of the two calls decides which type string Notation.getNotationPath
 * receives.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.request.diary.util.Notation;

public class DeleteNotationRequest extends ModelRequest {
    private final Model model;
    private String notationType;

    public DeleteNotationRequest(Model model) {
        this.model = model;
        // notation_type is read once at construction, so a later change to the model does not
        // update it.
        this.notationType = this.model.getString("notation_type");
    }

    @Override
    public Model getModel() {
        return this.model;
    }

    @Override
    public String getPath() {
        // either plain notation deletion or planned workout removal
        Model planned_workout_info = model.getModel("planned_workout_info");
        return planned_workout_info != null? "/diary/removePlannedWorkout" :
                Notation.getNotationPath(notationType, "delete");
    }

    @Override
    public Model getRequest() {
        Model result;
        // either plain notation deletion or planned workout removal
        Model planned_workout_info = model.getModel("planned_workout_info");
        if (planned_workout_info != null) {
            String scheduled_day_id = planned_workout_info.getString("scheduled_day_id");
            String scheduled_diaryscheme_id = planned_workout_info.getString("scheduled_diaryscheme_id");
            // Without a scheduled_day_id the planned branch is skipped, and the payload falls back
            // to the notation id.
            if (scheduled_day_id != null) {
                result = Model.of("diaryscheme_id", scheduled_diaryscheme_id,
                        "day_id", scheduled_day_id);
                result.put("date", this.model.get("date"));
                return result;
            }
        }

        String id = this.model.getString("id");
        // The type must be non-null here. "steps" makes the key step_id, and "weight" gives
        // weight_id.
        if (notationType.equals("steps")) this.notationType = "step";

        String parameterName = this.notationType + "_id";
        result = Model.of(parameterName, id);
        return result;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
