/*
 * Saves a workout comment by sending the caller's model unchanged as the request body to a fixed
 * path; the response is ignored.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveWorkoutCommentRequest extends ModelRequest {

    private Model model;

    public SaveWorkoutCommentRequest(Model model) {
        this.model = model;
    }

    @Override
    public String getPath() {
        return "/diary/saveWorkoutComment";
    }

    @Override
    public Model getRequest() {
        return model;
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
