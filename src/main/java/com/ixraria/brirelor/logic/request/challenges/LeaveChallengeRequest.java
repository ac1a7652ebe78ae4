/*
 * Leaves a challenge through /challenge/leave. The constructor wraps the id under challenge_id,
 * and getRequest hands back that one Model each time, so a caller's edits to it persist.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class LeaveChallengeRequest extends ModelRequest {
    private final Model request;

    public LeaveChallengeRequest(String id) {
        request = Model.of("challenge_id", id);
    }

    @Override
    public String getPath() {
        return "/challenge/leave";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
