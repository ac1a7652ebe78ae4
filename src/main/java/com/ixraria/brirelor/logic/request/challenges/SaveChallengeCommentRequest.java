/*
 * Posts a comment on a challenge to /challenge/saveComment. Unlike the sibling requests, which
 * build their Model in the constructor, it keeps the two strings in final fields and assembles the
 * payload inside getRequest.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveChallengeCommentRequest extends ModelRequest {
    private final String challengeId;
    private final String comment;

    public SaveChallengeCommentRequest(String challengeId, String comment) {
        this.challengeId = challengeId;
        this.comment = comment;
    }

    @Override
    public String getPath() {
        return "/challenge/saveComment";
    }

    @Override
    public Model getRequest() {
        // A new model is built on each call.
        Model request = new Model();
        // The keys are challenge_id and comment, and neither value is checked for null or
        // emptiness.
        request.put("challenge_id", this.challengeId);
        request.put("comment", this.comment);
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
