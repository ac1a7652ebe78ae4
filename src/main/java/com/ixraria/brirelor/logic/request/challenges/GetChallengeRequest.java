/*
 * Fetches a single challenge from /challenge/getChallenge, sending only the challenge id stored at
 * construction. onResult leaves the returned model as it is.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetChallengeRequest extends LoadableModelRequest {
    private String challenge_id;

    public GetChallengeRequest(String challenge_id) {
        this.challenge_id = challenge_id;
    }

    @Override
    public String getPath() {
        return "/challenge/getChallenge";
    }

    @Override
    public Model getRequest() {
        return Model.of("challenge_id", challenge_id);
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
