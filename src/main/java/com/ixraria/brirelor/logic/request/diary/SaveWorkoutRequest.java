/*
 * Saves a workout by a POST to the versioned workout path. The whole model is turned into a JSON
 * string and sent under the single key "object" instead of as separate fields. The response gets
 * notation_type set to "workout".
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.ModelConverter;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveWorkoutRequest extends LoadableModelRequest {

    private Model model;

    public SaveWorkoutRequest(Model model) {
        this.model = model;
    }

    @Override
    public String getPath() {
        return "/v2/workout";
    }

    @Override
    protected ModelRequest.HTTP_METHOD getMethod() {
        return ModelRequest.HTTP_METHOD.POST;
    }

    @Override
    public Model getRequest() {
        // If JSON conversion fails, the exception is only printed and this empty string is sent as
        // "object".
        String json = "";
        try {
            JSONObject jsonObject = ModelConverter.toJson(model);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Model.of("object", json);
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public void onResult(Model response) throws Exception {
        // This is the key SaveNotationRequest reads a notation's type from.
        response.put("notation_type", "workout");
    }
}
