/*
 * Asks the server to run diary imports by sending an empty model to a fixed path; the response is
 * ignored.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class TriggerImportRequest extends ModelRequest {

    /**
     * The same empty model is returned on each getRequest call.
     */
    private Model model = new Model();

    @Override
    public String getPath() {
        return "/diary/triggerImports";
    }

    @Override
    public Model getRequest() {
        return model;
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
