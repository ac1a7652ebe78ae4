/*
 * Searches challenges through /challenge/getChallenges. The constructor builds the whole payload
 * once, and getRequest returns that same Model on every call.
 */
package com.ixraria.brirelor.logic.request.challenges;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class GetChallengesRequest extends ModelRequest {
    private Model request = null;

    public GetChallengesRequest(String query, Integer page) {
        request = new Model();
        request.put("string", query);
        // String concatenation turns the page into text, so 3 becomes "3" and a null page becomes
        // "null".
        request.put("page", "" + page);
    }

    @Override
    public String getPath() {
        return "/challenge/getChallenges";
    }

    @Override
    public Model getRequest() {
        return request;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
