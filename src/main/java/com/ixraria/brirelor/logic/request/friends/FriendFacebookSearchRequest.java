/*
 * Loads friend suggestions from Facebook contacts at a fixed path with no request body. The
 * loadDataFromNetwork override only delegates to the parent, so loading behaves as in the base
 * class.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class FriendFacebookSearchRequest extends LoadableModelRequest {
    @Override
    public String getPath() {
        return "/friend/searchFacebookContacts";
    }

    @Override
    public Model getRequest() {
        return null;
    }

    @Override
    public void onResult(Model response) throws Exception {

    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        return super.loadDataFromNetwork();
    }
}
