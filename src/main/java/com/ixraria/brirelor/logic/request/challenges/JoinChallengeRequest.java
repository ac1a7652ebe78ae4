/*
 * Joins a challenge through /challenge/join. The payload is built once in the constructor, and
 * getRequest returns that same Model each time.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

import java.util.List;

public class JoinChallengeRequest extends ModelRequest {
    private final Model request;

    public JoinChallengeRequest(String id, String start_date, List<String> activities) {
        request = Model.of("challenge_id", id);
        // start_date and activities are optional: a null argument leaves its key out of the
        // payload instead of sending an empty value.
        if (start_date != null)
            request.put("start_date", start_date);
        if (activities != null)
            request.put("activities", activities);
    }

    @Override
    public String getPath() {
        return "/challenge/join";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
