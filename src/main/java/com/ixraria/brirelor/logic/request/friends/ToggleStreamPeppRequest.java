/*
 * Sets or clears a pepp on a stream item by sending its id under "streamitem_id" with the pepp
 * flag. The flag is sent as the caller gives it, and the response is ignored.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class ToggleStreamPeppRequest extends LoadableModelRequest {

    private final String streamItemId;
    private final boolean pepp;

    public ToggleStreamPeppRequest(String streamItemId, boolean pepp) {
        this.streamItemId = streamItemId;
        this.pepp = pepp;
    }

    @Override
    public String getPath() {
        return "/stream/togglePepp";
    }

    @Override
    public Model getRequest() {
        // A new model is built on each call, so repeated calls give separate but equal bodies.
        Model model = new Model();
        model.put("streamitem_id", streamItemId);
        model.put("pepp", pepp);
        return model;
    }

    @Override
    public void onResult(Model response) throws Exception {

    }
}
