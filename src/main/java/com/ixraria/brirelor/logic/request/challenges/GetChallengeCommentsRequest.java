/*
 * Asks /challenge/getComments for one challenge's comments. The constructor stores the challenge
 * id and last_id, and each getRequest call packs both into a new Model. onResult leaves the
 * response untouched.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetChallengeCommentsRequest extends LoadableModelRequest {
    private String challenge_id;
    private String last_id;

    /**
     * Both values are kept exactly as passed, with no check for null.
     */
    public GetChallengeCommentsRequest(String challenge_id, String last_id) {
        this.challenge_id = challenge_id;
        this.last_id = last_id;
    }

    @Override
    public String getPath() {
        return "/challenge/getComments";
    }

    @Override
    public Model getRequest() {
        Model params = Model.of("challenge_id", challenge_id,
                "last_id", last_id);
        return params;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
