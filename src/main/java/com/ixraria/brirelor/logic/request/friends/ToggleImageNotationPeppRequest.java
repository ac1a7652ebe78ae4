package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class ToggleImageNotationPeppRequest extends LoadableModelRequest {

    private final String id;
    private final boolean finalPepp;

    public ToggleImageNotationPeppRequest(String id, boolean finalPepp) {
        this.id = id;
        this.finalPepp = finalPepp;
    }

    @Override
    public String getPath() {
        return "/diary/toggleImageNotationPepp";
    }

    @Override
    public Model getRequest() {
        // The id goes under "image_id" and the flag under "pepp" exactly as given, so the caller
        // picks the value.
        return Model.of("image_id", id, "pepp", finalPepp);
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
