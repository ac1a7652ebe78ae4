/*
 * Fetches a workout's sensor data with an HTTP GET on /v2/workout/{id}/sensordata. onResult leaves
 * the response untouched.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class GetWorkoutSensordataRequest extends LoadableModelRequest {

    private String id;

    public GetWorkoutSensordataRequest(String id) {
        this.id = id;
    }

    @Override
    public String getPath() {
        return "/v2/workout/" + id + "/sensordata";
    }

    @Override
    protected ModelRequest.HTTP_METHOD getMethod() {
        return ModelRequest.HTTP_METHOD.GET;
    }

    @Override
    public Model getRequest() {
        // No body is built because everything the GET needs is in the path, so id 42 gives
        // /v2/workout/42/sensordata.
        return null;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
