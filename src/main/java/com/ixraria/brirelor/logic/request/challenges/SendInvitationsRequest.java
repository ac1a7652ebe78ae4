/*
 * Sends challenge invitations through /challenge/sendInvitation. The constructor splits the given
 * friends into two JSON arrays, one of user ids and one of emails, and stores the finished payload
 * that getRequest returns.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

import java.util.List;

import org.json.JSONArray;

public class SendInvitationsRequest extends ModelRequest {
    Model request = new Model();

    public SendInvitationsRequest(String id, List<Model> friendsList) {
        JSONArray brireLorFriends = new JSONArray();
        JSONArray emailFriends = new JSONArray();

        // friendsList must not be null, because the loop iterates it directly. A friend with an id
        // key goes to user_ids even if it also has an email.
        for (Model friend : friendsList) {
            if (friend.containsKey("id")) {
                brireLorFriends.put(friend.getString("id"));
            } else {
                emailFriends.put(friend.getString("email"));
            }
        }

        request.put("challenge_id", id);
        // Empty arrays are omitted, so a list of only email friends sends challenge_id and emails
        // but no user_ids key.
        if (brireLorFriends.length() > 0)
            request.put("user_ids", brireLorFriends);
        if (emailFriends.length() > 0)
            request.put("emails", emailFriends);
    }

    @Override
    public String getPath() {
        return "/challenge/sendInvitation";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
