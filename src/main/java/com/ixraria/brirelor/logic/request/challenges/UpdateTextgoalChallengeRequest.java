/*
 * Sends a challenge id, a boolean achieved flag and a date string to /challenge/updateTextgoal.
 * The payload is built once in the constructor and returned unchanged by getRequest.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class UpdateTextgoalChallengeRequest extends ModelRequest {
    private final Model request;

    public UpdateTextgoalChallengeRequest(String id, boolean achieved, String date) {
        request = Model.of("challenge_id", id);
        request.put("achieved", achieved);
        request.put("date", date);
    }

    @Override
    public String getPath() {
        return "/challenge/updateTextgoal";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
