/*
 * Fetches one workout with an HTTP GET on /v2/workout/{id} and sends no request body. onResult
 * tags the response with notation_type workout. Equality and hashing use only the notation id, so
 * two requests for the same workout compare equal.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class GetWorkoutRequest extends LoadableModelRequest {
    private String notationId;

    public GetWorkoutRequest(String notationId) {

        this.notationId = notationId;
    }

    @Override
    public String getPath() {
        // The id is appended by plain concatenation: 42 gives /v2/workout/42, and a null id gives
        // /v2/workout/null.
        return "/v2/workout/" + notationId;
    }

    @Override
    protected ModelRequest.HTTP_METHOD getMethod() {
        return ModelRequest.HTTP_METHOD.GET;
    }

    @Override
    public Model getRequest() {
        return null;
    }

    @Override
    public void onResult(Model result) throws Exception {
        result.put("notation_type", "workout");
    }

    @Override
    public String getId() {
        return notationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GetWorkoutRequest that = (GetWorkoutRequest) o;

        return notationId != null ? notationId.equals(that.notationId) : that.notationId == null;

    }

    @Override
    public int hashCode() {
        return notationId != null ? notationId.hashCode() : 0;
    }
}
