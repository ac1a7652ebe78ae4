/*
 * Requests a challenge's results from /challenge/getResults, sending the challenge id and the int
 * offset fixed at construction.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetChallengeResultsRequest extends LoadableModelRequest {
    private String challenge_id;
    private int offset;

    public GetChallengeResultsRequest(String challenge_id, int offset) {
        this.challenge_id = challenge_id;
        this.offset = offset;
    }

    @Override
    public String getPath() {
        return "/challenge/getResults";
    }

    @Override
    public Model getRequest() {
        Model model = Model.of("challenge_id", challenge_id);
        // offset is put separately as a boxed int, unlike the page values that
        // GetChallengesRequest and GetUserChallengesRequest turn into strings.
        model.put("offset", offset);
        return model;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
