/*
 * Lists the user's challenges from /challenge/getUserChallenges, sending the active value and the
 * page number as strings.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetUserChallengesRequest extends LoadableModelRequest {
    private String active;
    private String page;

    public GetUserChallengesRequest(String active, Integer page) {
        this.active = active;
        // The page is converted to a string once here: 2 gives "2", and a null Integer gives
        // "null" rather than throwing.
        this.page = "" + page;
    }

    @Override
    public String getPath() {
        return "/challenge/getUserChallenges";
    }

    @Override
    public Model getRequest() {
        Model params = Model.of("active", active,
                "page", page);
        return params;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
