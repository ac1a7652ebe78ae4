/*
 * Sends a friend request to a user id. The body is built once in the constructor and the same
 * model is returned on every getRequest call; the response is ignored.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SendFriendRequestRequest extends ModelRequest {

    private Model request = null;

    public SendFriendRequestRequest(String userId) {
        request = Model.of("user_id", userId);
    }

    @Override
    public String getPath() {
        return "/friend/sendFriendRequest";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model response) throws Exception {

    }
}
