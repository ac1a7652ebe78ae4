package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

/**
 * Posts a comment on a challenge.
 */
public class SaveChallengeCommentRequest extends ModelRequest {
    private final String challangeId;
    private final String comment;

    public SaveChallengeCommentRequest(String challangeId, String comment) {
        this.challangeId = challangeId;
        this.comment = comment;
    }

    @Override
    public String getPath() {
        return "/challenge/saveComment";
    }

    @Override
    public Model getRequest() {
        // A new model is built on each call, and the challangeId field is sent under the key
        // challenge_id.
        Model request = new Model();
        request.put("challenge_id", this.challangeId);
        request.put("comment", this.comment);
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
