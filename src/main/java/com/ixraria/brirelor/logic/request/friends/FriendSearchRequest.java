/*
 * Searches users by free text, which is sent under the key "searchstring"; the response is not
 * changed.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class FriendSearchRequest extends ModelRequest {
    private String text;

    public FriendSearchRequest(String text) {
        this.text = text;
    }

    @Override
    public String getPath() {
        return "/friend/search";
    }

    @Override
    public Model getRequest() {
        return Model.of("searchstring", text);
    }

    @Override
    public void onResult(Model response) throws Exception {

    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        // A null or empty search never reaches the network; the caller gets a local model with
        // no_result set to "empty_search" instead.
        if (Strings.isNullOrEmpty(text)) {
            return Model.of("no_result", "empty_search");
        } else {
            return super.loadDataFromNetwork();
        }

    }
}
