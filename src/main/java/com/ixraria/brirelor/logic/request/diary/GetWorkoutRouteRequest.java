/*
 * Fetches a workout's route with an HTTP GET on /v2/workout/{id}/route, so id 42 gives
 * /v2/workout/42/route.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class GetWorkoutRouteRequest extends LoadableModelRequest {

    private String id;

    public GetWorkoutRouteRequest(String id) {

        this.id = id;
    }

    @Override
    public String getPath() {
        return "/v2/workout/" + id + "/route";
    }

    @Override
    protected ModelRequest.HTTP_METHOD getMethod() {
        return ModelRequest.HTTP_METHOD.GET;
    }

    @Override
    public Model getRequest() {
        // The GET carries no payload, and the id travels only in the path.
        return null;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
