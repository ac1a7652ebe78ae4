/*
 * Saves a new strength exercise, given by name and muscle group, by sending a two-field body to a
 * fixed path; the response is ignored.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveStrengthExerciseRequest extends ModelRequest {

    private final String name;
    private final String muscleGroup;

    public SaveStrengthExerciseRequest(String name, String muscleGroup) {
        this.name = name;
        this.muscleGroup = muscleGroup;
    }

    @Override
    public String getPath() {
        return "/diary/saveStrengthExercise";
    }

    @Override
    public Model getRequest() {
        // The muscle group is sent under the key "group", not "muscleGroup".
        return Model.of("name", name, "group", muscleGroup);
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
