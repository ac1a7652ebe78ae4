/*
 * Sets or clears a pepp on a workout by sending its id under "workout_id" with the pepp flag. The
 * flag is sent as the caller gives it, and the response is ignored.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class ToggleWorkoutPeppRequest extends LoadableModelRequest {

    private String workoutId;
    private boolean pepp;

    @Override
    public String getPath() {
        return "/diary/toggleWorkoutPepp";
    }

    public ToggleWorkoutPeppRequest(String workoutId, boolean pepp) {
        this.workoutId = workoutId;
        this.pepp = pepp;
    }

    @Override
    public Model getRequest() {
        // A new model is built on each call, so repeated calls give separate but equal bodies.
        Model model = new Model();
        model.put("workout_id", workoutId);
        model.put("pepp", pepp);
        return model;
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
