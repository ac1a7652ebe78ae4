/*
 * Loads the friend list from a fixed path; getRequest returns null, so no body is supplied, and
 * the response is left unchanged.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetFriendListRequest extends LoadableModelRequest {

    @Override
    public String getPath() {
        return "/friend/getlist";
    }

    @Override
    public Model getRequest() {
        return null;
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
