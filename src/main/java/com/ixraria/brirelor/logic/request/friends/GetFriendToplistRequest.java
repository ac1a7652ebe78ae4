/*
 * Loads the friends toplist from a fixed path; getRequest returns null, so no body is supplied,
 * and the response is left unchanged.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetFriendToplistRequest extends LoadableModelRequest {

    @Override
    public String getPath() {
        return "/friend/toplist";
    }

    @Override
    public Model getRequest() {
        return null;
    }

    @Override
    public void onResult(Model response) throws Exception {

    }
}
