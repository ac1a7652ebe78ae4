/*
 * Removes a friend by user id. The body is built once in the constructor and the same model is
 * returned on every getRequest call; the response is ignored.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class RemoveFriendRequest extends ModelRequest {

    private Model request = null;

    public RemoveFriendRequest(String userId) {
        request = Model.of("user_id", userId);
    }

    @Override
    public String getPath() {
        return "/friend/removeFriend";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model response) throws Exception {

    }
}
